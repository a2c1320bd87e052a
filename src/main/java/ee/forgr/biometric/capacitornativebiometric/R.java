package ee.forgr.biometric.capacitornativebiometric;

public final class R {
    private R() {}

    public static final class dimen {
        private dimen() {}
        public static int fab_margin = 2131165328;
    }

    public static final class id {
        private id() {}
        public static int FirstFragment = 2131296261;
        public static int SecondFragment = 2131296269;
        public static int action_FirstFragment_to_SecondFragment = 2131296309;
        public static int action_SecondFragment_to_FirstFragment = 2131296310;
        public static int nav_graph = 2131296578;
        public static int webview = 2131296777;
    }

    public static final class layout {
        private layout() {}
        public static int activity_auth_acitivy = 2131492892;
        public static int bridge_layout_main = 2131492894;
    }

    public static final class navigation {
        private navigation() {}
        public static int nav_graph = 2131689472;
    }

    public static final class string {
        private string() {}
        public static int first_fragment_label = 2131886163;
        public static int hello_first_fragment = 2131886172;
        public static int hello_second_fragment = 2131886173;
        public static int my_string = 2131886277;
        public static int next = 2131886280;
        public static int previous = 2131886288;
        public static int second_fragment_label = 2131886296;
        public static int title_activity_auth_activity = 2131886300;
    }

    public static final class style {
        private style() {}
        public static int AppTheme_AppBarOverlay = 2131951628;
        public static int AppTheme_PopupOverlay = 2131951631;
        public static int AppTheme_Transparent = 2131951632;
    }
}
