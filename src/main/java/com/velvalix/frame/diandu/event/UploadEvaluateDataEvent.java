/*
 * Carries one string, reachable both as a public field and through its getter and setter.
 */
package com.velvalix.frame.diandu.event;

public class UploadEvaluateDataEvent {

    public String evaluateData;

    public void setEvaluateData(String evaluateData) {
        this.evaluateData = evaluateData;
    }

    public String getEvaluateData() {
        return evaluateData;
    }


}
