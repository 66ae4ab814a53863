package com.evdelix;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int buttonLabelText = 0x7f010004;
        public static int buttonText = 0x7f010006;
        public static int fontPath = 0x7f01000b;
        public static int innerShadowColor = 0x7f010018;
        public static int innerShadowDx = 0x7f010019;
        public static int innerShadowDy = 0x7f01001a;
        public static int innerShadowRadius = 0x7f01001b;
        public static int outerShadowColor = 0x7f010025;
        public static int outerShadowDx = 0x7f010026;
        public static int outerShadowDy = 0x7f010027;
        public static int outerShadowRadius = 0x7f010028;
    }
    public static final class color {
        private color() {}

        public static int black = 0x7f030002;
        public static int dark_cyan = 0x7f030012;
        public static int dark_jungle_green = 0x7f030013;
        public static int dark_lavender = 0x7f030014;
        public static int greySolid = 0x7f030015;
        public static int greyTranslucent = 0x7f030016;
        public static int hint = 0x7f030017;
        public static int medium_turquoise = 0x7f030018;
        public static int optionsColor = 0x7f03001b;
        public static int silver = 0x7f03001c;
        public static int taupe = 0x7f03001d;
        public static int testColor = 0x7f03001e;
        public static int timberwolf = 0x7f03001f;
        public static int toast_green = 0x7f030020;
        public static int toast_neutral = 0x7f030021;
        public static int toast_red = 0x7f030022;
        public static int transparent = 0x7f030023;
        public static int trolley_grey = 0x7f030024;
        public static int upgrade = 0x7f030025;
        public static int white = 0x7f030026;
        public static int xtra = 0x7f030027;
        public static int xtratext = 0x7f030028;
    }
    public static final class dimen {
        private dimen() {}

        public static int activity_horizontal_margin = 0x7f040000;
        public static int activity_vertical_margin = 0x7f040001;
        public static int adImageSize = 0x7f040002;
        public static int adLabelSize = 0x7f040003;
        public static int autoUseLabel_size = 0x7f040004;
        public static int autoUsePaddingBottom = 0x7f040005;
        public static int autoUseText_size = 0x7f040006;
        public static int backspaceHeight = 0x7f040007;
        public static int backspaceWidth = 0x7f040008;
        public static int buttonSize = 0x7f04000b;
        public static int callButtonSize = 0x7f04000c;
        public static int callSize = 0x7f04000d;
        public static int clearSize = 0x7f04000e;
        public static int destination_size = 0x7f040016;
        public static int infoLabel_size = 0x7f040017;
        public static int keypadCallButtonSize = 0x7f040018;
        public static int keypadLabelMargin = 0x7f040019;
        public static int keypadLabelSize = 0x7f04001a;
        public static int keypadMargin = 0x7f04001b;
        public static int keypadPasteMargin = 0x7f04001c;
        public static int mastLabel_size = 0x7f04001d;
        public static int minDestinationHeight = 0x7f04001e;
        public static int pasteIconSize = 0x7f04002e;
        public static int queueSize = 0x7f04002f;
        public static int statusSize = 0x7f040030;
    }
    public static final class drawable {
        private drawable() {}

        public static int app_bar_bg_vd = 0x7f050003;
        public static int back_arrow = 0x7f050004;
        public static int background = 0x7f050005;
        public static int call_button = 0x7f050006;
        public static int call_button2 = 0x7f050007;
        public static int checkbox_selected = 0x7f050008;
        public static int checkbox_selector = 0x7f050009;
        public static int combined_shape_vd = 0x7f05000a;
        public static int custom_btn_check_off3 = 0x7f05001e;
        public static int custom_btn_check_off4 = 0x7f05001f;
        public static int green_button = 0x7f050022;
        public static int ic_launcher = 0x7f050023;
        public static int ic_menu_paste_holo_light = 0x7f050024;
        public static int ic_menu_search_holo_light = 0x7f050025;
        public static int ic_share = 0x7f050026;
        public static int icon_back_vd = 0x7f050027;
        public static int icon_clear_vd = 0x7f050028;
        public static int icon_ring = 0x7f050029;
        public static int icon_ring1_vd = 0x7f05002a;
        public static int justq = 0x7f05002b;
        public static int keypad_button = 0x7f05002c;
        public static int keypad_button_new = 0x7f05002d;
        public static int mast = 0x7f05002e;
        public static int number_enter_vd = 0x7f05003b;
        public static int overlay_button = 0x7f05003e;
        public static int poundicon2 = 0x7f05003f;
        public static int red_button = 0x7f050040;
        public static int rounded_edit = 0x7f050041;
        public static int settings = 0x7f050042;
        public static int toast_bad = 0x7f050043;
        public static int toast_good = 0x7f050044;
        public static int toast_neutral = 0x7f050045;
        public static int trustpilot = 0x7f050046;
    }
    public static final class id {
        private id() {}

        public static int action_settings = 0x7f060024;
        public static int ad = 0x7f060027;
        public static int adLabelWeQ4U = 0x7f060028;
        public static int adLayoutWeQ4U = 0x7f060029;
        public static int adSpacer = 0x7f06002a;
        public static int alertButton = 0x7f06002d;
        public static int autoBox = 0x7f060031;
        public static int autoUseLabel = 0x7f060032;
        public static int backspaceButton = 0x7f060033;
        public static int bannerContainer = 0x7f060034;
        public static int blockCheckBox = 0x7f060035;
        public static int bottomLabel = 0x7f060038;
        public static int box123 = 0x7f060039;
        public static int box800 = 0x7f06003a;
        public static int box8487 = 0x7f06003b;
        public static int button1 = 0x7f060041;
        public static int cEmptyButton = 0x7f060042;
        public static int callButton = 0x7f060043;
        public static int cancelButton = 0x7f060044;
        public static int clearButton = 0x7f060049;
        public static int confirmCheckBox = 0x7f06004c;
        public static int contactsButton = 0x7f06004d;
        public static int contactsLabel = 0x7f06004e;
        public static int custom_toast_container = 0x7f06004f;
        public static int debugLabel = 0x7f060051;
        public static int destination = 0x7f060052;
        public static int directButton = 0x7f060054;
        public static int editLayout = 0x7f060055;
        public static int eight = 0x7f060056;
        public static int feedbackButton = 0x7f060058;
        public static int feedbackInfo = 0x7f060059;
        public static int feedbackLabel = 0x7f06005a;
        public static int feedbackLayout = 0x7f06005b;
        public static int feedbackUse = 0x7f06005c;
        public static int five = 0x7f060060;
        public static int four = 0x7f060062;
        public static int imageView1 = 0x7f060066;
        public static int infoLabel = 0x7f060068;
        public static int keypad = 0x7f06006a;
        public static int keypadButton = 0x7f06006b;
        public static int keypadCallButton = 0x7f06006c;
        public static int keypadCallRow = 0x7f06006d;
        public static int keypadCallSpacerLabel1 = 0x7f06006e;
        public static int keypadCallSpacerLabel2 = 0x7f06006f;
        public static int keypadLabel = 0x7f060070;
        public static int keypadRow = 0x7f060071;
        public static int logCheckBox = 0x7f060077;
        public static int longConfirmCheckBox = 0x7f060078;
        public static int mWebView = 0x7f060079;
        public static int mainLayout = 0x7f06007a;
        public static int mainRow1 = 0x7f06007b;
        public static int mainRow3 = 0x7f06007c;
        public static int mainVideoAlertButton = 0x7f06007d;
        public static int mainWebView = 0x7f06007e;
        public static int mastLabel = 0x7f06007f;
        public static int mastRow = 0x7f060080;
        public static int nine = 0x7f060081;
        public static int one = 0x7f06008a;
        public static int otherSettingsDivider = 0x7f06008b;
        public static int otherSettingsLabel = 0x7f06008c;
        public static int pEmptyButton = 0x7f06008d;
        public static int pasteAndContactsLayout = 0x7f06008e;
        public static int pasteButton = 0x7f06008f;
        public static int pasteLabel = 0x7f060090;
        public static int pasteOverlay2 = 0x7f060091;
        public static int phoneEditor = 0x7f060092;
        public static int privacyPolicy = 0x7f060093;
        public static int privacyPolicyLabel = 0x7f060094;
        public static int radioBadRoute = 0x7f060095;
        public static int radioDiscontinued = 0x7f060096;
        public static int radioNo = 0x7f060097;
        public static int radioOther = 0x7f060098;
        public static int radioProblem = 0x7f060099;
        public static int radioYes = 0x7f06009a;
        public static int radioYesNo = 0x7f06009b;
        public static int row123 = 0x7f06009f;
        public static int row456 = 0x7f0600a0;
        public static int row789 = 0x7f0600a1;
        public static int rowKeypad0 = 0x7f0600a2;
        public static int serverStatusLabel = 0x7f0600a3;
        public static int seven = 0x7f0600a4;
        public static int shareButton = 0x7f0600a5;
        public static int six = 0x7f0600a6;
        public static int spacerLabel = 0x7f0600a7;
        public static int spacerLabel1 = 0x7f0600a8;
        public static int spacerLabel2 = 0x7f0600a9;
        public static int statusLayout = 0x7f0600ac;
        public static int tableRow1 = 0x7f0600ad;
        public static int text = 0x7f0600bb;
        public static int three = 0x7f0600bd;
        public static int timeLabel = 0x7f0600bf;
        public static int topLabel = 0x7f0600c2;
        public static int topLayout = 0x7f0600c3;
        public static int trustPilot = 0x7f0600c4;
        public static int trustPilot2 = 0x7f0600c5;
        public static int two = 0x7f0600c6;
        public static int upgradeLabel = 0x7f0600c7;
        public static int vertSpacerLabel1 = 0x7f0600c8;
        public static int vertSpacerLabel2 = 0x7f0600c9;
        public static int videoLabel = 0x7f0600ca;
        public static int waitingLabel = 0x7f0600cc;
        public static int warnCheckBox = 0x7f0600cd;
        public static int weq4uButton = 0x7f0600ce;
        public static int xtraLabel = 0x7f0600d0;
        public static int zero = 0x7f0600d1;
    }
    public static final class layout {
        private layout() {}

        public static int activity_auto_use = 0x7f080000;
        public static int activity_feedback = 0x7f080001;
        public static int activity_settings = 0x7f080002;
        public static int adview = 0x7f080004;
        public static int blank = 0x7f080005;
        public static int component_edit_layout = 0x7f080008;
        public static int component_keypad = 0x7f080009;
        public static int component_keypad_button = 0x7f08000a;
        public static int component_phoneeditor = 0x7f08000b;
        public static int main = 0x7f08000d;
        public static int permissions = 0x7f080015;
        public static int toast = 0x7f080016;
        public static int videoalert = 0x7f080017;
        public static int view_color_options = 0x7f080018;
        public static int waiting = 0x7f080019;
    }
    public static final class menu {
        private menu() {}

        public static int menu_auto_use = 0x7f090000;
        public static int menu_feedback = 0x7f090001;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher_background = 0x7f0a0000;
        public static int ic_launcher_foreground = 0x7f0a0001;
        public static int ic_launcher_new = 0x7f0a0002;
        public static int ic_launcher_new_round = 0x7f0a0003;
    }
    public static final class raw {
        private raw() {}

        public static int bell = 0x7f0b0000;
        public static int failure = 0x7f0b0001;
        public static int success = 0x7f0b0002;
    }
    public static final class string {
        private string() {}

        public static int action_settings = 0x7f0c0000;
        public static int adLabelText = 0x7f0c0001;
        public static int adLabelText1 = 0x7f0c0002;
        public static int adLabelText2 = 0x7f0c0003;
        public static int adLabelText3 = 0x7f0c0004;
        public static int adLabelText4 = 0x7f0c0005;
        public static int adLabelText5 = 0x7f0c0006;
        public static int adLabelText6 = 0x7f0c0007;
        public static int adLabelText7 = 0x7f0c0008;
        public static int app_name = 0x7f0c000a;
        public static int banner_ad_unit_id = 0x7f0c000b;
        public static int config_changes = 0x7f0c001e;
        public static int config_changes_orig = 0x7f0c001f;
        public static int facebook_app_id = 0x7f0c0021;
        public static int facebook_banner_ad_unit_id = 0x7f0c0022;
        public static int facebook_interstital_ad_unit_id = 0x7f0c0023;
        public static int hello = 0x7f0c0027;
        public static int hello_world = 0x7f0c0028;
        public static int interstitial_ad_unit_id = 0x7f0c0029;
        public static int keyboardVisibility = 0x7f0c002a;
        public static int mediated_banner_ad_unit_id = 0x7f0c002b;
        public static int mediated_interstitial_ad_unit_id = 0x7f0c002c;
        public static int privacy_policy = 0x7f0c003a;
        public static int statusVisibility = 0x7f0c0042;
        public static int testContent = 0x7f0c0044;
        public static int testLabelAlpha = 0x7f0c0045;
        public static int testLabelVisibility = 0x7f0c0046;
        public static int title_activity_auto_use = 0x7f0c0047;
        public static int title_activity_feedback = 0x7f0c0048;
        public static int title_activity_video_alert = 0x7f0c0049;
    }
    public static final class style {
        private style() {}

        public static int CustomTheme = 0x7f0d0000;
        public static int Presage_Theme_Transparent = 0x7f0d0001;
        public static int WeQ4UTheme = 0x7f0d0008;
        public static int autoUse = 0x7f0d000c;
        public static int autoUseLabel_style = 0x7f0d000d;
        public static int autoUseText_style = 0x7f0d000e;
        public static int backspaceButton = 0x7f0d000f;
        public static int callButton = 0x7f0d0010;
        public static int clearButton = 0x7f0d0011;
        public static int destinationStyle = 0x7f0d0012;
        public static int destinationStyleKeypad = 0x7f0d0013;
        public static int destination_style = 0x7f0d0014;
        public static int editLayoutStyle = 0x7f0d0015;
        public static int editRow = 0x7f0d0016;
        public static int infoLabel_style = 0x7f0d0017;
        public static int keypadButtonStyle = 0x7f0d0018;
        public static int keypadLabelStyle = 0x7f0d0019;
        public static int keypadOverlayStyle = 0x7f0d001a;
        public static int keypadVisibility = 0x7f0d001b;
        public static int mastLabel_style = 0x7f0d001c;
        public static int queueLabelStyle = 0x7f0d001d;
        public static int statusVisibility = 0x7f0d001e;
    }
    public static final class styleable {
        private styleable() {}

        public static int[] CustomTextView = { 0x7f01000b };
        public static int CustomTextView_fontPath = 0;
        public static int[] KeypadButton = { 0x7f010004, 0x7f010006 };
        public static int KeypadButton_buttonLabelText = 0;
        public static int KeypadButton_buttonText = 1;
        public static int[] SympliTextView = { 0x7f010018, 0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f010025, 0x7f010026, 0x7f010027, 0x7f010028 };
        public static int SympliTextView_innerShadowColor = 0;
        public static int SympliTextView_innerShadowDx = 1;
        public static int SympliTextView_innerShadowDy = 2;
        public static int SympliTextView_innerShadowRadius = 3;
        public static int SympliTextView_outerShadowColor = 4;
        public static int SympliTextView_outerShadowDx = 5;
        public static int SympliTextView_outerShadowDy = 6;
        public static int SympliTextView_outerShadowRadius = 7;
    }
    public static final class xml {
        private xml() {}

        public static int global_tracker = 0x7f0f0000;
    }
}
