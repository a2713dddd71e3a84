/*
 * Exercises MainActivity's screen under Robolectric by reading and clicking its views by position,
 * with view(index) as the single map from index to view. Audio comes from a shadow AudioRecord
 * source that fills every read with a fixed square wave. Bluetooth headsets are simulated by
 * adding SCO devices to the shadow AudioManager. Capture runs on a reader thread, so its results
 * reach the screen only after the main looper is idled, which awaitLevels does by polling. Saved
 * state is checked through the "vellevel_prefs" preferences, mainly auto_mic and mic_mode, and
 * tearDown closes the launched screen so no capture outlives a test.
 */
package fr.vellevel.orange;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Two separate SCO devices: sco plays the headset's input and scoOutput the communication
     * device, so a test can tell which object the activity selects.
     */
    private final AudioDeviceInfo sco =
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
    private final AudioDeviceInfo scoOutput =
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Destroying the screen stops a capture, whose reader thread would outlive the test. */
    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private void launch() {
        // setup runs create, start and resume, so whatever the screen does on showing, such as
        // starting capture in permanent mode, has happened on return.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** The screen's views in order: title, intro, status, test, mode, mic status, 3 buttons, notes. */
    private TextView view(int index) {
        // The content frame holds one LinearLayout whose children are the views listed above;
        // buttons are TextView subclasses, so the cast holds for each listed index.
        LinearLayout root = (LinearLayout) ((android.view.ViewGroup) activity
            .findViewById(android.R.id.content)).getChildAt(0);
        return (TextView) root.getChildAt(index);
    }

    private String text(int index) {
        return view(index).getText().toString();
    }

    private void click(int index) {
        view(index).performClick();
        // Idling runs the work the click posted, so later assertions see the updated texts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAudioManager audio() {
        return shadowOf(app.getSystemService(AudioManager.class));
    }

    private void grantMicAndBluetooth() {
        shadowOf(app).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** A known source: samples 16384, 0, 16384, 0… give an RMS of -9.0 dB and a peak of -6.0 dB. */
    private static void feedSquareWave() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // The mean square is half of 16384², so RMS is 16384/√2 ≈ 11585, and
                // 20·log10(11585/32768) ≈ -9.0 dB; the peak is half of full scale, and
                // 20·log10(0.5) ≈ -6.0 dB.
                for (int i = 0; i < size; i++) data[offset + i] = (short) (i % 2 == 0 ? 16384 : 0);
                try {
                    // The short sleep paces the reader thread so it does not spin, and returning
                    // size reports every read as full.
                    Thread.sleep(5);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
    }

    private void awaitLevels() throws InterruptedException {
        // Polls up to 300 times at 10 ms, about 3 s, idling the main looper each time so updates
        // posted from the reader thread land; it never fails itself, and the next assertion does.
        for (int i = 0; i < 300 && !text(5).contains("Niveau RMS"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("vellevel_prefs", Context.MODE_PRIVATE);
    }

    private boolean autoMic() {
        // Defaults to true when the key was never written.
        return prefs().getBoolean("auto_mic", true);
    }

    @Test
    public void startShowsTheScreen() {
        launch();
        assertEquals("Décroche Orange V60 — DÉCROCHE + RACCROCHE", text(0));
        assertTrue(text(2).startsWith("Microphone : "));
        assertEquals("ACTIVER LE MICRO SP03", text(3));
        assertTrue(text(4).startsWith("MODE MICRO : PERMANENT"));
        assertEquals("AUTORISER MICROPHONE / BLUETOOTH", text(6));
        assertEquals("ACTIVER « DÉCROCHE ORANGE »", text(7));
        assertEquals("CHOISIR DÉCROCHE ORANGE COMME ASSISTANT", text(8));
        assertTrue(text(9).startsWith("V60 : conserve"));
    }

    @Test
    public void statusFollowsPermissionsAndAccessibilitySetting() {
        launch();
        // Nothing is granted yet and the accessibility list has no entry for the service.
        assertTrue(text(2).startsWith("Microphone : À AUTORISER\nBluetooth : À AUTORISER\n"
            + "Accessibilité : à activer"));

        grantMicAndBluetooth();
        // The service's entry is second in this colon-separated list and is still found.
        Settings.Secure.putString(app.getContentResolver(),
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "a.b/a.b.X:fr.vellevel.orange/fr.vellevel.orange.OrangeAccessibilityService");
        // Calling the callback directly makes the screen re-read permissions and the setting; its
        // arrays are left empty.
        activity.onRequestPermissionsResult(22, new String[0], new int[0]);
        assertTrue(text(2).startsWith("Microphone : autorisé\nBluetooth : autorisé\n"
            + "Accessibilité : ACTIVÉE"));
    }

    @Test
    public void microphoneTestShowsTheLevelsOfTheSamplesAndStops() throws Exception {
        grantMicAndBluetooth();
        launch();
        assertTrue(text(5).startsWith("En attente de la SP03"));

        click(3);
        // With no SCO input device, the click reports that instead of starting capture.
        assertTrue(text(5).startsWith("✗ AUCUN MICRO BLUETOOTH ENTRANT TROUVÉ"));

        audio().setInputDevices(Collections.singletonList(sco));
        // The communication device is taken from this available list, not from the input list, as
        // the assertSame below shows.
        audio().setAvailableCommunicationDevices(Collections.singletonList(scoOutput));
        feedSquareWave();
        click(3);
        awaitLevels();
        assertEquals("ARRÊTER LE MICRO SP03", text(3));
        assertSame(scoOutput, app.getSystemService(AudioManager.class).getCommunicationDevice());
        // The square wave's levels appear, so samples flowed from the shadow source to the screen.
        assertTrue(text(5), text(5).contains("Type : BLUETOOTH_SCO / HFP\n\n"
            + "Niveau RMS : -9.0 dB\nPic : -6.0 dB\n\n✓ AUDIO REÇU"));
        // Starting by hand leaves auto_mic on, and stopping by hand below turns it off.
        assertTrue(autoMic());

        click(3);
        assertEquals("Test arrêté.", text(5));
        assertEquals("ACTIVER LE MICRO SP03", text(3));
        assertFalse(autoMic());
    }

    @Test
    public void microphoneTestWithoutPermissionAsksForIt() {
        launch();
        ShadowActivity shadow = shadowOf(activity);
        // Kept for comparison: the click must produce a new request, not the one made at launch,
        // if there was one.
        ShadowActivity.PermissionsRequest atStart = shadow.getLastRequestedPermission();
        click(3);
        assertEquals("MIC : permission microphone manquante", text(5));
        assertNotSame(atStart, shadow.getLastRequestedPermission());
        assertEquals(Manifest.permission.RECORD_AUDIO,
            shadow.getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void modeCyclesAndLeavingPermanentStopsTheCapture() {
        grantMicAndBluetooth();
        audio().setInputDevices(Collections.singletonList(sco));
        feedSquareWave();
        launch();
        // Permanent mode with a headset present starts capture during launch, without any click.
        assertEquals("ARRÊTER LE MICRO SP03", text(3));

        click(4);
        // The first tap leaves permanent mode, saves demand and stops the running capture.
        assertEquals("demand", prefs().getString("mic_mode", null));
        assertTrue(text(4).startsWith("MODE MICRO : À LA DEMANDE"));
        assertEquals("ACTIVER LE MICRO SP03", text(3));
        assertTrue(text(5).startsWith("Mode non permanent"));

        // auto_mic is cleared so that the return to permanent below can be seen to set it again.
        prefs().edit().putBoolean("auto_mic", false).commit();
        click(4);
        assertTrue(text(4).startsWith("MODE MICRO : LIAISON SEULE"));
        click(4);
        // Three taps cycle permanent, on demand, link only and back; regaining permanent restarts
        // capture because the headset is still present.
        assertTrue(text(4).startsWith("MODE MICRO : PERMANENT"));
        assertTrue(autoMic());
        assertEquals("ARRÊTER LE MICRO SP03", text(3));
    }

    @Test
    public void captureStartsWhenTheHeadsetComesAndStopsWhenItGoes() {
        grantMicAndBluetooth();
        feedSquareWave();
        launch();
        assertEquals("ACTIVER LE MICRO SP03", text(3));

        // Adding the device with notification on fires the registered device callbacks, which the
        // idle then runs.
        audio().addInputDevice(sco, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ARRÊTER LE MICRO SP03", text(3));

        // Removing it stops capture and shows the reconnection notice.
        audio().removeInputDevice(sco, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ACTIVER LE MICRO SP03", text(3));
        assertEquals("SP03 déconnectée — reprise automatique à la reconnexion.", text(5));
    }

    @Test
    public void permissionButtonAsksOnlyForWhatIsMissing() {
        launch();
        ShadowActivity shadow = shadowOf(activity);
        // Granted after launch, so the request below leaves these two out.
        grantMicAndBluetooth();
        click(6);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Only the three still missing, in this order.
        assertArrayEquals(new String[] {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.POST_NOTIFICATIONS
        }, request.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.POST_NOTIFICATIONS);
        click(6);
        // With nothing missing, the click makes no new request, so the last one is the same
        // object.
        assertSame(request, shadow.getLastRequestedPermission());
    }

    @Test
    public void accessibilityButtonOpensTheAccessibilitySettings() {
        launch();
        click(7);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
            shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void assistantButtonRequestsTheRoleElseOpensVoiceInputSettings() {
        launch();
        // Drops activities started during launch, so the next check sees only what the click
        // started.
        shadowOf(activity).clearNextStartedActivities();
        click(8);
        // Without an available assistant role, the click opens the voice input settings instead.
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS,
            shadowOf(activity).getNextStartedActivity().getAction());

        RoleManager roles = app.getSystemService(RoleManager.class);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_ASSISTANT);
        click(8);
        // With the role available but not held, the click starts a role request that names the
        // role in its extra.
        assertEquals(RoleManager.ROLE_ASSISTANT, shadowOf(activity).getNextStartedActivity()
            .getStringExtra("android.intent.extra.ROLE_NAME"));

        shadowOf(roles).addHeldRole(RoleManager.ROLE_ASSISTANT);
        click(8);
        // With the role already held, the click starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
