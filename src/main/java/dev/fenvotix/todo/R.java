package dev.fenvotix.todo;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130837508;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131361792;
    }
}
