/*
 * Holds the custom permission string the app declares for receiving cloud-to-device messages.
 */
package jp.elbeza.mylittledoll;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.elbeza.mylittledoll.permission.C2D_MESSAGE";
    }
}
