package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int fastScrollEnabled = 2130969071;
        public static final int fastScrollHorizontalThumbDrawable = 2130969072;
        public static final int fastScrollHorizontalTrackDrawable = 2130969073;
        public static final int fastScrollVerticalThumbDrawable = 2130969074;
        public static final int fastScrollVerticalTrackDrawable = 2130969075;
        public static final int layoutManager = 2130969235;
        public static final int reverseLayout = 2130969582;
        public static final int spanCount = 2130969662;
        public static final int stackFromEnd = 2130969677;
        public static final int recyclerViewStyle = 2130969574;

        private attr() {
        }
    }

    public static final class dimen {
        public static final int fastscroll_default_thickness = 2131165369;
        public static final int fastscroll_margin = 2131165370;
        public static final int fastscroll_minimum_range = 2131165371;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165379;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165380;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165381;

        private dimen() {
        }
    }

    public static final class id {
        public static final int item_touch_helper_previous_elevation = 2131362180;

        private id() {
        }
    }

    public static final class styleable {
        public static final int[] RecyclerView = {android.R.attr.orientation, android.R.attr.clipToPadding,
                android.R.attr.descendantFocusability, 2130969071, 2130969072, 2130969073, 2130969074, 2130969075,
                2130969235, 2130969582, 2130969662, 2130969677};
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

        private styleable() {
        }
    }
}
