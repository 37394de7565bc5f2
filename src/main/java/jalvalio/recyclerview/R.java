package jalvalio.recyclerview;

public final class R {

    /**
     * Each index constant gives a position in the RecyclerView array, which is used to read the
     * styled attributes.
     */
    public static final class styleable {
        public static final int RecyclerView_android_clipToPadding = 1;
        public static final int RecyclerView_android_descendantFocusability = 2;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 3;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static final int RecyclerView_layoutManager = 8;
        public static final int RecyclerView_reverseLayout = 9;
        public static final int RecyclerView_spanCount = 10;
        public static final int RecyclerView_stackFromEnd = 11;
        /**
         * Order matters: entry k must line up with the constant whose value is k, so these must be
         * reordered together.
         */
        public static final int[] RecyclerView = {16842948, 16842987, 16842993, 2131230848, 2131230849, 2131230850, 2131230851, 2131230852, 2131230884, 2131230934, 2131230947, 2131230953};
    }
}
