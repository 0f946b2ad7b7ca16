package com.quamefen.branchclient;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int background = 0x7f05001d;
        public static int ic_launcher_background = 0x7f050060;
        public static int primary = 0x7f0502f1;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int app_icon = 0x7f070077;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0002;
        public static int ic_launcher_foreground = 0x7f0d0001;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0f001c;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f10000b;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 0x7f120000;
    }
}
