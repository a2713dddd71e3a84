/*
 * Drives the call path end to end under Robolectric. A call-state change reaches the accessibility
 * service's listener, which shows the overlay and asks the voice service for a session.
 * openSession then hands that session's bundle to a new VellevelVoiceSession, as the system would.
 * Recognition results are injected through the latest shadow SpeechRecognizer, and outcomes are
 * read from the session's status text and from counters in a shadowed TelecomManager. setUp keeps
 * its order, permissions first and then both services, so the call listener is registered before
 * any callState call.
 */
package fr.vellevel.orange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;
import android.service.voice.VoiceInteractionSession;
import android.speech.SpeechRecognizer;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowVoiceInteractionService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** Jobs 9 to 12: the call state drives the voice session, whose commands answer or end the call. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallPathTest.RecordingTelecomManager.class)
public class CallPathTest {
    /** Robolectric's TelecomManager does nothing on these two calls; this one counts them. */
    @Implements(TelecomManager.class)
    public static class RecordingTelecomManager extends ShadowTelecomManager {
        /**
         * Read directly by the tests: a handled command raises exactly one of these by one.
         */
        int answered;
        int ended;

        @Implementation
        @Override
        protected void acceptRingingCall() {
            answered++;
        }

        @Implementation
        @Override
        public boolean endCall() {
            ended++;
            return true;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private VellevelVoiceInteractionService voice;
    private RecordingTelecomManager telecom;

    /** What the system does once the user turned both services on. */
    @Before
    public void setUp() {
        // Granted before the services start, because the accessibility service registers its call
        // listener in onServiceConnected and swallows the SecurityException it gets without
        // READ_PHONE_STATE; one test withdraws RECORD_AUDIO after this point.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS);
        voice = Robolectric.setupService(VellevelVoiceInteractionService.class);
        voice.onReady();
        // Marks the voice service as the active assistant, the state the system is in after the
        // user picked it.
        ShadowVoiceInteractionService.setActiveService(
            new ComponentName(app, VellevelVoiceInteractionService.class));
        // Connecting registers the call-state listener, so every later callState reaches it.
        Robolectric.setupService(OrangeAccessibilityService.class).onServiceConnected();
        // The shadow registered through @Config; its counters are what the tests check.
        telecom = Shadow.extract(app.getSystemService(TelecomManager.class));
    }

    private void callState(int state) {
        // Setting the state on the shadow notifies registered listeners, and idling the main
        // looper runs anything queued as a result before the assertions.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int overlays() {
        // Counts every view added through WindowManager; the call overlay is the only one these
        // tests expect, so 1 while ringing and 0 once idle.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        return windows.getViews().size();
    }

    private VellevelVoiceSession openSession(String expectedMode) {
        return openSession(expectedMode, true);
    }

    /**
     * Shows the session that the voice service asked for, as the system does; the assist gesture
     * shows it with no bundle.
     */
    private VellevelVoiceSession openSession(String expectedMode, boolean withBundle) {
        // The bundle of the last showSession request; the mode check fails the test if that
        // request was for another mode.
        Bundle args = shadowOf(voice).getLastSessionBundle();
        assertEquals(expectedMode, args.getString("vellevel_mode"));
        VellevelVoiceSession session = (VellevelVoiceSession)
            Robolectric.setupService(VellevelVoiceSessionService.class).onNewSession(args);
        shadowOf(session).create();
        // With withBundle false, only onNewSession received the mode bundle, and show gets null.
        session.show(withBundle ? args : null, VoiceInteractionSession.SHOW_WITH_ASSIST);
        shadowOf(Looper.getMainLooper()).idle();
        return session;
    }

    private static ShadowSpeechRecognizer recognizer() {
        // Each restart creates a new recognizer, so this is fetched again at each use rather than
        // kept.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static Bundle heard(String... phrases) {
        Bundle results = new Bundle();
        // Same shape as what SpeechRecognizer delivers; heard() with no phrases gives an empty
        // list, which the session reports as an empty result.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
            new ArrayList<>(Arrays.asList(phrases)));
        return results;
    }

    private static String status(VellevelVoiceSession session) {
        return findText(session.getWindow().getWindow().getDecorView());
    }

    private static String findText(View view) {
        // Depth-first: the first TextView met wins, so the status line must come before any other
        // text in the session window.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            String text = findText(group.getChildAt(i));
            if (text != null) return text;
        }
        return null;
    }

    @Test
    public void ringingCallIsAnsweredOnDecroche() {
        callState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(1, overlays());
        VellevelVoiceSession session = openSession("incoming_call");

        // A partial result without a command only updates the status, and nothing is answered.
        recognizer().triggerOnPartialResults(heard("bonjour"));
        assertEquals("V50 : TEXTE — bonjour", status(session));
        assertEquals(0, telecom.answered);

        // Two matching candidates still answer once, and a handled command finishes the session.
        recognizer().triggerOnResults(heard("Décroche", "décroche"));
        assertEquals(1, telecom.answered);
        assertTrue(shadowOf(session).isFinishing());
    }

    @Test
    public void callInProgressEndsOnRaccrocheOnly() {
        callState(TelephonyManager.CALL_STATE_RINGING);
        // Going off-hook after ringing makes the last session request the hang-up one.
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        VellevelVoiceSession session = openSession("hangup_call");

        // In hang-up mode the answer word is ignored, so neither counter moves.
        recognizer().triggerOnPartialResults(heard("décroche"));
        assertEquals(0, telecom.answered + telecom.ended);

        // A partial result is enough to end the call; no final result is injected.
        recognizer().triggerOnPartialResults(heard("termine l'appel"));
        assertEquals(1, telecom.ended);
        assertTrue(shadowOf(session).isFinishing());

        // The state is still off-hook, so the last request is still in hang-up mode; the status
        // shows that mode even though show received no bundle.
        assertEquals("V50 : ÉCOUTE DÉMARRÉE — RACCROCHE", status(openSession("hangup_call", false)));
    }

    @Test
    public void callOverRemovesTheOverlayAndClosesTheSession() {
        callState(TelephonyManager.CALL_STATE_RINGING);
        VellevelVoiceSession session = openSession("incoming_call");
        // Returning to idle both removes the overlay and finishes the open session.
        callState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(0, overlays());
        assertTrue(shadowOf(session).isFinishing());
    }

    @Test
    public void sessionErrorsRestartListeningExceptForPermission() {
        callState(TelephonyManager.CALL_STATE_RINGING);
        VellevelVoiceSession session = openSession("incoming_call");

        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // 7 and 9 are the values of these SpeechRecognizer constants, shown after their names.
        assertEquals("V50 : ERREUR RECO — NO_MATCH (7)", status(session));
        // After a no-match error, listening restarts within 400 ms, which shows as a new
        // recognizer instance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        SpeechRecognizer second = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotSame(first, second);

        // An empty candidate list gets its own status and also restarts listening, within 300 ms.
        recognizer().triggerOnResults(heard());
        assertEquals("V50 : RÉSULTAT VIDE", status(session));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        SpeechRecognizer third = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotSame(second, third);

        recognizer().triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        assertEquals("V50 : ERREUR RECO — PERMISSION (9)", status(session));
        // Two seconds pass with no new recognizer, so a permission error does not restart
        // listening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertSame(third, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void sessionWithoutMicrophonePermissionStartsNoRecognizer() {
        // Withdraws the grant made in setUp before the call rings.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        callState(TelephonyManager.CALL_STATE_RINGING);
        VellevelVoiceSession session = openSession("incoming_call");
        assertEquals("V50 : MICROPHONE NON AUTORISÉ", status(session));
        // No recognizer was created at any point in this test.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }
}
