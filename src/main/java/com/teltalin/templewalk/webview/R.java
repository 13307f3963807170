package com.teltalin.templewalk.webview;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int app_surface = 2130837506;

        public static int ic_launcher_background = 2130837513;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;

        public static int ic_launcher_foreground = 2131230721;

        public static int ic_launcher_round = 2131230722;
    }

    public static final class raw {
        private raw() {}

        public static int temple_walk_local = 2131296256;
    }

    public static final class string {
        private string() {}

        public static int game_origin = 2131361804;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131427328;

        public static int AppTheme_Base = 2131427329;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2131558401;
    }
}
