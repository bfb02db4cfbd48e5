package com.ea.games.meinfiltrator_na;

public final class R {

    public static final class drawable {
        public static final int androidnotificationicon = 2130837504;
        public static final int facebook_close = 2130837505;
        public static final int icon = 2130837506;
    }

    public static final class string {
        public static final int WP_MSG1 = 2131034115;
        public static final int WP_MSG2 = 2131034116;
        public static final int WP_TITLE = 2131034114;
        public static final int app_name = 2131034112;
        public static final int icon_name = 2131034113;
    }

    public static final class raw {
        public static final int wallpaper = 2130903040;
    }

    public static final class attr {
    }

    public static final class style {
        public static final int Theme_NoBackgroundFullscreen = 2130968576;
    }
}
