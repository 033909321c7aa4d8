package com.evsator;

public final class R {
    private R() {
    }

    public static final class color {
        public static int color_accent = 2131034159;
        public static int color_background = 2131034160;
        public static int color_error = 2131034161;
        public static int color_on_background = 2131034162;
        public static int color_on_error = 2131034163;
        public static int color_on_primary = 2131034164;
        public static int color_on_primary_container = 2131034165;
        public static int color_on_surface = 2131034166;
        public static int color_on_surface_variant = 2131034167;
        public static int color_outline = 2131034168;
        public static int color_outline_variant = 2131034169;
        public static int color_primary = 2131034170;
        public static int color_primary_container = 2131034171;
        public static int color_primary_dark = 2131034172;
        public static int color_scrim = 2131034173;
        public static int color_success = 2131034174;
        public static int color_surface = 2131034175;
        public static int color_surface_elevated = 2131034176;
        public static int color_warning = 2131034177;
        public static int radio_button_tint = 2131034890;
        public static int text_input_stroke_color = 2131034903;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_connect_card = 2131165305;
        public static int ic_bridge = 2131165320;
        public static int ic_launcher_foreground = 2131165330;
        public static int ic_onboard_gestures = 2131165338;
        public static int ic_onboard_pair = 2131165339;
        public static int ic_onboard_setup = 2131165340;
        public static int ic_status_dot = 2131165342;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int action_connect = 2131689499;
        public static int app_name = 2131689501;
        public static int hint_code = 2131689526;
        public static int hint_host = 2131689527;
        public static int mode_usb = 2131689568;
        public static int mode_wifi = 2131689569;
        public static int status_not_connected = 2131689644;
        public static int tagline = 2131689645;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_EvsaTor = 2131755636;
        public static int Widget_EvsaTor_Button = 2131756134;
        public static int Widget_EvsaTor_RadioButton = 2131756135;
        public static int Widget_EvsaTor_TextInputLayout = 2131756136;

        private style() {
        }
    }
}
