package jalvalio.lifecycle.viewmodel;

/**
 * Holds a resource id constant.
 */
public final class e {
    public static final class a {
        public static final int view_tree_view_model_store_owner = 2130837688;
    }
}
