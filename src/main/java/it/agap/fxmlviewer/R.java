package it.agap.fxmlviewer;

/**
 * Resource identifiers of the app.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int icon = 0x7f04000c;
        public static int recents = 0x7f04001a;
        public static int emlviewer = 0x7f040003;
        public static int documents = 0x7f040001;
        public static int download = 0x7f040002;
        public static int zoom = 0x7f04001b;
        public static int ic_launcher_background = 0x7f04000a;
        public static int ic_launcher_foreground = 0x7f04000b;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080002;
        public static int ic_launcher_foreground = 0x7f080001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;

        public static int menu_open_drawer = 0x7f0a005d;

        public static int menu_show_log = 0x7f0a005e;

        public static int initial_instruction = 0x7f0a001f;

        public static int initial_title = 0x7f0a0020;

        public static int initial_desc = 0x7f0a001e;

        public static int error_title = 0x7f0a0017;

        public static int error_extract = 0x7f0a0016;

        public static int loading = 0x7f0a0021;

        public static int menu_theme_dark = 0x7f0a005f;

        public static int menu_theme_light = 0x7f0a0060;

        public static int msg_load_file_first = 0x7f0a0061;

        public static int msg_no_pdf_app = 0x7f0a0062;

        public static int msg_pdf_error = 0x7f0a0063;

        public static int menu_info = 0x7f0a005c;
        public static int menu_check_update = 0x7f0a005b;
        public static int update_current_title = 0x7f0a0078;
        public static int update_current_text = 0x7f0a0077;
        public static int update_available_title = 0x7f0a0074;
        public static int update_available_text = 0x7f0a0073;
        public static int update_btn_later = 0x7f0a0075;
        public static int update_btn_update = 0x7f0a0076;

        public static int btn_clear = 0x7f0a0002;
        public static int btn_zoom = 0x7f0a0006;
        public static int btn_save = 0x7f0a0005;
        public static int btn_open = 0x7f0a0004;
        public static int btn_close = 0x7f0a0003;

        public static int dialog_log_title = 0x7f0a0014;
        public static int dialog_log_empty = 0x7f0a0013;

        public static int header_info = 0x7f0a0018;
        public static int info_version = 0x7f0a001d;
        public static int info_copyright = 0x7f0a001b;
        public static int info_description = 0x7f0a001c;

        public static int msg_pdf_saved = 0x7f0a0064;
        public static int chooser_open_pdf = 0x7f0a000e;
    }

    public static final class color {
        private color() {}
        public static int purple_200 = 0x7f020008;
        public static int purple_500 = 0x7f020009;
        public static int purple_700 = 0x7f02000a;
        public static int teal_200 = 0x7f02000b;
        public static int teal_700 = 0x7f02000c;
        public static int black = 0x7f020002;
        public static int white = 0x7f02000f;
        public static int ic_launcher_background = 0x7f020005;
    }

    public static final class style {
        private style() {}
        public static int Theme_FXMLViewer = 0x7f0b000a;
    }

    public static final class raw {
        private raw() {}
        public static int fest = 0x7f090004;
        public static int feas = 0x7f090001;
        public static int feiw = 0x7f090002;
        public static int fepa = 0x7f090003;
        public static int feade = 0x7f090000;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0d0002;
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
    }
}
