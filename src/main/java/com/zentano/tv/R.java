package com.zentano.tv;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f080001;
        public static int default_server = 0x7f080009;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f090000;

        private style() {
        }
    }

    public static final class xml {
        public static int update_paths = 0x7f0b0000;

        private xml() {
        }
    }

    public static final class drawable {
        public static int dabascreen_banner = 0x7f040000;
        public static int dabascreen_icon = 0x7f040001;
        public static int dabascreen_wordmark = 0x7f040002;
        public static int setup_button = 0x7f040016;

        private drawable() {
        }
    }
}
