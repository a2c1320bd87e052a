package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int coordinatorLayoutStyle = 2130968914;
        public static int keylines = 2130969206;
        public static int layout_anchor = 2130969219;
        public static int layout_anchorGravity = 2130969220;
        public static int layout_behavior = 2130969221;
        public static int layout_dodgeInsetEdges = 2130969270;
        public static int layout_insetEdge = 2130969280;
        public static int layout_keyline = 2130969281;
        public static int statusBarBackground = 2130969630;

        private attr() {
        }
    }

    public static final class id {
        public static int bottom = 2131296356;
        public static int end = 2131296441;
        public static int left = 2131296506;
        public static int none = 2131296592;
        public static int right = 2131296644;
        public static int start = 2131296704;
        public static int top = 2131296752;

        private id() {
        }
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 2131952746;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] CoordinatorLayout = {2130969206, 2130969630};
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int[] CoordinatorLayout_Layout = {16842931, 2130969219, 2130969220, 2130969221, 2130969270,
                2130969280, 2130969281};

        private styleable() {
        }
    }
}
