package androidx.recyclerview;

/** @noinspection all*/
public final class R {

    private R() {}

    public static final class attr {
        private attr() {}

        public static int fastScrollEnabled = 2130969073;
        public static int fastScrollHorizontalThumbDrawable = 2130969074;
        public static int fastScrollHorizontalTrackDrawable = 2130969075;
        public static int fastScrollVerticalThumbDrawable = 2130969076;
        public static int fastScrollVerticalTrackDrawable = 2130969077;
        public static int layoutManager = 2130969237;
        public static int recyclerViewStyle = 2130969561;
        public static int reverseLayout = 2130969571;
        public static int spanCount = 2130969661;
        public static int stackFromEnd = 2130969676;
    }

    public static final class dimen {
        private dimen() {}

        public static int fastscroll_default_thickness = 2131165492;
        public static int fastscroll_margin = 2131165493;
        public static int fastscroll_minimum_range = 2131165494;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131165577;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131165578;
        public static int item_touch_helper_swipe_escape_velocity = 2131165579;
    }

    public static final class id {
        private id() {}

        public static int item_touch_helper_previous_elevation = 2131362655;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969237, 2130969571, 2130969661, 2130969676};
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
    }
}
