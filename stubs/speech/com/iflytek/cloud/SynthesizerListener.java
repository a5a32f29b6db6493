// Stand-in for the speech SDK's SynthesizerListener: the type of startSpeaking's listener (the app passes none).
package com.iflytek.cloud;

public interface SynthesizerListener {
}
