package com.briravio.chipper;

public final class R {
    public static final class color {
        public static int icon_bg = 2130903051;
        private color() {}
    }

    public static final class drawable {
        public static int ic_fg = 2131034200;
        public static int ic_notify = 2131034201;
        public static int logo = 2131034202;
        public static int mark = 2131034203;
        private drawable() {}
    }

    public static final class font {
        public static int poppins_bold = 2131099648;
        public static int poppins_regular = 2131099649;
        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131492865;
        private string() {}
    }

    public static final class style {
        public static int Theme_Chipper = 2131558447;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131689472;
        private xml() {}
    }

    private R() {}
}
