package fr.vellevel.orange;

import android.accessibilityservice.AccessibilityService;
import android.graphics.PixelFormat;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

/**
 * Follows the call state once the user has turned the service on: a ringing phone opens a voice
 * session in answer mode, an off-hook phone one in hang-up mode. During a call its overlay stays
 * above the screen. The static handleVoiceCommand reaches the running service through instance and
 * does nothing while it is null.
 */
public class OrangeAccessibilityService extends AccessibilityService {
    private static OrangeAccessibilityService instance;

    private TelephonyManager telephony;
    private TextView overlay;
    private int callState = TelephonyManager.CALL_STATE_IDLE;

    private final PhoneStateListener callListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            callState = state;
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                showOverlay();
                VellevelVoiceInteractionService.showIncomingCallSession();
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                VellevelVoiceInteractionService.showHangupCallSession();
            } else {
                removeOverlay();
                VellevelVoiceInteractionService.stopIncomingCallSession();
            }
        }
    };

    /** Answers the ringing call, or ends the call in progress; both need ANSWER_PHONE_CALLS. */
    public static void handleVoiceCommand(String text) {
        OrangeAccessibilityService service = instance;
        if (service == null) return;

        TelecomManager telecom = service.getSystemService(TelecomManager.class);
        try {
            if (service.callState == TelephonyManager.CALL_STATE_RINGING) {
                telecom.acceptRingingCall();
            } else if (service.callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                telecom.endCall();
            }
        } catch (SecurityException ignored) {
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        telephony = getSystemService(TelephonyManager.class);
        try {
            telephony.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (SecurityException ignored) {
            // Without READ_PHONE_STATE no call is followed.
        }
    }

    private void showOverlay() {
        if (overlay != null) return;
        overlay = new TextView(this);
        overlay.setText("Décroche Orange : dites « décroche » ou « raccroche »");
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT
        );
        getSystemService(WindowManager.class).addView(overlay, lp);
    }

    private void removeOverlay() {
        if (overlay == null) return;
        getSystemService(WindowManager.class).removeView(overlay);
        overlay = null;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        if (telephony != null) telephony.listen(callListener, PhoneStateListener.LISTEN_NONE);
        removeOverlay();
        // Only clears the reference if it still points here, so a newer instance is not cleared.
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
