// Stand-in for the Google Play licensing library's LicenseCheckerCallback (allow, dontAllow,
// applicationError), under the names the tree calls. See LicenseCheckerWrapper.
package unnamed;

public interface LicenseCheckCallback {
    void onLicensed(int reason);

    void onNotLicensed(int reason);

    void onError(int errorCode);
}
