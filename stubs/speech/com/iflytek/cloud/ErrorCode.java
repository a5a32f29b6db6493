// Stand-in for the speech SDK's ErrorCode: the one code the app reads.
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
}
