/*
 * Creates one VellevelVoiceSession per system request and passes along the bundle, which the
 * session copies or replaces with an empty one.
 */
package fr.vellevel.orange;

import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;

public class VellevelVoiceSessionService extends VoiceInteractionSessionService {
    @Override
    public VoiceInteractionSession onNewSession(Bundle args) {
        return new VellevelVoiceSession(this, args);
    }
}
