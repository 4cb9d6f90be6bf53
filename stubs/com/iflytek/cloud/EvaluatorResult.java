// Stand-in for the iFlytek speech SDK (com.iflytek.cloud): EvaluatorResult, one result of a speech
// evaluation as the service's XML text (read by com.iflytek.ise.result.xml.XmlResultParser). The
// stand-in SpeechEvaluator has no service and so never produces one.
package com.iflytek.cloud;

public class EvaluatorResult {

    private final String resultString;

    public EvaluatorResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
