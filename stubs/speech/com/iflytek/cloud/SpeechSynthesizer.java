// Stand-in for the speech SDK's SpeechSynthesizer (the SDK is not served): hands the text on to
// Android's TextToSpeech, with the volume (0-100) and stream type; other keys are not used by it.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

public class SpeechSynthesizer {
    private final TextToSpeech tts;
    private final Bundle params = new Bundle();
    private boolean ready;
    private String pending;

    private SpeechSynthesizer(Context context, final InitListener listener) {
        tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                synchronized (SpeechSynthesizer.this) {
                    ready = status == TextToSpeech.SUCCESS;
                    if (ready && pending != null) {
                        tts.speak(pending, TextToSpeech.QUEUE_ADD, params, "tts");
                    }
                }
                if (listener != null) {
                    listener.onInit(ready ? ErrorCode.SUCCESS : status);
                }
            }
        });
    }

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        return new SpeechSynthesizer(context, listener);
    }

    public boolean setParameter(String key, String value) {
        if (SpeechConstant.PARAMS.equals(key)) {
            params.clear();
        } else if (SpeechConstant.VOLUME.equals(key)) {
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, Integer.parseInt(value) / 100f);
        } else if (SpeechConstant.STREAM_TYPE.equals(key)) {
            params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, Integer.parseInt(value));
        }
        return true;
    }

    //引擎就绪前的文字在就绪时播报
    public synchronized int startSpeaking(String text, SynthesizerListener listener) {
        if (!ready) {
            pending = text;
            return ErrorCode.SUCCESS;
        }
        // The listener argument is never called here, so the app gets no progress or completion
        // callbacks, unlike the SDK's synthesizer, which reports through its SynthesizerListener.
        return tts.speak(text, TextToSpeech.QUEUE_ADD, params, "tts");
    }
}
