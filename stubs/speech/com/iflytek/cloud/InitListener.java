// Stand-in for the speech SDK's InitListener: told the result of starting the synthesizer.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
