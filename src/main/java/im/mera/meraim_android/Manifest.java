/*
 * Holds the name of the app's C2D_MESSAGE permission as a constant.
 */
package im.mera.meraim_android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "im.mera.meraim_android.permission.C2D_MESSAGE";
    }
}
