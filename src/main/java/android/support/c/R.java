package android.support.c;

public final class R {

    public static final class color {

        public static final int notification_icon_bg_color = 2131034204;
        public static final int ripple_material_light = 2131034216;
        public static final int secondary_text_default_material_light = 2131034218;
        public static final int secondary_text_default_material_dark = 2131034217;
        public static final int primary_text_default_material_dark = 2131034211;
        public static final int notification_action_color_filter = 2131034203;
        public static final int notification_material_background_media_default_color;

        static {
            notification_material_background_media_default_color = 2131034205;
        }
    }

    public static final class integer {

        public static final int cancel_button_image_alpha;
        public static final int status_bar_notification_info_maxnum = 2131296261;

        static {
            cancel_button_image_alpha = 2131296258;
        }
    }

    public static final class layout {

        public static final int notification_media_action;
        public static final int notification_media_cancel_action = 2131361950;
        public static final int notification_action_tombstone = 2131361948;
        public static final int notification_template_big_media_narrow_custom;
        public static final int notification_template_part_chronometer = 2131361960;
        public static final int notification_template_big_media_custom;
        public static final int notification_action = 2131361947;
        public static final int notification_template_big_media_narrow;
        public static final int notification_template_part_time = 2131361961;
        public static final int notification_template_icon_group = 2131361956;
        public static final int notification_template_big_media;
        public static final int notification_template_media_custom;
        public static final int notification_template_custom_big = 2131361955;
        public static final int notification_template_media;
        public static final int notification_template_lines_media = 2131361957;

        static {
            notification_media_action = 2131361949;
            notification_template_big_media = 2131361951;
            notification_template_big_media_custom = 2131361952;
            notification_template_big_media_narrow = 2131361953;
            notification_template_big_media_narrow_custom = 2131361954;
            notification_template_media = 2131361958;
            notification_template_media_custom = 2131361959;
        }
    }

    public static final class id {

        public static final int icon_group = 2131230955;
        public static final int action_text = 2131230743;
        public static final int chronometer = 2131230870;
        public static final int right_side = 2131231227;
        public static final int right_icon = 2131231226;
        public static final int status_bar_latest_event_content;
        public static final int notification_background = 2131231207;
        public static final int action_divider = 2131230736;
        public static final int notification_main_column_container = 2131231209;
        public static final int icon = 2131230954;
        public static final int line3 = 2131231067;
        public static final int italic = 2131231002;
        public static final int info = 2131230998;
        public static final int cancel_action;
        public static final int actions = 2131230744;
        public static final int text2 = 2131231312;
        public static final int text = 2131231311;
        public static final int end_padder;
        public static final int time = 2131231315;
        public static final int title = 2131231316;
        public static final int notification_main_column = 2131231208;
        public static final int action_image = 2131230737;
        public static final int media_actions;
        public static final int action_container = 2131230734;
        public static final int line1 = 2131231066;
        public static final int action0;
        public static final int async = 2131230761;
        public static final int blocking = 2131230769;
        public static final int forever = 2131230944;
        public static final int normal = 2131231206;
        public static final int tag_transition_group = 2131231306;
        public static final int tag_unhandled_key_event_manager = 2131231307;
        public static final int tag_unhandled_key_listeners = 2131231308;

        static {
            action0 = 2131230726;
            cancel_action = 2131230840;
            end_padder = 2131230918;
            media_actions = 2131231197;
            status_bar_latest_event_content = 2131231300;
        }
    }
}
