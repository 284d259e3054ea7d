package com.elrifen.nativegallery;

/** @noinspection all*/
public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131099702;
        public static int purple_200 = 2131100477;
        public static int purple_500 = 2131100478;
        public static int purple_700 = 2131100479;
        public static int teal_200 = 2131100504;
        public static int teal_700 = 2131100505;
        public static int white = 2131100518;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131231277;
        public static int ic_launcher_foreground = 2131231278;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689475;
        public static int ic_launcher_round = 2131689478;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131886114;
    }

    public static final class style {
        private style() {}

        public static int Theme_AARBuilder = 2131952244;
    }
}
