package com.lorraren.app;

public final class R {

    private R() {
    }

    public static final class anim {
        public static int phase_in = 0x7f01002c;
        public static int phase_out = 0x7f01002d;
        public static int pop_in = 0x7f01002e;
        public static int pop_out = 0x7f01002f;
        public static int push_in = 0x7f010030;
        public static int push_out = 0x7f010031;

        private anim() {
        }
    }

    public static final class attr {
        public static int es_action = 0x7f0301ba;
        public static int es_icon = 0x7f0301bb;
        public static int es_message = 0x7f0301bc;
        public static int es_title = 0x7f0301bd;
        public static int gib_fill = 0x7f030215;
        public static int gib_icon = 0x7f030216;
        public static int gib_iconTint = 0x7f030217;
        public static int gib_size = 0x7f030218;
        public static int sh_action = 0x7f0303cc;
        public static int sh_subtitle = 0x7f0303cd;
        public static int sh_title = 0x7f0303ce;
        public static int sk_radius = 0x7f0303f0;
        public static int tf_hint = 0x7f03048f;
        public static int tf_icon = 0x7f030490;
        public static int tf_kind = 0x7f030491;
        public static int tf_label = 0x7f030492;
        public static int tf_last = 0x7f030493;
        public static int tf_secure = 0x7f030494;

        private attr() {
        }
    }

    public static final class color {
        public static int background = 0x7f05001d;
        public static int brand = 0x7f050022;
        public static int brand_light = 0x7f050023;
        public static int brand_pressed = 0x7f050024;
        public static int brand_soft = 0x7f050025;
        public static int brand_soft_strong = 0x7f050026;
        public static int button_primary_bg = 0x7f05002f;
        public static int canvas = 0x7f050032;
        public static int card = 0x7f050033;
        public static int danger = 0x7f050043;
        public static int fill = 0x7f050070;
        public static int glass = 0x7f050073;
        public static int glass_stroke = 0x7f050074;
        public static int gold = 0x7f050075;
        public static int gold_deep = 0x7f050076;
        public static int gold_soft = 0x7f050077;
        public static int gradient_end = 0x7f050078;
        public static int gradient_start = 0x7f050079;
        public static int hairline = 0x7f05007a;
        public static int info = 0x7f05007d;
        public static int label = 0x7f05007e;
        public static int on_brand = 0x7f05030f;
        public static int on_gold = 0x7f050310;
        public static int scrim = 0x7f05031b;
        public static int secondary_label = 0x7f05031c;
        public static int separator = 0x7f050321;
        public static int shadow = 0x7f050322;
        public static int success = 0x7f050323;
        public static int surface = 0x7f050324;
        public static int surface_raised = 0x7f050325;
        public static int switch_thumb = 0x7f050326;
        public static int switch_track = 0x7f05032d;
        public static int system_background = 0x7f05032e;
        public static int tertiary_label = 0x7f05032f;
        public static int warning = 0x7f050332;

        private color() {
        }
    }

    public static final class dimen {
        public static int card_radius = 0x7f060052;
        public static int control_height = 0x7f06005e;
        public static int control_radius = 0x7f06005f;
        public static int screen_padding = 0x7f06031e;
        public static int spacing = 0x7f06031f;
        public static int tab_bar_height = 0x7f060327;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bg_card = 0x7f070079;
        public static int bg_panel = 0x7f07007a;
        public static int cursor = 0x7f07009b;
        public static int ic_account = 0x7f0700a3;
        public static int ic_account_outline = 0x7f0700a4;
        public static int ic_arrow_right = 0x7f0700a6;
        public static int ic_arrow_up = 0x7f0700a7;
        public static int ic_article = 0x7f0700a8;
        public static int ic_attach = 0x7f0700a9;
        public static int ic_baby = 0x7f0700aa;
        public static int ic_back = 0x7f0700ab;
        public static int ic_badge = 0x7f0700ac;
        public static int ic_bag = 0x7f0700ad;
        public static int ic_bag_outline = 0x7f0700ae;
        public static int ic_barcode = 0x7f0700af;
        public static int ic_bell = 0x7f0700b0;
        public static int ic_bell_fill = 0x7f0700b1;
        public static int ic_bell_off = 0x7f0700b2;
        public static int ic_box = 0x7f0700b3;
        public static int ic_box_outline = 0x7f0700b4;
        public static int ic_building = 0x7f0700b5;
        public static int ic_building_fill = 0x7f0700b6;
        public static int ic_building_outline = 0x7f0700b7;
        public static int ic_calendar = 0x7f0700b8;
        public static int ic_camera = 0x7f0700bf;
        public static int ic_campaign = 0x7f0700c0;
        public static int ic_cancel = 0x7f0700c1;
        public static int ic_cart = 0x7f0700c2;
        public static int ic_cash = 0x7f0700c3;
        public static int ic_category = 0x7f0700c4;
        public static int ic_chat = 0x7f0700c5;
        public static int ic_check = 0x7f0700c6;
        public static int ic_check_circle = 0x7f0700c7;
        public static int ic_check_circle_outline = 0x7f0700c8;
        public static int ic_chevron_down = 0x7f0700c9;
        public static int ic_chevron_right = 0x7f0700ca;
        public static int ic_circle = 0x7f0700cb;
        public static int ic_clean = 0x7f0700cc;
        public static int ic_clipboard = 0x7f0700ce;
        public static int ic_clipboard_outline = 0x7f0700cf;
        public static int ic_clock = 0x7f0700d0;
        public static int ic_clock_fill = 0x7f0700d2;
        public static int ic_close = 0x7f0700d3;
        public static int ic_coffee = 0x7f0700d4;
        public static int ic_cookie = 0x7f0700d5;
        public static int ic_doc = 0x7f0700d6;
        public static int ic_doc_search = 0x7f0700d7;
        public static int ic_done_all = 0x7f0700d8;
        public static int ic_drafts = 0x7f0700d9;
        public static int ic_drink = 0x7f0700da;
        public static int ic_edit = 0x7f0700db;
        public static int ic_edit_square = 0x7f0700dc;
        public static int ic_eye = 0x7f0700dd;
        public static int ic_eye_off = 0x7f0700de;
        public static int ic_face = 0x7f0700df;
        public static int ic_flag = 0x7f0700e0;
        public static int ic_flame = 0x7f0700e1;
        public static int ic_flash = 0x7f0700e2;
        public static int ic_forum = 0x7f0700e3;
        public static int ic_globe = 0x7f0700e4;
        public static int ic_grid = 0x7f0700e5;
        public static int ic_grid_outline = 0x7f0700e6;
        public static int ic_grocery = 0x7f0700e7;
        public static int ic_help = 0x7f0700e8;
        public static int ic_history = 0x7f0700e9;
        public static int ic_home = 0x7f0700ea;
        public static int ic_home_outline = 0x7f0700eb;
        public static int ic_hourglass = 0x7f0700ec;
        public static int ic_image = 0x7f0700ed;
        public static int ic_inbox = 0x7f0700ee;
        public static int ic_info = 0x7f0700ef;
        public static int ic_inventory = 0x7f0700f0;
        public static int ic_key = 0x7f0700f1;
        public static int ic_location = 0x7f0700f3;
        public static int ic_location_search = 0x7f0700f4;
        public static int ic_lock = 0x7f0700f5;
        public static int ic_lock_fill = 0x7f0700f6;
        public static int ic_logout = 0x7f0700f7;
        public static int ic_mail = 0x7f0700fb;
        public static int ic_mail_unread = 0x7f0700fc;
        public static int ic_map = 0x7f0700fd;
        public static int ic_map_fill = 0x7f0700fe;
        public static int ic_map_pin_off = 0x7f0700ff;
        public static int ic_minus = 0x7f070104;
        public static int ic_more = 0x7f070105;
        public static int ic_my_location = 0x7f07010a;
        public static int ic_near_me = 0x7f07010b;
        public static int ic_notification = 0x7f07010c;
        public static int ic_oil = 0x7f07010d;
        public static int ic_person = 0x7f07010e;
        public static int ic_person_add = 0x7f07010f;
        public static int ic_person_fill = 0x7f070110;
        public static int ic_phone = 0x7f070111;
        public static int ic_photo_library = 0x7f070112;
        public static int ic_pin = 0x7f070113;
        public static int ic_play = 0x7f070114;
        public static int ic_plus = 0x7f070115;
        public static int ic_privacy = 0x7f070116;
        public static int ic_qr = 0x7f070117;
        public static int ic_receipt = 0x7f070118;
        public static int ic_rice = 0x7f070119;
        public static int ic_route = 0x7f07011a;
        public static int ic_route_fill = 0x7f07011b;
        public static int ic_search = 0x7f07011c;
        public static int ic_sell_outline = 0x7f07011e;
        public static int ic_send = 0x7f07011f;
        public static int ic_settings = 0x7f070120;
        public static int ic_share = 0x7f070121;
        public static int ic_shield_lock = 0x7f070122;
        public static int ic_sms = 0x7f070123;
        public static int ic_soap = 0x7f070124;
        public static int ic_spa = 0x7f070125;
        public static int ic_sparkles = 0x7f070126;
        public static int ic_star = 0x7f070127;
        public static int ic_star_outline = 0x7f070128;
        public static int ic_steering = 0x7f070129;
        public static int ic_store = 0x7f07012a;
        public static int ic_sun = 0x7f07012b;
        public static int ic_sunrise = 0x7f07012c;
        public static int ic_tag = 0x7f07012d;
        public static int ic_trash = 0x7f07012e;
        public static int ic_truck = 0x7f07012f;
        public static int ic_truck_outline = 0x7f070130;
        public static int ic_undo = 0x7f070131;
        public static int ic_verified = 0x7f070132;
        public static int ic_verified_user = 0x7f070133;
        public static int ic_warning = 0x7f070134;
        public static int ic_water = 0x7f070135;
        public static int ic_wifi_off = 0x7f070136;
        public static int ic_wine = 0x7f070137;
        public static int live_dot = 0x7f07013a;
        public static int logo_mark = 0x7f07013b;
        public static int logo_wordmark = 0x7f07013c;
        public static int pin_shadow = 0x7f070190;
        public static int splash_icon = 0x7f070195;

        private drawable() {
        }
    }

    public static final class font {
        public static int geist = 0x7f080000;
        public static int geist_bold = 0x7f080001;
        public static int geist_medium = 0x7f080002;
        public static int geist_regular = 0x7f080003;
        public static int geist_semibold = 0x7f080004;

        private font() {
        }
    }

    public static final class id {
        public static int addr_icon = 0x7f090048;
        public static int area = 0x7f090055;
        public static int art = 0x7f090056;
        public static int attach = 0x7f090059;
        public static int bottom = 0x7f090066;
        public static int box = 0x7f09006b;
        public static int card = 0x7f090075;
        public static int close = 0x7f090087;
        public static int closed = 0x7f090088;
        public static int composer = 0x7f09008c;
        public static int composer_wrap = 0x7f09008d;
        public static int confirm = 0x7f09008f;
        public static int content = 0x7f090093;
        public static int date = 0x7f0900a0;
        public static int dots = 0x7f0900b5;
        public static int email = 0x7f0900c7;
        public static int empty = 0x7f0900c9;
        public static int explore = 0x7f0900d2;
        public static int field = 0x7f0900d4;
        public static int filters = 0x7f0900d9;
        public static int footer = 0x7f0900e2;
        public static int forgot = 0x7f0900e4;
        public static int glow = 0x7f0900ea;
        public static int header = 0x7f0900f1;
        public static int icon = 0x7f0900fa;
        public static int input = 0x7f090105;
        public static int label = 0x7f09010d;
        public static int large_title = 0x7f09010f;
        public static int list = 0x7f090118;
        public static int locate = 0x7f09011b;
        public static int logo = 0x7f09011c;
        public static int map = 0x7f09011e;
        public static int message = 0x7f090138;
        public static int messages = 0x7f090139;
        public static int mode = 0x7f09013c;
        public static int name = 0x7f09015c;
        public static int next = 0x7f090167;
        public static int number = 0x7f090170;
        public static int otp = 0x7f090182;
        public static int pager = 0x7f090187;
        public static int password = 0x7f09018d;
        public static int phone = 0x7f090193;
        public static int pin = 0x7f090194;
        public static int pin_icon = 0x7f090195;
        public static int pin_shadow = 0x7f090196;
        public static int presence = 0x7f09019a;
        public static int progress = 0x7f09019c;
        public static int query = 0x7f09019f;
        public static int refresh = 0x7f0901a3;
        public static int reopen = 0x7f0901a4;
        public static int resend = 0x7f0901a6;
        public static int root = 0x7f0901ac;
        public static int root_container = 0x7f0901ad;
        public static int scroll = 0x7f0901b5;
        public static int search = 0x7f0901ba;
        public static int send = 0x7f0901c8;
        public static int skip = 0x7f0901d0;
        public static int stack_container = 0x7f0901e5;
        public static int status = 0x7f0901ed;
        public static int steps = 0x7f0901ee;
        public static int street = 0x7f0901f0;
        public static int subject = 0x7f0901f2;
        public static int submit = 0x7f0901f4;
        public static int subtitle = 0x7f0901f6;
        public static int tab_account = 0x7f0901f9;
        public static int tab_alerts = 0x7f0901fa;
        public static int tab_bar = 0x7f0901fb;
        public static int tab_missions = 0x7f0901fc;
        public static int tab_queue = 0x7f0901fd;
        public static int tag_button_text = 0x7f090202;
        public static int text = 0x7f09020e;
        public static int title = 0x7f09021f;
        public static int title_box = 0x7f090221;
        public static int top = 0x7f090224;
        public static int top_bar = 0x7f090226;
        public static int total = 0x7f090227;
        public static int verify = 0x7f090239;

        private id() {
        }
    }

    public static final class layout {
        public static int fragment_chat = 0x7f0c002d;
        public static int fragment_forgot = 0x7f0c002e;
        public static int fragment_list = 0x7f0c002f;
        public static int fragment_login = 0x7f0c0030;
        public static int fragment_main = 0x7f0c0031;
        public static int fragment_map_picker = 0x7f0c0032;
        public static int fragment_onboarding = 0x7f0c0033;
        public static int fragment_otp = 0x7f0c0034;
        public static int fragment_page = 0x7f0c0035;
        public static int fragment_pending = 0x7f0c0036;
        public static int fragment_splash = 0x7f0c0037;
        public static int item_onboarding_page = 0x7f0c003a;
        public static int item_order = 0x7f0c003b;
        public static int view_kyc_banner = 0x7f0c007a;
        public static int view_phone_field = 0x7f0c007b;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f11001e;
        public static int gcm_defaultSenderId = 0x7f110065;
        public static int google_api_key = 0x7f110066;
        public static int google_app_id = 0x7f110067;
        public static int google_crash_reporting_api_key = 0x7f110068;
        public static int google_storage_bucket = 0x7f110069;
        public static int login_subtitle = 0x7f11006e;
        public static int project_id = 0x7f1100df;

        private string() {
        }
    }

    public static final class style {
        public static int Button_Primary = 0x7f120126;
        public static int Button_Primary_Capsule = 0x7f120127;
        public static int Button_Secondary = 0x7f120128;
        public static int Button_Surface = 0x7f120129;
        public static int Button_Text = 0x7f12012a;
        public static int Card = 0x7f12012b;
        public static int Dialog_Body = 0x7f12012f;
        public static int Dialog_Title = 0x7f120130;
        public static int Shape_Lorraren_Dialog = 0x7f120164;
        public static int Shape_Lorraren_Sheet = 0x7f120165;
        public static int Text = 0x7f1201a4;
        public static int Text_Body = 0x7f1201a5;
        public static int Text_BodyMedium = 0x7f1201a6;
        public static int Text_Callout = 0x7f1201a7;
        public static int Text_Caption = 0x7f1201a8;
        public static int Text_Caption2 = 0x7f1201a9;
        public static int Text_CaptionRegular = 0x7f1201aa;
        public static int Text_CaptionSemibold = 0x7f1201ab;
        public static int Text_Footnote = 0x7f1201ac;
        public static int Text_FootnoteMedium = 0x7f1201ad;
        public static int Text_Headline = 0x7f1201ae;
        public static int Text_LargeTitle = 0x7f1201af;
        public static int Text_Subheadline = 0x7f1201b0;
        public static int Text_SubheadlineMedium = 0x7f1201b1;
        public static int Text_SubheadlineSemibold = 0x7f1201b2;
        public static int Text_Title = 0x7f1201b3;
        public static int Text_Title2 = 0x7f1201b4;
        public static int Text_Title3 = 0x7f1201b5;
        public static int ThemeOverlay_Lorraren_BottomSheet = 0x7f12030e;
        public static int ThemeOverlay_Lorraren_Dialog = 0x7f12030f;
        public static int Theme_Lorraren = 0x7f12029a;
        public static int Theme_Lorraren_Splash = 0x7f12029b;
        public static int Widget_Lorraren_BottomSheet = 0x7f120490;
        public static int Widget_Lorraren_Switch = 0x7f120491;

        private style() {
        }
    }

    public static final class styleable {
        public static int EmptyStateView_es_action = 0;
        public static int EmptyStateView_es_icon = 1;
        public static int EmptyStateView_es_message = 2;
        public static int EmptyStateView_es_title = 3;
        public static int GlassIconButton_gib_fill = 0;
        public static int GlassIconButton_gib_icon = 1;
        public static int GlassIconButton_gib_iconTint = 2;
        public static int GlassIconButton_gib_size = 3;
        public static int SectionHeaderView_sh_action = 0;
        public static int SectionHeaderView_sh_subtitle = 1;
        public static int SectionHeaderView_sh_title = 2;
        public static int SkeletonView_sk_radius = 0;
        public static int TextFieldView_tf_hint = 0;
        public static int TextFieldView_tf_icon = 1;
        public static int TextFieldView_tf_kind = 2;
        public static int TextFieldView_tf_label = 3;
        public static int TextFieldView_tf_last = 4;
        public static int TextFieldView_tf_secure = 5;
        public static int[] EmptyStateView = {
            0x7f0301ba, 0x7f0301bb, 0x7f0301bc, 0x7f0301bd
        };
        public static int[] GlassIconButton = {
            0x7f030215, 0x7f030216, 0x7f030217, 0x7f030218
        };
        public static int[] SectionHeaderView = {
            0x7f0303cc, 0x7f0303cd, 0x7f0303ce
        };
        public static int[] SkeletonView = {
            0x7f0303f0
        };
        public static int[] TextFieldView = {
            0x7f03048f, 0x7f030490, 0x7f030491, 0x7f030492, 0x7f030493, 0x7f030494
        };

        private styleable() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f140000;

        private xml() {
        }
    }
}
