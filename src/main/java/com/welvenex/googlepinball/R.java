package com.welvenex.googlepinball;

public final class R {
    public static final class style {
        public static final int ButtonBackground = 2131296464;
        public static final int NotificationText = 2131296410;
        public static final int NotificationTextSecondary = 2131296281;
        public static final int NotificationTextShadow = 2131296469;
        public static final int NotificationTitle = 2131296411;
    }
    public static final class string {
        public static final int app_name = 2131165305;
        public static final int kilobytes_per_second = 2131165308;
        public static final int notification_download_complete = 2131165310;
        public static final int notification_download_failed = 2131165311;
        public static final int state_completed = 2131165312;
        public static final int state_connecting = 2131165313;
        public static final int state_downloading = 2131165314;
        public static final int state_failed = 2131165315;
        public static final int state_failed_cancelled = 2131165316;
        public static final int state_failed_fetching_url = 2131165317;
        public static final int state_failed_sdcard_full = 2131165318;
        public static final int state_failed_unlicensed = 2131165319;
        public static final int state_fetching_url = 2131165320;
        public static final int state_idle = 2131165321;
        public static final int state_paused_by_request = 2131165322;
        public static final int state_paused_network_setup_failure = 2131165323;
        public static final int state_paused_network_unavailable = 2131165324;
        public static final int state_paused_roaming = 2131165325;
        public static final int state_paused_sdcard_unavailable = 2131165326;
        public static final int state_paused_wifi_disabled = 2131165327;
        public static final int state_paused_wifi_unavailable = 2131165328;
        public static final int state_unknown = 2131165329;
        public static final int text_button_cancel = 2131165333;
        public static final int text_button_cancel_verify = 2131165334;
        public static final int text_button_pause = 2131165335;
        public static final int text_button_resume = 2131165336;
        public static final int text_button_resume_cellular = 2131165337;
        public static final int text_button_wifi_settings = 2131165338;
        public static final int text_paused_cellular = 2131165339;
        public static final int text_paused_cellular_2 = 2131165340;
        public static final int text_validation_complete = 2131165341;
        public static final int text_validation_failed = 2131165342;
        public static final int text_verifying_download = 2131165343;
        public static final int time_remaining = 2131165344;
        public static final int time_remaining_notification = 2131165345;
    }
    public static final class layout {
        public static final int main = 2130903073;
        public static final int status_bar_ongoing_event_progress_bar = 2130903103;
    }
    public static final class id {
        public static final int APBMainView = 2131558598;
        public static final int MainLayout = 2131558597;
        public static final int PB = 2131558603;
        public static final int SplashLayout = 2131558599;
        public static final int appIcon = 2131558659;
        public static final int description = 2131558664;
        public static final int notificationLayout = 2131558658;
        public static final int progress = 2131558602;
        public static final int progress_bar = 2131558663;
        public static final int progress_bar_frame = 2131558662;
        public static final int progress_text = 2131558660;
        public static final int splashscreen = 2131558600;
        public static final int splashvideo = 2131558601;
        public static final int time_remaining = 2131558661;
        public static final int title = 2131558520;
    }
    public static final class drawable {
        public static final int ic_launcher = 2130837707;
        public static final int notify_panel_notification_icon_bg = 2130837846;
    }
}
