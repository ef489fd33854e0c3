package com.zalsarex.usb;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_zalsarex_foreground = 2131034118;
        public static int ic_status_mark = 2131034119;

        private drawable() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2130903044;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131361793;

        private string() {
        }
    }

    public static final class xml {
        public static int usb_drives = 2131558400;

        private xml() {
        }
    }
}
