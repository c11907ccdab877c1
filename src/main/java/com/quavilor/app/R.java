package com.quavilor.app;

public final class R {
    private R() { }

    public static final class style {
        private style() { }

        public static int AppTheme = 2131427328;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int ic_launcher = 2131230720;
    }

    public static final class raw {
        private raw() { }

        public static int panic = 2131296256;
    }

    public static final class string {
        private string() { }

        public static int app_name = 2131361793;
        public static int site_url = 2131361801;
    }
}
