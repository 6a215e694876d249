package chat.myassistant;

public final class R {
    private R() {
    }

    public static final class array {
        public static final int gpt_versions = 2130903040;
        public static final int theme_entries = 2130903041;
        public static final int theme_values = 2130903042;

        private array() {
        }
    }

    public static final class color {
        public static final int black = 2131099681;
        public static final int colorOnBackground = 2131099700;
        public static final int colorOnSurface = 2131099701;
        public static final int colorPrimary = 2131099702;
        public static final int colorPrimaryVariant = 2131099703;
        public static final int gray = 2131099761;
        public static final int ic_launcher_background = 2131099764;
        public static final int text_input_layout_stroke_color = 2131100411;
        public static final int white = 2131100414;

        private color() {
        }
    }

    public static final class dimen {
        public static final int fab_margin = 2131165330;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int add = 2131230839;
        public static final int ai = 2131230842;
        public static final int card_bg = 2131230855;
        public static final int chat = 2131230856;
        public static final int close = 2131230857;
        public static final int crown = 2131230877;
        public static final int document = 2131230883;
        public static final int down = 2131230884;
        public static final int feedback = 2131230885;
        public static final int gpt_version = 2131230888;
        public static final int history = 2131230889;
        public static final int link = 2131230909;
        public static final int profile = 2131230982;
        public static final int role = 2131230983;
        public static final int send = 2131230984;
        public static final int settings = 2131230985;
        public static final int share = 2131230986;
        public static final int share_app = 2131230987;
        public static final int speak = 2131230988;
        public static final int theme = 2131230990;
        public static final int top_border = 2131230993;
        public static final int upload_pdf = 2131230994;
        public static final int upload_word = 2131230995;
        public static final int usage = 2131230996;
        public static final int user = 2131230997;

        private drawable() {
        }
    }

    public static final class id {
        public static final int adv_ll = 2131296326;
        public static final int again_cb = 2131296327;
        public static final int ai_iv = 2131296328;
        public static final int ai_tv = 2131296329;
        public static final int answer_iv = 2131296337;
        public static final int answer_sv = 2131296338;
        public static final int answer_tv = 2131296339;
        public static final int audio_record_view = 2131296343;
        public static final int basic_tv = 2131296351;
        public static final int bottom_grp = 2131296357;
        public static final int busy_lpi = 2131296364;
        public static final int category_tv = 2131296367;
        public static final int character_desc_tv = 2131296375;
        public static final int character_grp = 2131296376;
        public static final int character_tv = 2131296377;
        public static final int characters_rv = 2131296378;
        public static final int chat_history_lv = 2131296379;
        public static final int content_rv = 2131296394;
        public static final int copy_answer = 2131296397;
        public static final int copy_both = 2131296398;
        public static final int copy_prompt = 2131296399;
        public static final int copy_question = 2131296400;
        public static final int daily_chat_limit_tv = 2131296408;
        public static final int datetime_iv = 2131296411;
        public static final int datetime_tv = 2131296412;
        public static final int delete_conversation = 2131296417;
        public static final int delete_document = 2131296418;
        public static final int delete_image = 2131296419;
        public static final int desc_tv = 2131296421;
        public static final int dialog_summary = 2131296428;
        public static final int engine_tv = 2131296451;
        public static final int full_fl = 2131296472;
        public static final int guideline = 2131296481;
        public static final int image_history_lv = 2131296495;
        public static final int image_rb = 2131296496;
        public static final int image_tv = 2131296497;
        public static final int invite_btn = 2131296501;
        public static final int invite_tv = 2131296502;
        public static final int loading_pb = 2131296519;
        public static final int login_btn = 2131296521;
        public static final int login_tv = 2131296522;
        public static final int menu_history = 2131296551;
        public static final int menu_settings = 2131296552;
        public static final int menu_share = 2131296553;
        public static final int mode_rg = 2131296557;
        public static final int more_btn = 2131296565;
        public static final int my_appbar_layout = 2131296591;
        public static final int my_toolbar = 2131296592;
        public static final int name_tv = 2131296593;
        public static final int open_document = 2131296610;
        public static final int pdf_rb = 2131296622;
        public static final int premium_btn = 2131296632;
        public static final int premium_tv = 2131296634;
        public static final int private_rb = 2131296637;
        public static final int process_cpi = 2131296638;
        public static final int prompt_tv = 2131296641;
        public static final int prompts_lv = 2131296642;
        public static final int prompts_rv = 2131296643;
        public static final int public_rb = 2131296644;
        public static final int query_til = 2131296645;
        public static final int question_et = 2131296646;
        public static final int question_iv = 2131296647;
        public static final int question_tv = 2131296648;
        public static final int rating_grp = 2131296650;
        public static final int rating_rb = 2131296651;
        public static final int rating_tv = 2131296652;
        public static final int result_iv = 2131296656;
        public static final int send_btn = 2131296704;
        public static final int share_image = 2131296705;
        public static final int share_url_tv = 2131296706;
        public static final int speak_btn = 2131296719;
        public static final int speak_grp = 2131296720;
        public static final int speak_off_ib = 2131296721;
        public static final int speak_tv = 2131296722;
        public static final int tab_layout = 2131296746;
        public static final int title_tv = 2131296780;
        public static final int upload_lpi = 2131296798;
        public static final int upload_pdf_tv = 2131296799;
        public static final int upload_web_tv = 2131296800;
        public static final int upload_word_tv = 2131296801;
        public static final int url_et = 2131296802;
        public static final int usage_refresh_btn = 2131296803;
        public static final int user_iv = 2131296805;
        public static final int viewpager = 2131296811;
        public static final int vs = 2131296814;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131492892;
        public static final int dialog_share = 2131492912;
        public static final int dialog_share_url = 2131492913;
        public static final int dialog_web_url = 2131492914;
        public static final int dialog_with_show_again = 2131492915;
        public static final int fragment_ai = 2131492918;
        public static final int fragment_ai_characters = 2131492919;
        public static final int fragment_detail_chat = 2131492920;
        public static final int fragment_history_chat = 2131492921;
        public static final int fragment_history_image = 2131492922;
        public static final int fragment_prompt_list = 2131492923;
        public static final int fragment_usage = 2131492924;
        public static final int include_chat = 2131492926;
        public static final int inlcude_image = 2131492927;
        public static final int item_ai_character = 2131492928;
        public static final int item_chat_conversation = 2131492930;
        public static final int item_chat_document = 2131492931;
        public static final int item_history_conversion = 2131492932;
        public static final int item_history_image = 2131492933;
        public static final int item_prompt = 2131492934;
        public static final int item_prompt_category = 2131492935;
        public static final int item_spinner_engine = 2131492936;

        private layout() {
        }
    }

    public static final class menu {
        public static final int activity_main = 2131623936;
        public static final int context_menu_chat = 2131623937;
        public static final int context_menu_detail = 2131623938;
        public static final int context_menu_document = 2131623939;
        public static final int context_menu_image = 2131623940;
        public static final int context_menu_image_history = 2131623941;

        private menu() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131689472;
        public static final int ic_launcher_foreground = 2131689473;
        public static final int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int ai_characters = 2131820544;
        public static final int chat_prompts = 2131820545;
        public static final int image_prompts = 2131820547;

        private raw() {
        }
    }

    public static final class string {
        public static final int admob_app_id = 2131886107;
        public static final int ads_banner_id = 2131886108;
        public static final int ads_interstitial_id = 2131886109;
        public static final int ads_reward_id = 2131886110;
        public static final int app_name = 2131886112;
        public static final int com_google_firebase_crashlytics_mapping_file_id = 2131886136;
        public static final int default_web_client_id = 2131886157;
        public static final int delete_conversation = 2131886158;
        public static final int delete_conversation_summary = 2131886159;
        public static final int delete_document = 2131886160;
        public static final int delete_document_summary = 2131886161;
        public static final int delete_group = 2131886162;
        public static final int delete_group_summary = 2131886163;
        public static final int delete_image = 2131886164;
        public static final int delete_image_summary = 2131886165;
        public static final int enter_url = 2131886166;
        public static final int feedback_email = 2131886176;
        public static final int file_link = 2131886177;
        public static final int file_pdf = 2131886178;
        public static final int file_word = 2131886179;
        public static final int gcm_defaultSenderId = 2131886180;
        public static final int google_api_key = 2131886181;
        public static final int google_app_id = 2131886182;
        public static final int google_crash_reporting_api_key = 2131886183;
        public static final int google_storage_bucket = 2131886184;
        public static final int gp_public_key = 2131886185;
        public static final int gpt_slow = 2131886186;
        public static final int gpt_slow_summary = 2131886187;
        public static final int hint_url = 2131886189;
        public static final int logout = 2131886192;
        public static final int logout_summary = 2131886193;
        public static final int menu_copy_answer = 2131886231;
        public static final int menu_copy_both = 2131886232;
        public static final int menu_copy_promp = 2131886233;
        public static final int menu_copy_question = 2131886234;
        public static final int menu_delete_conversation = 2131886235;
        public static final int menu_delete_document = 2131886236;
        public static final int menu_delete_image = 2131886237;
        public static final int menu_open_document = 2131886238;
        public static final int menu_share_image = 2131886239;
        public static final int not_show_again = 2131886306;
        public static final int permission_audio_request = 2131886322;
        public static final int permission_request_audio = 2131886323;
        public static final int project_id = 2131886325;
        public static final int question_about_document = 2131886326;
        public static final int server_client_id = 2131886338;
        public static final int tab_chat = 2131886351;
        public static final int tab_image = 2131886352;
        public static final int toast_content_copied = 2131886353;
        public static final int toast_exceed_max_file_size = 2131886354;
        public static final int toast_failed_upload = 2131886355;
        public static final int toast_invalid_url = 2131886356;
        public static final int toast_max_usage = 2131886357;
        public static final int toast_no_text = 2131886358;
        public static final int upload_document = 2131886359;
        public static final int upload_document_summary = 2131886360;
        public static final int usage_basic = 2131886361;
        public static final int usage_daily_chat_limit = 2131886362;
        public static final int usage_format = 2131886363;
        public static final int usage_invite = 2131886364;
        public static final int usage_login = 2131886365;
        public static final int usage_premium = 2131886366;
        public static final int use_gpt4 = 2131886367;
        public static final int user_login = 2131886368;
        public static final int user_login_summary = 2131886369;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_Coconutica = 2131952186;

        private style() {
        }
    }

    public static final class xml {
        public static final int preferences = 2132082689;
        public static final int provider_paths = 2132082690;

        private xml() {
        }
    }
}
