package androidx.lifecycle.runtime;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f010000;
        public static final int tv_banner = 0x7f010001;
    }
    public static final class id {
        public static final int view_tree_lifecycle_owner = 0x7f020000;
    }
    public static final class string {
        public static final int app_name = 0x7f030000;
        public static final int exo_download_completed = 0x7f030001;
        public static final int exo_download_description = 0x7f030002;
        public static final int exo_download_downloading = 0x7f030003;
        public static final int exo_download_failed = 0x7f030004;
        public static final int exo_download_notification_channel_name = 0x7f030005;
        public static final int exo_download_paused = 0x7f030006;
        public static final int exo_download_paused_for_network = 0x7f030007;
        public static final int exo_download_paused_for_wifi = 0x7f030008;
        public static final int exo_download_removing = 0x7f030009;
    }
    public static final class style {
        public static final int AppTheme = 0x7f040000;
    }
}
