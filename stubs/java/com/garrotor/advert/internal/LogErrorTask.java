// Stand-in for the ad SDK's remote error report (com.garrotor.advert, not rebuilt): the report is
// written to the log instead of being sent.
package com.garrotor.advert.internal;

import android.os.AsyncTask;

public class LogErrorTask extends AsyncTask<Void, Void, Void> {
    private final String report;

    public LogErrorTask(String report) {
        this.report = report;
    }

    @Override
    protected Void doInBackground(Void... params) {
        AdLog.warn("AdSdk", "error report: " + report);
        return null;
    }
}
