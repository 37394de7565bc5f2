package jalvalio.lifecycle.runtime;

/**
 * Holds a resource id constant.
 */
public final class a {
    public static final class a_2 {
        public static final int view_tree_lifecycle_owner = 2130837685;
    }
}
