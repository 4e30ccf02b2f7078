package com.valredor.camera;

/** Application resources. */
public final class R {
    private R() {}

    public static final class color {
        public static int primary = 0x7f0502f1;
        public static int primary_dark = 0x7f0502f2;
        public static int surface = 0x7f050301;
        public static int background = 0x7f05001d;
        public static int text_primary = 0x7f050308;
        public static int text_secondary = 0x7f050309;
        public static int border = 0x7f050022;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070091;
        public static int ic_launcher_foreground = 0x7f070092;
        public static int card_background = 0x7f070081;
        public static int input_background = 0x7f07009c;
        public static int terminal_background = 0x7f0700e5;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {}
    }

    public static final class id {
        public static int statusText = 0x7f08019a;
        public static int toggleButton = 0x7f0801c5;
        public static int selectedCustomerText = 0x7f080174;
        public static int manualUploadButton = 0x7f0800e7;
        public static int testButton = 0x7f0801af;
        public static int settingsContainer = 0x7f080177;
        public static int settingsHeader = 0x7f080178;
        public static int apiKeyInput = 0x7f08004b;
        public static int apiUrlInput = 0x7f08004c;
        public static int watchDirInput = 0x7f0801e1;
        public static int autoCleanupCheckbox = 0x7f080051;
        public static int activeCustomerSection = 0x7f080042;
        public static int statCameraText = 0x7f080193;
        public static int statFailedText = 0x7f080194;
        public static int statLastFileText = 0x7f080195;
        public static int statSentText = 0x7f080196;
        public static int statServerText = 0x7f080197;
        public static int customerCodeInput = 0x7f08007d;
        public static int browseButton = 0x7f08005c;
        public static int clearCustomerButton = 0x7f08006a;
        public static int logHeader = 0x7f0800e4;
        public static int logContainer = 0x7f0800e3;
        public static int logText = 0x7f0800e5;
        public static int sendLogsButton = 0x7f080176;
        public static int clearLogsButton = 0x7f08006b;
        public static int gallerySection = 0x7f0800bd;
        public static int galleryNextButton = 0x7f0800ba;
        public static int galleryPrevButton = 0x7f0800bc;
        public static int galleryPhotoInfo = 0x7f0800bb;
        public static int galleryImageView = 0x7f0800b9;
        public static int fullscreenImageView = 0x7f0800b7;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int dialog_fullscreen_image = 0x7f0b002d;

        private layout() {}
    }

    public static final class style {
        public static int Theme_ValredorCamera = 0x7f100227;

        private style() {}
    }

    public static final class xml {
        public static int device_filter = 0x7f120000;

        private xml() {}
    }
}
