package com.melrimex.akincalendar;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2130968582;
        public static int ic_stat_calendar = 2130968583;
    }

    public static final class id {
        private id() {}
        public static int web = 2131034191;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131165184;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131230721;
        public static int channel_reminders = 2131230729;
        public static int share_notes = 2131230730;
    }

    public static final class style {
        private style() {}
        public static int Theme_AkinCalendar = 2131296261;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131427328;
    }
}
