package com.jaldenex.player;

/**
 * Resource identifiers for the packaged application resources.
 */
public final class R {
    private R() {}

    public static final class array {
        public static int bundled_libs = 0x7f010000;
        public static int load_local_libs = 0x7f010001;
        public static int qt_libs = 0x7f010002;

        private array() {}
    }

    public static final class color {
        public static int zappen_launcher_background = 0x7f03000a;

        private color() {}
    }

    public static final class drawable {
        public static int zappen_banner = 0x7f05005f;
        public static int zappen_banner_nobackground = 0x7f050060;
        public static int zappen_icon = 0x7f050061;

        private drawable() {}
    }

    public static final class mipmap {
        public static int zappen_launcher = 0x7f090000;

        private mipmap() {}
    }

    public static final class string {
        public static int bundle_local_qt_libs = 0x7f0a0003;
        public static int fatal_error_msg = 0x7f0a0026;
        public static int system_libs_prefix = 0x7f0a002e;
        public static int use_local_qt_libs = 0x7f0a002f;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;

        private style() {}
    }

    public static final class xml {
        public static int qtprovider_paths = 0x7f0d0000;

        private xml() {}
    }
}
