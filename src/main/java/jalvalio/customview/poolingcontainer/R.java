package jalvalio.customview.poolingcontainer;

/**
 * Holds resource id constants.
 */
public final class R {
    public static final class id {
        public static final int is_pooling_container_tag = 2130837605;
        public static final int pooling_container_listener_holder_tag = 2130837624;
    }
}
