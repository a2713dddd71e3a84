/*
 * Runs one voice session that listens in French for a single spoken command, either answer or hang
 * up depending on the mode read at show time, and passes the matched text to handleVoiceCommand
 * before finishing itself. onShow registers the session in a static field and starts a
 * SpeechRecognizer. The Listener feeds every partial and final hypothesis through handleText,
 * which normalizes it and tests it against the phrase list for the current mode. When recognition
 * ends without a command, or with a retryable error, a restart is posted on the main looper after
 * a short delay, until onDestroy clears sessionAlive.
 */
package fr.vellevel.orange;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.voice.VoiceInteractionSession;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;

public class VellevelVoiceSession extends VoiceInteractionSession {
    /**
     * The session last shown and not yet destroyed, so finishActiveSession can close it from
     * static code; set in onShow, cleared only by the same instance in onDestroy.
     */
    private static VellevelVoiceSession activeSession;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Bundle args;

    private SpeechRecognizer recognizer;
    private TextView status;

    /**
     * Selects the phrase list and the status messages for the session.
     */
    private boolean hangupMode;
    /**
     * Guards against starting a second recognition while one is running.
     */
    private boolean listening;
    /**
     * Set in onShow and cleared in onDestroy; scheduleRestart posts nothing while it is false.
     */
    private boolean sessionAlive;
    /**
     * Time of the last accepted command in milliseconds; used to drop repeats and to decide in
     * onResults whether to listen again.
     */
    private long lastCommandAt;

    /**
     * Finishes whichever session is registered; does nothing when none is, and any exception from
     * finish is swallowed.
     */
    public static void finishActiveSession() {
        VellevelVoiceSession s = activeSession;
        if (s != null) {
            try {
                s.finish();
            } catch (Throwable ignored) {
            }
        }
    }

    public VellevelVoiceSession(Context context, Bundle args) {
        super(context);
        // Copies the creation bundle, or uses an empty one for null, so the fallback read in
        // onShow never hits null.
        this.args = args == null ? new Bundle() : new Bundle(args);
    }

    @Override
    public View onCreateContentView() {
        status = new TextView(getContext());
        status.setText("V50 : SESSION VOCALE");
        status.setTextSize(16);
        status.setPadding(24, 10, 24, 10);
        status.setAlpha(0.88f);
        return status;
    }

    @Override
    public void onShow(Bundle args, int showFlags) {
        super.onShow(args, showFlags);

        // Registered before listening starts so a new call request can finish this session.
        activeSession = this;
        sessionAlive = true;
        setUiEnabled(true);

        // Any value other than "hangup_call", including a missing key, means answer mode. Shown
        // with no bundle (assist gesture), the session reads the one it was created with.
        String mode = (args != null ? args : this.args).getString("vellevel_mode", "incoming_call");
        hangupMode = "hangup_call".equals(mode);

        // Guarded because status is assigned only in onCreateContentView.
        if (status != null) {
            status.setText(hangupMode
                ? "V50 : SESSION OUVERTE — DITES « raccroche »"
                : "V50 : SESSION OUVERTE — DITES « décroche »");
        }

        startRecognition();
    }

    private void startRecognition() {
        // Returns while a recognition is in flight; listening is cleared on end of speech, errors,
        // results, validation and stopRecognition.
        if (listening) return;

        // Without microphone permission nothing is started and no restart is scheduled, so the
        // session stays idle showing the message.
        if (getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            update("V50 : MICROPHONE NON AUTORISÉ");
            return;
        }

        try {
            // The previous recognizer is destroyed before a new one is created, so the session
            // holds at most one.
            if (recognizer != null) {
                try {
                    recognizer.destroy();
                } catch (Throwable ignored) {
                }
            }

            // On API 31 and later the on-device recognizer is used when the platform reports it
            // available; otherwise the default recognition service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext())) {
                recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext());
            } else {
                recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            }

            recognizer.setRecognitionListener(new Listener());

            // Asks for French free-form text with partial results and up to five hypotheses,
            // preferring offline; each hypothesis is later checked by handleText.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            );
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fr-FR");
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());

            // Set before startListening so a restart posted meanwhile returns early; the catch
            // clears it if creation or start throws.
            listening = true;
            update(hangupMode
                ? "V50 : ÉCOUTE DÉMARRÉE — RACCROCHE"
                : "V50 : ÉCOUTE DÉMARRÉE — DÉCROCHE");

            recognizer.startListening(intent);

        } catch (Throwable t) {
            listening = false;
            update("V50 : ERREUR DÉMARRAGE — " + t.getClass().getSimpleName());
        }
    }

    /**
     * Tests one hypothesis against the phrase list of the current mode; text that does not match
     * is only displayed.
     */
    private void handleText(String text) {
        if (text == null) return;

        String n = normalize(text);

        // Checks run on normalized text, so case, accents and apostrophes don't matter. Example:
        // "Décroche l'appel" becomes "decroche l appel", which matches startsWith("decroche ").
        boolean answerCommand = n.equals("decroche")
            || n.startsWith("decroche ")
            || n.contains(" decroche")
            || n.contains("de croches")
            || n.contains("decroche moi")
            || n.contains("decroche l appel")
            || n.contains("decroche le telephone")
            || n.equals("decrocher")
            || n.startsWith("decrocher ")
            || n.contains(" decrocher");

        // Besides forms of raccrocher, "termine l appel" and "fin de l appel" also count as
        // hang-up.
        boolean hangupCommand = n.equals("raccroche")
            || n.startsWith("raccroche ")
            || n.contains(" raccroche")
            || n.equals("raccrocher")
            || n.startsWith("raccrocher ")
            || n.contains(" raccrocher")
            || n.contains("raccroche moi")
            || n.contains("raccroche l appel")
            || n.contains("termine l appel")
            || n.contains("fin de l appel");

        // Only the list for the current mode counts: "raccroche" spoken in answer mode is shown as
        // plain text.
        boolean command = hangupMode ? hangupCommand : answerCommand;

        if (!command) {
            update("V50 : TEXTE — " + text);
            return;
        }

        long now = System.currentTimeMillis();
        // Partial and final results can carry the same phrase, so a match within 1500 ms of the
        // last accepted one is dropped. Example: accepted at 10000, a match at 11200 is 1200 ms
        // later and returns here.
        if (now - lastCommandAt < 1500L) return;
        lastCommandAt = now;

        update(hangupMode
            ? "V50 : COMMANDE RACCROCHE VALIDÉE"
            : "V50 : COMMANDE DÉCROCHE VALIDÉE");

        // Validation immédiate :
        listening = false;

        try {
            // Stops the current recognition before the command is passed on.
            if (recognizer != null) recognizer.cancel();
        } catch (Throwable ignored) {
        }

        // Transmet la commande au service d'accessibilité.
        OrangeAccessibilityService.handleVoiceCommand(text);

        // Ferme la session.
        try {
            // finish leads to onDestroy, which clears sessionAlive and the static reference and
            // releases the recognizer.
            finish();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Lower-cases with French rules and strips accents by decomposing to NFD and dropping
     * combining marks. Example: "Décroche  l’appel" becomes "decroche l appel".
     */
    private String normalize(String s) {
        String n = s.toLowerCase(Locale.FRANCE).trim();
        n = Normalizer.normalize(n, Normalizer.Form.NFD)
            .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        // Apostrophes become spaces, so "termine l'appel" matches "termine l appel".
        n = n.replaceAll("['’]", " ");
        // Collapses runs of whitespace, including those left by replaced apostrophes, so phrase
        // checks see single spaces.
        return n.replaceAll("\\s+", " ");
    }

    private void update(String s) {
        if (status != null) status.setText(s);
    }

    @Override
    public void onHide() {
        // Stops listening and pending restarts when hidden; sessionAlive is left as is, and only
        // onDestroy clears it.
        stopRecognition();
        super.onHide();
    }

    @Override
    public void onDestroy() {
        sessionAlive = false;
        // Cleared only if it still points here, so a newer session registered by onShow is kept.
        if (activeSession == this) activeSession = null;
        stopRecognition();
        super.onDestroy();
    }

    /**
     * A single shared Runnable, so removeCallbacks can find and cancel a pending restart.
     */
    private final Runnable restart = this::startRecognition;

    /**
     * Replaces any pending restart with one after ms milliseconds; does nothing once the session
     * is destroyed.
     */
    private void scheduleRestart(long ms) {
        if (!sessionAlive) return;
        mainHandler.removeCallbacks(restart);
        mainHandler.postDelayed(restart, ms);
    }

    /**
     * Cancel and destroy are guarded separately so a failure in one still runs the other; the
     * field is nulled so startRecognition creates a new recognizer.
     */
    private void stopRecognition() {
        listening = false;
        mainHandler.removeCallbacks(restart);
        if (recognizer != null) {
            try {
                recognizer.cancel();
            } catch (Throwable ignored) {
            }
            try {
                recognizer.destroy();
            } catch (Throwable ignored) {
            }
            recognizer = null;
        }
    }

    /**
     * Receives recognizer callbacks; updates the status line and drives command handling and
     * restarts.
     */
    private final class Listener implements RecognitionListener {
        @Override
        public void onReadyForSpeech(Bundle params) {
            update(hangupMode
                ? "V50 : AUDIO PRÊT — PARLEZ « raccroche »"
                : "V50 : AUDIO PRÊT — PARLEZ « décroche »");
        }

        @Override
        public void onBeginningOfSpeech() {
            update("V50 : DÉBUT PAROLE");
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            // Non-finite levels and levels at or below -90 dB are skipped; others are shown
            // rounded with a sign, so 3.6 becomes "+4 dB".
            if (Float.isNaN(rmsdB) || Float.isInfinite(rmsdB)) return;
            if (rmsdB > -90f) {
                update(String.format(Locale.US, "V50 : RMS ASSISTANT %+.0f dB", rmsdB));
            }
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
            // Cleared here so a restart from onResults or onError can start listening again.
            listening = false;
            update("V50 : FIN PAROLE — ATTENTE RÉSULTAT");
        }

        @Override
        public void onError(int error) {
            // Common error codes get a label for the status line; others show their number.
            listening = false;

            String msg;
            switch (error) {
                case SpeechRecognizer.ERROR_AUDIO:
                    msg = "ERROR_AUDIO (3)";
                    break;
                case SpeechRecognizer.ERROR_CLIENT:
                    msg = "CLIENT (5)";
                    break;
                case SpeechRecognizer.ERROR_NO_MATCH:
                    msg = "NO_MATCH (7)";
                    break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    msg = "RECOGNIZER_BUSY (8)";
                    break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    msg = "PERMISSION (9)";
                    break;
                default:
                    msg = "CODE " + error;
                    break;
            }

            update("V50 : ERREUR RECO — " + msg);

            // No restart on a permission error, so the session stays idle.
            if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) return;

            // A busy recognizer waits 1200 ms before the retry; every other error, including no
            // match, retries after 400 ms.
            scheduleRestart(error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY ? 1200 : 400);
        }

        @Override
        public void onResults(Bundle results) {
            listening = false;

            ArrayList<String> values = results == null
                ? null
                : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            // A missing or empty hypothesis list only retries after 300 ms.
            if (values == null || values.isEmpty()) {
                update("V50 : RÉSULTAT VIDE");
                scheduleRestart(300);
                return;
            }

            StringBuilder b = new StringBuilder("V50 : RÉSULTAT — ");
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) b.append(" | ");
                b.append(values.get(i));
            }

            update(b.toString());
            // Every hypothesis is tried, not only the first; once one is accepted, the 1500 ms
            // check stops the rest from acting again.
            for (String value : values) handleText(value);

            // Si la commande n'a pas été validée, on repart.
            if (sessionAlive && System.currentTimeMillis() - lastCommandAt > 1500L) {
                // Reached only when no command was accepted in the last 1500 ms, so a command
                // handled in this batch keeps the session from listening again.
                scheduleRestart(300);
            }
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            ArrayList<String> values = partialResults == null
                ? null
                : partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            // Partial hypotheses are checked the same way, so a command can be accepted before
            // speech ends; no restart is scheduled from here.
            if (values == null) return;
            for (String s : values) handleText(s);
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
