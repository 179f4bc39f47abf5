/*
 * Holds the package's custom read permission name as a constant.
 */
package jp.co.branotec.c1Browser;

public final class Manifest {
    public static final class permission {
        public static final String read="jp.co.branotec.c1Browser.permission.read";
    }
}
