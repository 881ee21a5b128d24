package audiomanager.constants;

/**
 * Build-time constants of the application.
 */
public final class AppConstants {

    /** The distributions a build can be packaged as, from smallest to largest. */
    public enum Distribution { MINIMALIST, BASIC, FULL }

    /** The distribution of this build; set here at build time. */
    public static final Distribution DISTRIBUTION = Distribution.FULL;

    private AppConstants() { }
}
