/*
 * Keeps a static reference to the running voice-interaction service so static callers can open a
 * session in answer or hang-up mode. A request finishes any open session, then asks the system to
 * show a new one with a bundle carrying the mode key, which the session reads in onShow. Requests
 * do nothing while the reference is null or the service is not the active assistant.
 */
package fr.vellevel.orange;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.service.voice.VoiceInteractionService;
import android.service.voice.VoiceInteractionSession;

public class VellevelVoiceInteractionService extends VoiceInteractionService {
    private static VellevelVoiceInteractionService instance;

    public static boolean isActive(Context context) {
        return VoiceInteractionService.isActiveService(
            context,
            new ComponentName(context, VellevelVoiceInteractionService.class)
        );
    }

    public static void showIncomingCallSession() {
        showCallSession("incoming_call");
    }

    public static void showHangupCallSession() {
        showCallSession("hangup_call");
    }

    private static void showCallSession(String mode) {
        VellevelVoiceInteractionService service = instance;
        if (service == null || !isActive(service)) return;

        try {
            // Any open session is finished before the new show request; exceptions from either
            // step are swallowed, so callers never see one.
            VellevelVoiceSession.finishActiveSession();

            Bundle args = new Bundle();
            args.putString("vellevel_mode", mode);
            service.showSession(args, VoiceInteractionSession.SHOW_WITH_ASSIST);
        } catch (Throwable ignored) {
        }
    }

    public static void stopIncomingCallSession() {
        VellevelVoiceSession.finishActiveSession();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onShutdown() {
        if (instance == this) instance = null;
        super.onShutdown();
    }
}
