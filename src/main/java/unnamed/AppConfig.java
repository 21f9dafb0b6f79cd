/*
 * Holds program-wide boolean switches as public mutable static fields, with their starting values
 * set here.
 */
package unnamed;

public final class AppConfig {
    public static boolean useSplashCanvas2 = true;
    public static boolean leftHanded = false;
    public static boolean noSound = false;
    public static boolean exitEnabled = true;
    public static boolean skipPrompt = false;
    public static boolean noHighlight = false;
}
