package com.valteno.android.common.maps.stormreport;

/**
 * The identifiers of the storm reports libMWR returns for a bounds query.
 */
public class WDTStormReportData {

    private final int[] reportIds;

    public WDTStormReportData(int[] reportIds) {
        this.reportIds = reportIds;
    }

    public int getCount() {
        return reportIds.length;
    }

    /**
     * Returns the held array, not a copy, so writes by the caller show through.
     */
    public int[] getReportIds() {
        return reportIds;
    }
}
