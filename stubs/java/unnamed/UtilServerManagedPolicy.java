// Stand-in for the Google Play licensing library's ServerManagedPolicy, which caches the licence
// server's answers. The stand-in checker asks no server and caches nothing.
package unnamed;

import android.content.Context;

public class UtilServerManagedPolicy {
    public UtilServerManagedPolicy(Context context, DeviceObfuscator obfuscator) {
    }
}
