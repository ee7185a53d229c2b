package com.galronor.farmer;

public final class R {

    public static final class attr {
        public static final int max = 2130772175;
        public static final int roundColor = 2130772170;
        public static final int roundProgressColor = 2130772171;
        public static final int roundWidth = 2130772172;
        public static final int style = 2130772177;
        public static final int textColor = 2130772173;
        public static final int textIsDisplayable = 2130772176;
        public static final int textSize = 2130772174;
    }

    public static final class color {
        public static final int color_dddddd = 2131427352;
        public static final int white = 2131427393;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131230736;
        public static final int activity_vertical_margin = 2131230799;
        public static final int details_image_pading = 2131230800;
    }

    public static final class drawable {
        public static final int back_browser_farmer = 2130837587;
        public static final int default_ptr_rotate = 2130837589;
        public static final int ic_launcher = 2130837590;
        public static final int indicator_arrow = 2130837591;
        public static final int selector_dialog_btn_bg_farmer = 2130837606;
        public static final int set_browser_farmer = 2130837608;
    }

    public static final class id {
        public static final int FILL = 2131558446;
        public static final int STROKE = 2131558447;
        public static final int action_settings = 2131558704;
        public static final int back = 2131558509;
        public static final int icBrowser = 2131558701;
        public static final int icClear = 2131558693;
        public static final int icImg = 2131558698;
        public static final int icOpen = 2131558695;
        public static final int icRefresh = 2131558703;
        public static final int icShare = 2131558691;
        public static final int ic_loadmore_header = 2131558618;
        public static final int ic_refresh_header = 2131558645;
        public static final int layoutBrowser = 2131558700;
        public static final int layoutClear = 2131558692;
        public static final int layoutImg = 2131558697;
        public static final int layoutJS = 2131558694;
        public static final int layoutRefresh = 2131558702;
        public static final int layoutShare = 2131558690;
        public static final int layout_toast = 2131558688;
        public static final int loading = 2131558512;
        public static final int message_dialog_farmer = 2131558597;
        public static final int negative_dialog_farmer = 2131558599;
        public static final int positive_dialog_farmer = 2131558598;
        public static final int set = 2131558510;
        public static final int tipImg = 2131558699;
        public static final int tipJS = 2131558696;
        public static final int titleCustomLayout = 2131558507;
        public static final int titleLayout = 2131558508;
        public static final int title_dialog_farmer = 2131558596;
        public static final int tv_loadmore_tip_header = 2131558619;
        public static final int tv_refresh_tip_header = 2131558646;
        public static final int tv_time_tip_header = 2131558647;
        public static final int tv_toast = 2131558689;
        public static final int urlInput = 2131558511;
        public static final int webView = 2131558506;
    }

    public static final class layout {
        public static final int activity_browser = 2130968605;
        public static final int activity_log_farmer = 2130968609;
        public static final int dialog_farmer = 2130968619;
        public static final int footer_view_xlistview_farmer = 2130968624;
        public static final int header_view_xlistview_farmer = 2130968628;
        public static final int toast = 2130968658;
        public static final int view_set_browser_farmer = 2130968659;
    }

    public static final class menu {
        public static final int main = 2131689472;
    }

    public static final class string {
        public static final int action_settings = 2131165247;
        public static final int app_name = 2131165248;
        public static final int error_network = 2131165249;
        public static final int tip = 2131165252;
        public static final int x_day_ago = 2131165253;
        public static final int x_days_ago = 2131165254;
        public static final int x_hour_ago = 2131165255;
        public static final int x_hours_ago = 2131165256;
        public static final int x_min_ago = 2131165257;
        public static final int x_mins_ago = 2131165258;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296267;
        public static final int AppTheme = 2131296420;
    }

    public static final class styleable {
        public static final int RoundProgressBar_max = 5;
        public static final int RoundProgressBar_roundColor = 0;
        public static final int RoundProgressBar_roundProgressColor = 1;
        public static final int RoundProgressBar_roundWidth = 2;
        public static final int RoundProgressBar_style = 7;
        public static final int RoundProgressBar_textColor = 3;
        public static final int RoundProgressBar_textIsDisplayable = 6;
        public static final int RoundProgressBar_textSize = 4;
        public static final int[] RoundProgressBar = {2130772170, 2130772171, 2130772172, 2130772173, 2130772174, 2130772175, 2130772176, 2130772177};
    }

    public static final class anim {
        public static final int slide_right_farmer = 2131034126;
    }
}
