// Stand-in for the Google Play licensing library's AESObfuscator, which obfuscates the cached
// licence response. The stand-in checker caches nothing, so this only carries its arguments.
package unnamed;

public class DeviceObfuscator {
    public DeviceObfuscator(byte[] salt, String packageName, String deviceId) {
    }
}
