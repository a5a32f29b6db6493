// Stand-in for the speech SDK's SpeechUtility (the SDK is not served): the app's speech
// goes to Android's own TextToSpeech (see SpeechSynthesizer), so there is nothing to set up.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
