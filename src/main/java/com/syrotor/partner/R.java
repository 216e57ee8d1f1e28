package com.syrotor.partner;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131492893;
        public static int asset_statements = 2131492894;
    }

    public static final class color {
        private color() {}
        public static int portal_background = 2131034184;
        public static int portal_text = 2131034186;
        public static int portal_accent = 2131034183;
        public static int portal_success = 2131034185;
        public static int portal_warning = 2131034187;
    }

    public static final class drawable {
        private drawable() {}
        public static int portal_logo = 2131165311;
        public static int partner_brand = 2131165310;
        public static int ic_notification = 2131165285;
        public static int golf4_tdi_panel = 2131165271;
        public static int golf4_tdi_panel_portrait = 2131165272;
        public static int ic_gauge_exit_fullscreen = 2131165279;
        public static int ic_gauge_fullscreen = 2131165280;
        public static int ic_gauge_next = 2131165281;
        public static int ic_gauge_previous = 2131165282;
        public static int ic_gauge_record = 2131165283;
        public static int ic_gauge_settings = 2131165284;
        public static int ic_obd_activity = 2131165286;
        public static int ic_obd_air = 2131165287;
        public static int ic_obd_battery = 2131165288;
        public static int ic_obd_delete = 2131165289;
        public static int ic_obd_diagnose = 2131165290;
        public static int ic_obd_engine = 2131165291;
        public static int ic_obd_list = 2131165292;
        public static int ic_obd_speed = 2131165293;
        public static int ic_obd_temperature = 2131165294;
        public static int ic_obd_wifi = 2131165295;
    }

    public static final class style {
        private style() {}
        public static int PartnerLauncherTheme = 2131558561;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131689472;
    }
}
