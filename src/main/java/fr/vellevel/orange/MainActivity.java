/*
 * Builds a screen in code that shows the permission and accessibility state and can start or stop
 * a 16 kHz mono capture from a Bluetooth SCO or LE Audio headset input, showing live RMS and peak
 * levels. The microphone mode and the auto-start flag live in the "vellevel_prefs" preferences. In
 * permanent mode with auto-start on, onResume, a permission result and the device callback all go
 * through autoStartMic, which calls startMicTest once a Bluetooth input exists. startMicTest
 * routes communication to that input, builds the AudioRecord and starts a reader thread that posts
 * levels and errors back to the main handler. The volatile recording flag is shared by both
 * threads and is the loop's stop signal.
 */
package fr.vellevel.orange;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Écran principal de Décroche Orange : micro SP03 activé automatiquement,
 * reconnaissance des commandes vocales via AccessibilityService.
 * Le micro est relancé automatiquement à la reconnexion de la SP03.
 */
public class MainActivity extends Activity {

    /**
     * Matched in onRequestPermissionsResult so that answering the permission dialog refreshes the
     * status and retries the auto start.
     */
    private static final int REQ_PERMISSIONS = 22;
    private static final int REQ_ASSISTANT_ROLE = 23;
    /**
     * One preferences file holds both the "mic_mode" string and the auto-mic flag.
     */
    private static final String PREFS = "vellevel_prefs";
    private static final String PREF_AUTO_MIC = "auto_mic";

    private TextView status;
    private TextView micStatus;
    private Button testButton;
    private Button modeButton;

    private AudioManager audioManager;
    private AudioDeviceCallback deviceCallback;
    /**
     * Device callbacks are delivered here and the reader thread posts its UI updates here, so
     * views and the recorder field are only changed on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AudioRecord recorder;
    private Thread audioThread;
    /**
     * Volatile because the reader thread polls it while the main thread clears it in stopMicTest.
     */
    private volatile boolean recording;

    /**
     * The input picked at the last start. The removal callback compares its id, and the reader
     * loop uses it for the device name and type labels.
     */
    private AudioDeviceInfo selectedInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        buildUi();
        requestRequiredPermissions();
        // Registered after audioManager is fetched, because registerDeviceCallback returns early
        // without it.
        registerDeviceCallback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateStatus();
        // Runs on every return to the screen, for example after granting Bluetooth or
        // accessibility in Settings. autoStartMic does nothing if capture is already running.
        autoStartMic();
    }

    private void buildUi() {
        // 20 dp converted to pixels, for example a density of 2.75 gives 55 px. Half of it is used
        // for the smaller gaps.
        final int pad = (int) (20 * getResources().getDisplayMetrics().density);

        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        final TextView title = new TextView(this);
        title.setText("Décroche Orange V60 — DÉCROCHE + RACCROCHE");
        title.setTextSize(24f);
        root.addView(title);

        final TextView intro = new TextView(this);
        intro.setText("V60 conserve exactement le mécanisme vocal d’accessibilité validé avec les SP03. Pendant un appel, l’overlay d’accessibilité reste au-dessus de l’écran pour permettre le partage d’entrée audio documenté par Android.");
        intro.setTextSize(16f);
        intro.setPadding(0, pad / 2, 0, pad);
        root.addView(intro);

        status = new TextView(this);
        status.setTextSize(15f);
        status.setPadding(0, 0, 0, pad / 2);
        root.addView(status);

        testButton = new Button(this);
        testButton.setText("ACTIVER LE MICRO SP03");
        // Stopping by hand also clears the auto-mic flag, so onResume and device events stop
        // restarting capture. Starting by hand sets the flag again even if the start then fails.
        testButton.setOnClickListener(v -> {
            if (recording) {
                setAutoMic(false);
                stopMicTest();
            } else {
                setAutoMic(true);
                startMicTest();
            }
        });
        root.addView(testButton);

        modeButton = new Button(this);
        modeButton.setOnClickListener(v -> cycleMicMode());
        root.addView(modeButton);
        // Must run after modeButton is assigned, because refreshModeButton returns early while it
        // is null.
        refreshModeButton();

        micStatus = new TextView(this);
        micStatus.setTextSize(18f);
        micStatus.setGravity(Gravity.CENTER_HORIZONTAL);
        micStatus.setPadding(0, pad, 0, pad);
        micStatus.setText("V60 : pendant un appel entrant, parle dans les SP03. Dis « décroche » pour répondre puis « raccroche » pour terminer.");
        root.addView(micStatus);

        final Button permissions = new Button(this);
        permissions.setText("AUTORISER MICROPHONE / BLUETOOTH");
        permissions.setOnClickListener(v -> requestRequiredPermissions());
        root.addView(permissions);

        final Button accessibility = new Button(this);
        accessibility.setText("ACTIVER « DÉCROCHE ORANGE »");
        accessibility.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));
        root.addView(accessibility);

        final Button assistant = new Button(this);
        assistant.setText("CHOISIR DÉCROCHE ORANGE COMME ASSISTANT");
        assistant.setOnClickListener(v -> requestAssistantRole());
        root.addView(assistant);

        final TextView notes = new TextView(this);
        notes.setText("V60 : conserve la reconnaissance via Accessibilité validée avec les SP03.\n\nPendant l’appel : SP03 Appels + Audio ON. Dis « décroche » pour répondre puis « raccroche » pour terminer.\n\nLe micro SP03 s’active automatiquement à l’ouverture de l’application (à rouvrir une fois après chaque redémarrage du téléphone ; l’application peut ensuite rester en arrière-plan).\n\nAucun AudioRecord de diagnostic n’est lancé automatiquement pendant l’appel.");
        notes.setTextSize(14f);
        notes.setPadding(0, pad / 2, 0, 0);
        root.addView(notes);

        setContentView(root);
    }

    /**
     * Shows the system role dialog only when the assistant role exists and is not yet held; if it
     * is already held nothing happens. Without a RoleManager or the role, it opens the voice input
     * settings instead.
     */
    private void requestAssistantRole() {
        RoleManager rm = (RoleManager) getSystemService(ROLE_SERVICE);
        if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_ASSISTANT)) {
            if (!rm.isRoleHeld(RoleManager.ROLE_ASSISTANT)) {
                startActivityForResult(rm.createRequestRoleIntent(RoleManager.ROLE_ASSISTANT),
                        REQ_ASSISTANT_ROLE);
            }
        } else {
            startActivity(new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS));
        }
    }

    /**
     * Asks only for permissions not yet granted. BLUETOOTH_CONNECT is checked only from API 31 and
     * POST_NOTIFICATIONS only from API 33, since those runtime permissions do not exist earlier.
     * With an empty list no dialog is shown.
     */
    private void requestRequiredPermissions() {
        final ArrayList<String> p = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            p.add(Manifest.permission.RECORD_AUDIO);
        }
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            p.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS)
                != PackageManager.PERMISSION_GRANTED) {
            p.add(Manifest.permission.ANSWER_PHONE_CALLS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            p.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            p.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!p.isEmpty()) {
            requestPermissions(p.toArray(new String[0]), REQ_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs whatever the user answered, because autoStartMic checks the permissions again by
        // itself.
        if (requestCode == REQ_PERMISSIONS) {
            updateStatus();
            autoStartMic();
        }
    }

    /**
     * ENABLED_ACCESSIBILITY_SERVICES is a colon-separated list of flattened component names; a
     * null or empty value means no service is on.
     */
    private boolean accessibilityEnabled() {
        final String enabled = Settings.Secure.getString(
                getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        );
        if (TextUtils.isEmpty(enabled)) {
            return false;
        }
        final String expected =
                new ComponentName(this, OrangeAccessibilityService.class)
                        .flattenToString();
        // For "a.b/a.b.X:fr.vellevel.orange/fr.vellevel.orange.OrangeAccessibilityService" the
        // second item matches, ignoring case.
        for (final String item : enabled.split(":")) {
            if (expected.equalsIgnoreCase(item)) {
                return true;
            }
        }
        return false;
    }

    private void updateStatus() {
        // Guards calls made before buildUi has created the view.
        if (status == null) {
            return;
        }
        final boolean audio =
                checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED;
        // Below API 31 Bluetooth needs no runtime permission, so it is shown as granted.
        final boolean bt =
                Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                        || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        == PackageManager.PERMISSION_GRANTED;
        final boolean acc = accessibilityEnabled();
        VellevelVoiceInteractionService.isActive(this);

        status.setText(
                "Microphone : "
                        + (audio ? "autorisé" : "À AUTORISER")
                        + "\nBluetooth : "
                        + (bt ? "autorisé" : "À AUTORISER")
                        + "\nAccessibilité : "
                        + (acc ? "ACTIVÉE" : "à activer")
                        + "\nV60 : décroche + raccroche via Accessibilité"
        );
    }

    /**
     * The first SCO input always beats the first LE headset input, whatever the list order: for
     * [BLE, SCO] it returns the SCO device. Returns null with no AudioManager or no such input.
     */
    private AudioDeviceInfo findBluetoothInput() {
        if (audioManager == null) {
            return null;
        }
        AudioDeviceInfo sco = null;
        AudioDeviceInfo ble = null;
        for (final AudioDeviceInfo d :
                audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO && sco == null) {
                sco = d;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && d.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET
                    && ble == null) {
                ble = d;
            }
        }
        return sco != null ? sco : ble;
    }

    private String deviceType(int type) {
        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
            return "BLUETOOTH_SCO / HFP";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && type == AudioDeviceInfo.TYPE_BLE_HEADSET) {
            return "BLE_HEADSET / LE Audio";
        }
        // Any other type is shown by its number, for example 15 becomes "TYPE_15".
        return "TYPE_" + type;
    }

    // --- Modes de capture micro ---

    /** Mode de capture : "permanent", "demand" (activation à l'arrivée d'un appel,
     *  arrêt au raccrochage) ou "link" (SP03 reliée pendant un appel, sans capture). */
    private String micMode() {
        // A missing key reads as "permanent". An unknown stored value gets the link label in
        // refreshModeButton and cycles to "permanent".
        return getSharedPreferences(PREFS, MODE_PRIVATE).getString("mic_mode", "permanent");
    }

    private void refreshModeButton() {
        if (modeButton == null) {
            return;
        }
        final String m = micMode();
        final String label;
        if ("permanent".equals(m)) {
            label = "PERMANENT (micro actif en continu)";
        } else if ("demand".equals(m)) {
            label = "À LA DEMANDE (micro actif seulement pendant un appel)";
        } else {
            label = "LIAISON SEULE (SP03 reliée pendant un appel, sans capture)";
        }
        modeButton.setText("MODE MICRO : " + label + "\n(appuyer pour changer)");
    }

    private void cycleMicMode() {
        final String m = micMode();
        // Cycles permanent → demand → link → permanent; any other value goes to permanent.
        final String n = "permanent".equals(m)
                ? "demand" : "demand".equals(m) ? "link" : "permanent";
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("mic_mode", n).apply();
        refreshModeButton();
        // Entering permanent mode turns auto-mic back on and tries to start at once; the other
        // modes stop any running capture.
        if ("permanent".equals(n)) {
            setAutoMic(true);
            autoStartMic();
        } else {
            if (recording) {
                stopMicTest();
                if (micStatus != null) {
                    // Written after stopMicTest because stopMicTest sets "Test arrêté.", which
                    // would otherwise replace this message.
                    micStatus.setText(
                            "Mode non permanent : le micro SP03 sera activé à l'arrivée d'un appel et arrêté après le raccrochage.");
                }
            } else if (micStatus != null) {
                micStatus.setText(
                        "Mode non permanent : le micro SP03 sera activé à l'arrivée d'un appel et arrêté après le raccrochage.");
            }
        }
    }

    // --- Activation automatique du micro SP03 / reprise après déconnexion ---

    private boolean autoMicEnabled() {
        // Defaults to true, so a fresh install tries to start the microphone on its first resume.
        return getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(PREF_AUTO_MIC, true);
    }

    private void setAutoMic(boolean on) {
        // apply writes to disk in the background, but later reads in the same process see the new
        // value at once.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(PREF_AUTO_MIC, on).apply();
    }

    /**
     * En mode permanent, démarre le test micro si l'utilisateur ne l'a pas explicitement
     * arrêté : permissions accordées et micro Bluetooth de la SP03 présent.
     */
    private void autoStartMic() {
        // The recording guard prevents a second AudioRecord. An explicit stop or a non-permanent
        // mode blocks every automatic path here.
        if (recording || !autoMicEnabled() || !"permanent".equals(micMode())) {
            return;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Without a headset input it only waits; the device callback calls this method again when
        // devices appear.
        if (findBluetoothInput() == null) {
            if (micStatus != null) {
                micStatus.setText(
                        "En attente de la SP03 (Appels activé)… le micro s'activera tout seul à sa connexion.");
            }
            return;
        }
        startMicTest();
    }

    private void registerDeviceCallback() {
        if (audioManager == null) {
            return;
        }
        deviceCallback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
                // Fires for any added device, not only Bluetooth; autoStartMic filters through
                // findBluetoothInput.
                if (!recording) {
                    autoStartMic();
                }
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
                // Only the removal of the input in use stops capture. Ids are compared, not
                // references, because each device list returns new AudioDeviceInfo objects.
                if (!recording || selectedInput == null) {
                    return;
                }
                for (final AudioDeviceInfo d : removed) {
                    if (d.getId() == selectedInput.getId()) {
                        stopMicTest();
                        if (micStatus != null) {
                            micStatus.setText(
                                    "SP03 déconnectée — reprise automatique à la reconnexion.");
                        }
                        return;
                    }
                }
            }
        };
        audioManager.registerAudioDeviceCallback(deviceCallback, mainHandler);
    }

    private void startMicTest() {
        if (recording) {
            return;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // micStatus is not null-checked here; this method is reached only after buildUi.
            micStatus.setText("MIC : permission microphone manquante");
            requestRequiredPermissions();
            return;
        }

        selectedInput = findBluetoothInput();
        if (selectedInput == null) {
            micStatus.setText(
                    "✗ AUCUN MICRO BLUETOOTH ENTRANT TROUVÉ\n\n"
                            + "Vérifie SP03 → Appels activé."
            );
            return;
        }

        // 16 kHz mono 16-bit PCM is 32000 bytes per second.
        final int rate = 16000;
        int minBuffer = AudioRecord.getMinBufferSize(
                rate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
        );
        // getMinBufferSize returns a negative error code for unsupported parameters, so 8000 bytes
        // (250 ms) is used instead.
        if (minBuffer <= 0) {
            minBuffer = 8000;
        }
        // A minimum of 1280 bytes doubles to 2560 and is raised to 4096; a minimum of 3840 gives
        // 7680.
        final int bufferSize = Math.max(minBuffer * 2, 4096);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31+ the headset's output of the input's type becomes the communication
                // device before recording (an input is refused); stopMicTest clears it. Earlier
                // versions rely only on setPreferredDevice.
                for (final AudioDeviceInfo d : audioManager.getAvailableCommunicationDevices()) {
                    if (d.getType() == selectedInput.getType()) {
                        audioManager.setCommunicationDevice(d);
                        break;
                    }
                }
            }

            final AudioFormat format = new AudioFormat.Builder()
                    .setSampleRate(rate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .build();

            recorder = new AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                    .setAudioFormat(format)
                    .setBufferSizeInBytes(bufferSize)
                    .build();

            // The result is only shown in the status line; a false value does not stop the start.
            final boolean preferred = recorder.setPreferredDevice(selectedInput);
            // A failed build throws into the catch below, where stopMicTest releases the
            // half-built recorder.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord non initialisé");
            }

            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("AudioRecord ne démarre pas");
            }

            // Set only after recording is confirmed, so the reader loop's condition holds when the
            // thread starts.
            recording = true;
            testButton.setText("ARRÊTER LE MICRO SP03");
            micStatus.setText(
                    "MIC SP03 : écoute en cours…\n"
                            + deviceType(selectedInput.getType())
                            + "\nPréférence appareil : "
                            + preferred
            );

            audioThread = new Thread(
                    () -> readAudioLoop(bufferSize),
                    "Sp03MicTest"
            );
            audioThread.start();
        } catch (final Exception e) {
            // Releases the recorder and clears the communication device. The error text is written
            // afterwards so it replaces "Test arrêté.".
            stopMicTest();
            micStatus.setText(
                    "✗ ERREUR MICRO\n"
                            + e.getClass().getSimpleName()
                            + " : "
                            + e.getMessage()
            );
        }
    }

    private void readAudioLoop(int bufferSize) {
        // Sized in samples, which is half the byte size. 4096 bytes gives 2048 samples, or 128 ms
        // at 16 kHz. The floor of 320 samples is 20 ms.
        final short[] data = new short[Math.max(320, bufferSize / 2)];
        // Read once per pass: the main thread may null the field between the check and the read.
        AudioRecord r;
        while (recording && (r = recorder) != null) {
            final int n = r.read(data, 0, data.length, AudioRecord.READ_BLOCKING);
            // Fatal read errors end the thread. The stop runs on the main thread, and the
            // recording check there avoids stopping twice.
            if (n == AudioRecord.ERROR_INVALID_OPERATION
                    || n == AudioRecord.ERROR_BAD_VALUE
                    || n == AudioRecord.ERROR_DEAD_OBJECT) {
                mainHandler.post(() -> {
                    if (recording) {
                        stopMicTest();
                        if (micStatus != null) {
                            micStatus.setText(
                                    "Micro SP03 interrompu — reprise automatique à la reconnexion ou à la réouverture de l'appli.");
                        }
                    }
                });
                return;
            }
            // Zero or another negative count is skipped and the read is repeated.
            if (n <= 0) {
                continue;
            }

            double sum = 0.0;
            int peak = 0;
            for (int i = 0; i < n; i++) {
                final int v = Math.abs(data[i]);
                if (v > peak) {
                    peak = v;
                }
                sum += (double) data[i] * data[i];
            }

            final double rms = Math.sqrt(sum / n);
            // Levels are in dB relative to full scale 32768: an RMS of 3277 gives about -20 dB,
            // and a peak of 32768 (from -32768) gives 0 dB. Zero is mapped to -160 because
            // log10(0) is minus infinity.
            final double db = rms > 0.0 ? 20.0 * Math.log10(rms / 32768.0) : -160.0;
            final double peakDb = peak > 0 ? 20.0 * Math.log10(peak / 32768.0) : -160.0;

            // Posts one update per buffer. Updates still queued after a stop are dropped by the
            // recording check.
            mainHandler.post(() -> {
                if (!recording) {
                    return;
                }
                // -75 dB is an RMS of about 5.8 sample units, so anything quieter counts as
                // silence.
                final String verdict = db > -75.0
                        ? "✓ AUDIO REÇU"
                        : "… très faible / silence";
                micStatus.setText(
                        String.format(
                                Locale.US,
                                "MIC SP03 : "
                                        + "ÉCOUTE\n\n"
                                        + "Périphérique : %s\n"
                                        + "Type : %s\n\n"
                                        + "Niveau RMS : %.1f dB\n"
                                        + "Pic : %.1f dB\n\n"
                                        + "%s\n\n"
                                        + "Parle dans le SP03.",
                                selectedInput.getProductName(),
                                deviceType(selectedInput.getType()),
                                db,
                                peakDb,
                                verdict
                        )
                );
            });
        }
    }

    /**
     * Looks first for an active capture on a Bluetooth SCO or LE headset device, and otherwise
     * reports the first capture. Any exception, including one on older platforms lacking these
     * calls, gives "diagnostic indisponible".
     */
    private String activeRecordingSilenceState() {
        if (audioManager == null) {
            return "inconnu";
        }
        try {
            final List<AudioRecordingConfiguration> configs =
                    audioManager.getActiveRecordingConfigurations();
            if (configs == null || configs.isEmpty()) {
                return "aucune capture active";
            }
            for (final AudioRecordingConfiguration c : configs) {
                if (c == null) {
                    continue;
                }
                final AudioDeviceInfo d = c.getAudioDevice();
                if (d != null
                        && (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && d.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET))) {
                    return c.isClientSilenced() ? "SILENCIE PAR ANDROID" : "AUDIO REÇU";
                }
            }
            final AudioRecordingConfiguration first = configs.get(0);
            return first.isClientSilenced() ? "SILENCIE PAR ANDROID" : "AUDIO REÇU";
        } catch (final Throwable e) {
            return "diagnostic indisponible";
        }
    }

    private void stopMicTest() {
        // Cleared first so the reader loop ends at its next check and queued UI posts are ignored.
        recording = false;
        if (recorder != null) {
            try {
                // A failing stop is ignored so release still runs. Nulling the field makes later
                // calls skip the recorder.
                recorder.stop();
            } catch (final Exception ignored) {
            }
            recorder.release();
            recorder = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && audioManager != null) {
            try {
                // Undoes the setCommunicationDevice made in startMicTest.
                audioManager.clearCommunicationDevice();
            } catch (final Exception ignored) {
            }
        }
        testButton.setText("ACTIVER LE MICRO SP03");
        if (micStatus != null) {
            micStatus.setText("Test arrêté.");
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before stopping so no device event can start capture again during teardown.
        if (audioManager != null && deviceCallback != null) {
            try {
                audioManager.unregisterAudioDeviceCallback(deviceCallback);
            } catch (final Throwable ignored) {
            }
            deviceCallback = null;
        }
        stopMicTest();
        super.onDestroy();
    }
}
