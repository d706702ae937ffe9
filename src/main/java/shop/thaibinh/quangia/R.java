package shop.thaibinh.quangia;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_bg = 2131034112;
        public static int ic_fg = 2131034119;
        public static int ic_noti = 2131034120;
        private drawable() {}
    }
}
