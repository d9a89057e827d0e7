package unnamed;

/**
 * Build flags, set at start by the app's AppConfig.initFlags.
 */
public class BuildFlags {
    /**
     * All false until initFlags runs, since Java defaults booleans to false.
     */
    public static boolean debugMode;
    public static boolean betaMode;
    public static boolean testMode;
}
