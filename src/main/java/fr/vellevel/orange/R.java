package fr.vellevel.orange;

public final class R {

    private R() {
    }

    public static final class string {

        public static int accessibility_service_description = 0x7f020000;

        public static int app_name = 0x7f020001;

        private string() {
        }
    }

    public static final class xml {

        public static int accessibility_service_config = 0x7f040000;

        public static int voice_interaction_service = 0x7f040001;

        private xml() {
        }
    }

    public static final class color {

        public static int green = 0x7f010000;

        public static int orange = 0x7f010001;

        private color() {
        }
    }

    public static final class style {

        public static int AppTheme = 0x7f030000;

        private style() {
        }
    }
}
