package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int fastScrollEnabled = 0x7f0401fe;
        public static int fastScrollHorizontalThumbDrawable = 0x7f0401ff;
        public static int fastScrollHorizontalTrackDrawable = 0x7f040200;
        public static int fastScrollVerticalThumbDrawable = 0x7f040201;
        public static int fastScrollVerticalTrackDrawable = 0x7f040202;
        public static int layoutManager = 0x7f04029d;
        public static int recyclerViewStyle = 0x7f0403d2;
        public static int reverseLayout = 0x7f0403df;
        public static int spanCount = 0x7f040437;
        public static int stackFromEnd = 0x7f04043e;
    }

    public static final class dimen {
        private dimen() {}

        public static int fastscroll_default_thickness = 0x7f0700b7;
        public static int fastscroll_margin = 0x7f0700b8;
        public static int fastscroll_minimum_range = 0x7f0700b9;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f0700c3;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f0700c4;
        public static int item_touch_helper_swipe_escape_velocity = 0x7f0700c5;
    }

    public static final class id {
        private id() {}

        public static int item_touch_helper_previous_elevation = 0x7f0a0143;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] RecyclerView = { android.R.attr.orientation, android.R.attr.clipToPadding, android.R.attr.descendantFocusability, 0x7f0401fe, 0x7f0401ff, 0x7f040200, 0x7f040201, 0x7f040202, 0x7f04029d, 0x7f0403df, 0x7f040437, 0x7f04043e };
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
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
