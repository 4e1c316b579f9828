package com.prinorel.tvplayer;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=2130771968;
        public static final int tv_banner=2130771969;
    }
    public static final class id {
        public static final int view_tree_lifecycle_owner=2130837504;
    }
    public static final class string {
        public static final int app_name=2130903040;
        public static final int exo_download_completed=2130903041;
        public static final int exo_download_description=2130903042;
        public static final int exo_download_downloading=2130903043;
        public static final int exo_download_failed=2130903044;
        public static final int exo_download_notification_channel_name=2130903045;
        public static final int exo_download_paused=2130903046;
        public static final int exo_download_paused_for_network=2130903047;
        public static final int exo_download_paused_for_wifi=2130903048;
        public static final int exo_download_removing=2130903049;
    }
    public static final class style {
        public static final int AppTheme=2130968576;
    }
}
