package jalvalio.lifecycle.runtime;

/**
 * Holds a resource id constant.
 */
public final class R {
    public static final class id {
        public static final int view_tree_lifecycle_owner = 2130837685;
    }
}
