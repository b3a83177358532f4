package com.talvivan.lib;

/**
 * Wrapper class for Android resources
 */
public final class R {

    public static final class color {
        public static final int pdf_background = 2131099844;
        private color() {}
    }
    public static final class string {
        public static final int talvivan = 2131689872;
        public static final int CCUse = 2131689472;
        public static final int DnieUse = 2131689476;
        public static final int SelectedCertificateNotAllowed = 2131689478;
        private string() {}

        public static final int common_accept = 2131689535;
        public static final int tactivo_capture_fingerprint_button = 2131689852;
        public static final int tactivo_capture_ko = 2131689853;

        public static final int tactivo_capture_ok = 2131689854;
        public static final int tactivo_check_device = 2131689855;
        public static final int tactivo_low_quality = 2131689856;
        public static final int tactivo_repeat = 2131689857;
        public static final int tactivo_swipe = 2131689858;
        public static final int tactivo_too_fast = 2131689859;
        public static final int one = 2131689633;
        public static final int two = 2131689865;
        public static final int OpenKeyChainKey = 2131689477;

    }
    public static final class dimen {
        private dimen() {}

        public static final int activity_horizontal_margin = 2131165263;

        public static final int activity_vertical_margin = 2131165264;
    }
    public static final class drawable {
        public static final int slider = 2131230951;
        private drawable() {}

        public static final int tiled_background = 2131231041;

        public static final int darkdenim3 = 2131230849;
        public static final int botton_green_dig_highlight = 2131230818;
        public static final int botton_red_dig_highlight = 2131230820;
        public static final int botton_red_dig = 2131230819;
        public static final int botton_green_dig = 2131230817;


        public static final int panel_dig = 2131230930;
        public static final int dig_firme_aqui = 2131230866;
        public static final int canvas_background = 2131230837;
        public static final int button_green = 2131230834;
        public static final int button_red = 2131230835;
        public static final int busy = 2131230829;
        public static final int page_num = 2131230929;
    }

    public static final class id {
        public static final int thumb1 = 2131296646;
        public static final int thumb1Number = 2131296647;
        public static final int fingerprint = 2131296419;
        public static final int cancelButton = 2131296339;
        public static final int errorText = 2131296407;
        public static final int instructionText = 2131296448;
        public static final int helpText = 2131296433;
        private id() {}

        public static final int thumb2 = 2131296648;
        public static final int thumb2Number = 2131296649;
        public static final int btn_capture = 2131296334;
        public static final int detection_error = 2131296382;


        public static final int contentFragment = 2131296368;
        public static final int frame_panel_sig_id = 2131296427;
        public static final int pageSlider = 2131296511;
        public static final int lowerButtons = 2131296463;
        public static final int switcher = 2131296603;
        public static final int pageNumber = 2131296510;
        public static final int live = 2131296460;

        public static final int finger2 = 2131296417;
        public static final int finger1 = 2131296416;
        public static final int finger3 = 2131296418;
        public static final int fingerprint_container = 2131296420;
    }

    public static final class layout {
        public static final int digitalized_canvas = 2131492918;
        public static final int fragment_tactivo_mini = 2131492924;
        public static final int activity_tactivo_fingerprint = 2131492895;
        public static final int pdf_controls = 2131492976;
        public static final int activity_main = 2131492894;
        public static final int dialog_tactivo_enroll = 2131492916;
        private layout() {}
    }
    public static final class attr {

        public static final int aspectRatioWidth = 2130968630;
        private attr() {}

        public static final int aspectRatioHeight = 2130968629;
    }

    public static final class styleable {
        public static final int[] FixedAspectRatioFrameLayout = new int[]{2130968629, 2130968630};
        public static final int FixedAspectRatioFrameLayout_aspectRatioHeight = 0;
        private styleable() {}

        public static final int FixedAspectRatioFrameLayout_aspectRatioWidth = 1;
    }

    private R() {}
}
