package com.obsalia.merge.fashion.romance.story;

public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f13002b;
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f13004f;
        public static int default_web_client_id = 0x7f13007f;
        public static int dpro_account_type = 0x7f130081;
        public static int dpro_authority = 0x7f130082;
        public static int game_view_content_description = 0x7f1300d7;
        public static int gcm_defaultSenderId = 0x7f1300d8;
        public static int google_api_key = 0x7f1300d9;
        public static int google_app_id = 0x7f1300da;
        public static int google_crash_reporting_api_key = 0x7f1300db;
        public static int google_storage_bucket = 0x7f1300dc;
        public static int project_id = 0x7f13019e;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int app_icon = 0x7f100000;
    }
}
