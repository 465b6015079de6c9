package com.ralmezo.K001OVERSEAS;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
    public static final class xml {
        public static final int device_filter=0x7f030000;
        public static final int file_paths=0x7f030001;
    }
}
