package com.getcapacitor.community.fcm.fcm;

public final class R {
    private R() {
    }

    public static final class id {
        public static int webview = 2131296464;

        private id() {
        }
    }

    public static final class layout {
        public static int bridge_layout_main = 2131492894;

        private layout() {
        }
    }

    public static final class string {
        public static int my_string = 2131689555;

        private string() {
        }
    }
}
