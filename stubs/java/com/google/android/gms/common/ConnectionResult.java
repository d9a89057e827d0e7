// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), which is
// not served outside Google's own repository: the outcome of a connection attempt.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Always false here; the real one is true when a resolution intent is set.
     */
    public boolean hasResolution() {
        return false;
    }
}
