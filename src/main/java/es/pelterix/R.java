package es.pelterix;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int ic_launch = 2131230882;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131689508;
        public static final int psswd_dialog_cancel = 2131689644;
        public static final int psswd_dialog_ok = 2131689645;
        public static final int psswd_dialog_short = 2131689646;
        public static final int psswd_dialog_show = 2131689647;
        public static final int psswd_dialog_title = 2131689648;
    }

    public static final class layout {
        private layout() {}

        public static final int psswdentry = 2131492993;
    }

    public static final class id {
        private id() {}

        public static final int checkBoxShow = 2131296348;
        public static final int password_edit = 2131296515;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 2131755016;
        public static final int AppTheme = 2131755017;
    }

    public static final class array {
        private array() {}

        public static final int trusted_hosts = 2130903053;
    }
}
