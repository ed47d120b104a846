package com.lannovio.app;

public final class R {

    private R() { }

    public static final class color {
        private color() { }

        public static int splash_background = 0x7f060052;
        public static int white = 0x7f06005b;
        public static int lannovio_black = 0x7f06005c;
        public static int lannovio_green = 0x7f06005d;
    }

    public static final class drawable {
        private drawable() { }

        public static int ic_biometric_fingerprint = 0x7f080059;
        public static int lannovio_launcher = 0x7f080070;
    }

    public static final class id {
        private id() { }

        public static int dotsLoader = 0x7f09004f;
        public static int drawLoader = 0x7f090050;
        public static int retryButton = 0x7f09007a;
        public static int retryMessage = 0x7f09007b;
        public static int retryPanel = 0x7f09007c;
        public static int root = 0x7f09007f;
        public static int splashOverlay = 0x7f090095;
        public static int splashWelcome = 0x7f090096;
        public static int splashWelcomeGroup = 0x7f090097;
        public static int swipeRefresh = 0x7f09009e;
        public static int webView = 0x7f0900c0;
    }

    public static final class layout {
        private layout() { }

        public static int activity_main = 0x7f0c001c;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() { }

        public static int app_name = 0x7f0e001c;
        public static int loading_lannovio = 0x7f0e0030;
        public static int splash_retry_en = 0x7f0e0032;
        public static int splash_retry_message_en = 0x7f0e0033;
        public static int splash_welcome_en = 0x7f0e0034;
        public static int webview_description = 0x7f0e0036;
    }

    public static final class style {
        private style() { }

        public static int Theme_Lannovio = 0x7f0f010a;
    }

    public static final class xml {
        private xml() { }

        public static int file_paths = 0x7f110000;
        public static int network_security_config = 0x7f110001;
    }
}
