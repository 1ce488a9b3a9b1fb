package games.my.heart.commonpreloaderlib;

public final class R {
    public final static class color {
        public static int black_background_color = 0x7f06003a;

        private color() {}
    }

    public final static class drawable {
        public static int splash = 0x7f080318;

        private drawable() {}
    }

    public final static class id {
        public static int imageView = 0x7f0a021c;
        public static int linearLayout = 0x7f0a031a;
        public static int obbDownloadBtnGroup = 0x7f0a0433;
        public static int obbDownloaderBtnCell = 0x7f0a0434;
        public static int obbDownloaderBtnWifi = 0x7f0a0435;
        public static int obbDownloaderCellInfo = 0x7f0a0436;
        public static int obbDownloaderPauseButton = 0x7f0a0437;
        public static int obbDownloaderProgress = 0x7f0a0438;
        public static int obbDownloaderStatus = 0x7f0a0439;
        public static int textView = 0x7f0a04e0;

        private id() {}
    }

    public final static class layout {
        public static int activity_start = 0x7f0d001c;

        private layout() {}
    }

    public final static class string {
        public static int preloader_btn_pause = 0x7f12028e;

        private string() {}
    }

    public final static class style {
        public static int EmptyBlack = 0x7f1300c9;

        private style() {}
    }

    private R() {}
}
