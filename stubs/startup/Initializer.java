// Stand-in for the startup SDK that ReferralApp installs: the SDK can't be had here. It only
// keeps the first initializer installed in the process.
package startup;

public class Initializer {
    private static Initializer installed;

    /** Installs the initializer unless one is installed already; true when this one was. */
    public static synchronized boolean install(Initializer initializer) {
        if (installed != null) {
            return false;
        }
        installed = initializer;
        return true;
    }

    public static class Default extends Initializer {
    }
}
