// Stand-in for the iFlytek speech SDK's wake-up result (com.iflytek.cloud.WakeuperResult): the result JSON.
package com.iflytek.cloud;

public class WakeuperResult {

    private final String resultString;

    public WakeuperResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
