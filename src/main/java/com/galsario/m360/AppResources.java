/*
 * Holds the int identifiers of the app's resources, grouped by kind into static nested classes:
 * strings, colors, drawables, view ids, layouts, styles, dimensions and a few smaller groups. No
 * logic runs here. Callers read a constant such as AppResources.String.app_name and pass the
 * number on wherever a resource identifier is expected. Every int field is static final and set
 * from a literal, so the Java compiler copies its value into each class that uses it; a changed
 * value reaches callers only once they are recompiled too. The one field that is not a
 * compile-time constant is the int array in StyleableResources, which is created when that nested
 * class initializes.
 */
package com.galsario.m360;

/**
 * The outer class is final and only groups the nested classes. Because they are static, each group
 * is reached as AppResources.Name without any instance.
 */
public final class AppResources {
	 /**
	  * Declares a single XML resource id, main. No other group here uses that simple name, so it
	  * cannot be confused with a same-named constant elsewhere.
	  */
	 public static final class Xml {
	  
		public static final int main = 2131492864;
	 }
	 
	 /**
	  * Holds three _list and _value pairs, one each for audio source, video quality and video
	  * resolution. In each pair the _value id is one above the _list id: for audio source,
	  * 2131296256 and 2131296257. A new pair should share one prefix so both halves are found
	  * together.
	  */
	 public static final class Array {
		    public static final int preference_audio_source_list = 2131296256;
		    public static final int preference_audio_source_value = 2131296257;
		    public static final int preference_video_quality_list = 2131296258;
		    public static final int preference_video_quality_value = 2131296259;
		    public static final int preference_video_resolution_list = 2131296260;
		    public static final int preference_video_resolution_value = 2131296261;
		}
	 
	 /**
	  * Holds a single animation id. It is the only constant in its group, so nothing else here can
	  * collide with its value.
	  */
	 public static final class Anim {
		    public static final int splash_scale = 2130968576;
		}
	  
	  /**
	   * This attribute id is repeated as a literal, not by reference, as the only element of
	   * StyleableResources.StAppTheme. The two numbers must stay equal, or a lookup through that
	   * array at index StAppTheme_StTitleBackground reaches a different attribute.
	   */
	  public static final class Attr {
		    public static final int StTitleBackground = 2130771968;
		}
	  
	  /**
	   * The four header ids run without gaps from 2131034112 to 2131034115, in alphabetical order
	   * of their names.
	   */
	  public static final class PreferenceHeader {
		    public static final int preference_about = 2131034112;
		    public static final int preference_general = 2131034113;
		    public static final int preference_header = 2131034114;
		    public static final int preference_help = 2131034115;
		}
	  
	  /**
	   * The declaration order does not follow the values. green_darker (2131361804) is listed
	   * before green (2131361803), and blue sits far from its neighbours. Sorted by name, the
	   * values run from 2131361792 to 2131361828 with no gaps, so a new color needs a number
	   * outside that range. Look constants up by name, never by position.
	   */
	  public static final class Color {
		  	/**
		  	 * Drawable also has a field named actionbar_background, with the value 2130837504. The
		  	 * qualifying class decides which resource a caller gets, so write it out at every use.
		  	 */
		  	public static final int actionbar_background = 2131361792;
		    public static final int actionbar_title_color = 2131361793;
		    public static final int black = 2131361794;
		    public static final int btn_disabled = 2131361796;
		    public static final int btn_focused = 2131361797;
		    public static final int btn_focused_border = 2131361798;
		    public static final int btn_pressed = 2131361799;
		    public static final int encode_view = 2131361801;
		    public static final int gray = 2131361802;
		    public static final int green_darker = 2131361804;
		    public static final int green = 2131361803;
		    public static final int lighter_gray = 2131361805;
		    public static final int list_activated = 2131361806;
		    public static final int list_disabled = 2131361807;
		    public static final int list_focused = 2131361808;
		    public static final int list_pressed = 2131361811;
		    public static final int list_highlight = 2131361809;
		    public static final int list_highlight_dark = 2131361810;
		    public static final int page_background = 2131361812;
		    public static final int preference_background = 2131361814;
		    public static final int preference_content = 2131361815;
		    public static final int blue = 2131361795;
		    public static final int red_darker = 2131361817;
		    public static final int red = 2131361816;
		    public static final int screen_dark_transparent = 2131361822;
		    public static final int transparent = 2131361824;
		    public static final int white = 2131361827;
		    public static final int yellow_darker = 2131361828;
		    public static final int possible_result_points = 2131361813;
		    public static final int viewfinder_laser = 2131361825;
		    public static final int viewfinder_mask = 2131361826;
		    public static final int result_minor_text = 2131361818;
		    public static final int result_points = 2131361819;
		    public static final int result_text = 2131361820;
		    public static final int result_view = 2131361821;
		    public static final int status_text = 2131361823;
		    public static final int contents_text = 2131361800;
		}
	  /**
	   * The values are not in declaration order. splash_logo (2130837556) is listed first but is
	   * the highest, and actionbar_background (2130837504) is the lowest. Sorted by name, the ids
	   * fill 2130837504 to 2130837556 without gaps.
	   */
	  public static final class Drawable {

		  public static final int splash_logo = 2130837556;
		  public static final int btn_default = 2130837510;
		  public static final int btn_green_bg_selector = 2130837511;
		  public static final int btn_red_bg_selector = 2130837512;
		  public static final int btn_text_selector = 2130837513;
		  public static final int dlg_bg = 2130837514;
		  public static final int dlg_title_bg = 2130837515;
		  public static final int edit_bg_selector = 2130837516;
		  public static final int help_refresh = 2130837518;
		  public static final int ic_assistive = 2130837519;
		  public static final int ic_buy = 2130837520;
		  public static final int ic_dev_android = 2130837521;
		  public static final int ic_dev_appletv = 2130837522;
		  public static final int ic_dev_firetv = 2130837523;
		  public static final int ic_dev_pc = 2130837524;
		  public static final int ic_go = 2130837526;
		  public static final int ic_help = 2130837527;
		  public static final int ic_menu_close = 2130837528;
		  public static final int ic_menu_pause = 2130837529;
		  public static final int ic_menu_resume = 2130837530;
		  /**
		   * ic_notify_busy and its seven numbered variants hold the consecutive values 2130837531
		   * to 2130837538. So ic_notify_busy_N equals ic_notify_busy + N for N from 1 to 7;
		   * renumbering any of them breaks that relation.
		   */
		  public static final int ic_notify_busy = 2130837531;
		  public static final int ic_notify_busy_1 = 2130837532;
		  public static final int ic_notify_busy_2 = 2130837533;
		  public static final int ic_notify_busy_3 = 2130837534;
		  public static final int ic_notify_busy_4 = 2130837535;
		  public static final int ic_notify_busy_5 = 2130837536;
		  public static final int ic_notify_busy_6 = 2130837537;
		  public static final int ic_notify_busy_7 = 2130837538;
		  public static final int ic_qrcode = 2130837539;
		  public static final int ic_server_off = 2130837540;
		  public static final int ic_server_on = 2130837541;
		  public static final int ic_wifi = 2130837542;
		  public static final int item_background_selector = 2130837543;
		  public static final int list_background_selector = 2130837544;
		  public static final int list_selector = 2130837545;
		  public static final int oobe_button_bg_selector = 2130837548;
		  public static final int oobe_img = 2130837549;
		  public static final int oobe_indicator_selector = 2130837550;
		  public static final int oobe_webview_bg_selector = 2130837551;
		  /**
		   * The three perm_ entries are listed in reverse value order: perm_group_display
		   * 2130837554, perm_group_audio_settings 2130837553, perm_bg 2130837552. Their order in
		   * the source carries no meaning.
		   */
		  public static final int perm_group_display = 2130837554;
		  public static final int perm_group_audio_settings = 2130837553;
		  public static final int perm_bg = 2130837552;
		  public static final int qrcode_bg_selector = 2130837555;

		  public static final int actionbar_logo = 2130837507;
		  public static final int actionbar_ic_menu_refresh = 2130837505;
		  public static final int actionbar_ic_menu_setting = 2130837506;
		  public static final int actionbar_logo_s = 2130837508;
		  public static final int actionbar_background = 2130837504;
		  public static final int ic_dialog_alert_holo_light = 2130837525;
		  public static final int logo_m360_tx = 2130837546;
		  public static final int logo_m360_tx_off = 2130837547;
		  public static final int empty_content_bg = 2130837517;
		  public static final int assistant_bg = 2130837509;
		}
	  
	  /**
	   * Several simple names here also appear in String with different values, among them
	   * menu_refresh, oobe_1st_title and session_duration. For example Id.menu_refresh is
	   * 2131558458 while String.menu_refresh is 2131427402. Passing the wrong group's constant
	   * gives a valid-looking number that names an unrelated resource.
	   */
	  public static final class Id {
		  public static final int oobe_view_pager = 2131558401;
		  public static final int oobe_indicator_layout = 2131558402;

		  /**
		   * first_logo holds the lowest view id in this group (2131558400), below the two oobe_
		   * ids declared above it.
		   */
		  public static final int first_logo = 2131558400;

		  public static final int viewfinder_view = 2131558404;
		  public static final int preview_view = 2131558403;
		  public static final int viewfinder_progress = 2131558405;
		  public static final int status_view = 2131558406;
		  public static final int img_help = 2131558407;
		  public static final int edit_code = 2131558408;
		  public static final int img_go = 2131558409;
		  public static final int assist_qrcode_layout = 2131558410;
		  public static final int img_qrcode = 2131558411;
		  public static final int text_content = 2131558412;
		  public static final int text_error = 2131558413;
		  public static final int edit_password = 2131558414;
		  public static final int btn_cancel = 2131558415;
		  public static final int btn_ok = 2131558416;
		  /**
		   * The numbering runs against the suffixes. rating_btn1 is 2131558419, the highest of the
		   * three, and rating_btn3 is 2131558417, the lowest. Code must not assume the suffix
		   * order matches the numeric order.
		   */
		  public static final int rating_btn1 = 2131558419;
		  public static final int rating_btn2 = 2131558418;
		  public static final int rating_btn3 = 2131558417;
		  public static final int share_content = 2131558420;
		  public static final int share_btn_cancel = 2131558421;
		  public static final int share_btn_ok = 2131558422;
		  public static final int help_assist_link = 2131558423;
		  public static final int help_firetv = 2131558424;
		  /**
		   * help_android (2131558426) is one above help_pc (2131558425) even though it is declared
		   * first. The same caution about order applies.
		   */
		  public static final int help_android = 2131558426;
		  public static final int help_pc = 2131558425;
		  public static final int empty_link = 2131558427;

		  public static final int main_sticky_layout = 2131558428;
		  public static final int main_recent_layout = 2131558429;
		  public static final int main_recent_title = 2131558430;
		  public static final int main_recent_grid = 2131558431;
		  public static final int main_recent_separator = 2131558432;
		  public static final int main_display_list = 2131558433;
		  public static final int main_empty_view = 2131558434;
		  public static final int main_assistant = 2131558435;
		  public static final int main_address = 2131558436;
		  public static final int main_banner = 2131558437;
		  public static final int main_license = 2131558438;
		  public static final int item_icon = 2131558439;
		  public static final int item_icon_audio = 2131558441;
		  public static final int item_icon_video = 2131558440;
		  public static final int item_title = 2131558442;

		  public static final int session_device_name = 2131558443;
		  public static final int session_duration = 2131558444;
		  public static final int session_audio_howto = 2131558445;
		  public static final int session_btn_stop = 2131558446;
		  public static final int session_btn_minimize = 2131558447;

		  public static final int oobe_1st_title = 2131558448;
		  public static final int oobe_1st_content = 2131558449;

		  public static final int oobe_2nd_title = 2131558450;
		  public static final int oobe_webview = 2131558451;

		  public static final int oobe_checkbox = 2131558452;
		  /**
		   * oobe_button2 (2131558453) is numbered below oobe_button1 (2131558454). The digit in
		   * the name gives no ordering of the values.
		   */
		  public static final int oobe_button2 = 2131558453;
		  public static final int oobe_button1 = 2131558454;

		  public static final int webview = 2131558455;
		  public static final int terms_webview = 2131558456;

		  public static final int menu_refresh = 2131558458;
		  public static final int menu_setting = 2131558459;
		  public static final int menu_share = 2131558460;
		  public static final int menu_contact = 2131558461;
		  public static final int menu_exit = 2131558462;
		  /**
		   * menu_test is 2131558457, one below menu_refresh. So the six menu_ ids span 2131558457
		   * to 2131558462, even though menu_test is declared last.
		   */
		  public static final int menu_test = 2131558457;
	 }

	  /**
	   * Holds two raw resource ids, 2131099648 and 2131099649. They are consecutive and in name
	   * order.
	   */
	  public static final class Raw {
	    public static final int beep = 2131099648;
	    public static final int submix_cli = 2131099649;
	 }
	  
	  /**
	   * The style ids run from 2131230720 to 2131230734 in alphabetical order of their names. The
	   * exception is AppTheme, whose value sits between StActionButton_Overflow and
	   * StAlertDialogButtonStyle.
	   */
	  public static final class Style {
		    public static final int ActionBarTitleStyle = 2131230720;
		    public static final int AppBaseTheme = 2131230721;
		    public static final int StActionBar = 2131230722;
		    public static final int StActionBarTab = 2131230723;
		    public static final int StActionBarTabText = 2131230724;
		    public static final int StActionButton_Overflow = 2131230725;
		    public static final int AppTheme = 2131230726;
		    public static final int StAlertDialogButtonStyle = 2131230727;
		    public static final int StAlertDialogTheme = 2131230728;
		    public static final int StAlertDialogTitleStyle = 2131230729;
		    /**
		     * Style.StAppTheme is a single int, while StyleableResources.StAppTheme is an int
		     * array. The names match, but the types and meanings differ, so the compiler rejects
		     * passing one where the other is expected.
		     */
		    public static final int StAppTheme = 2131230730;
		    public static final int StAppTheme_Preferences = 2131230731;
		    public static final int StListViewStyle = 2131230732;
		    public static final int StPreferenceScreenStyle = 2131230733;
		    public static final int TransparentHoloLightDialog = 2131230734;
		} 
	 /**
	  * This is the largest group, and its declaration order follows topics rather than values.
	  * crash_toast_text (2131427345) is declared before crash_dialog_ok_toast (2131427342), for
	  * example. Look values up by name; the full set runs from 2131427328 to 2131427458.
	  */
	 public static final class String {
		    public static final int about_acknowledgements_title = 2131427328;
		    public static final int about_app_summary = 2131427329;
		    public static final int about_privacy_title = 2131427330;
		    public static final int about_terms_title = 2131427331;
		    public static final int about_version_summary = 2131427332;
		    public static final int about_version_title = 2131427333;
		    public static final int app_name = 2131427334;
		    public static final int button_ok = 2131427335;
		    public static final int contact_chooser_title = 2131427336;
		    /**
		     * The crash_dialog_ and crash_toast_ ids fill 2131427341 to 2131427345 between them,
		     * just above the cracked_warn_ block at 2131427337 to 2131427340.
		     */
		    public static final int crash_dialog_comment_prompt = 2131427341;
		    public static final int crash_toast_text = 2131427345;
		    public static final int crash_dialog_ok_toast = 2131427342;
		    public static final int crash_dialog_text = 2131427343;
		    public static final int crash_dialog_title = 2131427344;
		    public static final int dialog_assistant_error_parse_failed = 2131427351;
		    public static final int dialog_assistant_error_qrcode_invalid = 2131427352;
		    public static final int dialog_assistant_error_code_invalid = 2131427350;
		    public static final int dialog_assistant_error_backend_failed = 2131427348;
		    public static final int dialog_assistant_error_button_ok = 2131427349;
		    public static final int dialog_assistant_error_title = 2131427353;
		    public static final int dialog_assistant_content1 = 2131427346;
		    public static final int dialog_assistant_content2 = 2131427347;
		    public static final int dialog_assistant_title = 2131427354;
		    public static final int dialog_connect_failed_title = 2131427357;
		    public static final int dialog_connect_failed_content = 2131427356;
		    public static final int dialog_connect_failed_button_ok = 2131427355;
		    public static final int dialog_connect_invalid_content = 2131427358;
		    public static final int dialog_connection_lost_title = 2131427361;
		    public static final int dialog_connection_lost_content = 2131427360;
		    public static final int dialog_connection_lost_button_ok = 2131427359;
		    public static final int dialog_connection_reject_title = 2131427364;
		    public static final int dialog_connection_reject_content = 2131427363;
		    public static final int dialog_connection_reject_button_ok = 2131427362;
		    /**
		     * The dialog_password_ ids occupy 2131427365 to 2131427370. Within each dialog_ block,
		     * the values sort alphabetically by the suffix after the dialog name.
		     */
		    public static final int dialog_password_title = 2131427370;
		    public static final int dialog_password_content = 2131427367;
		    public static final int dialog_password_error_password_incorrect = 2131427369;
		    public static final int dialog_password_error_password_empty = 2131427368;
		    public static final int dialog_password_button_ok = 2131427366;
		    public static final int dialog_password_button_cancel = 2131427365;
		    public static final int expired_warn_title = 2131427373;
		    public static final int expired_warn_cancel = 2131427371;
		    public static final int expired_warn_content = 2131427372;
		    public static final int cracked_warn_title = 2131427340;
		    public static final int cracked_warn_cancel = 2131427337;
		    public static final int cracked_warn_ok = 2131427339;
		    public static final int cracked_warn_content = 2131427338;
		    public static final int help_title_assitant = 2131427383;
		    public static final int help_assistant_content1 = 2131427374;
		    public static final int help_assistant_content1_section1 = 2131427375;
		    public static final int help_assistant_content1_section2 = 2131427376;
		    public static final int help_assistant_content2 = 2131427377;
		    public static final int help_assistant_content3 = 2131427378;
		    public static final int help_title_working = 2131427386;
		    public static final int help_working_content1 = 2131427387;
		    public static final int help_working_content1_pc = 2131427391;
		    public static final int help_working_content1_android = 2131427388;
		    public static final int help_working_content1_apple_tv = 2131427389;
		    public static final int help_working_content1_fire_tv = 2131427390;
		    public static final int help_working_content2 = 2131427392;
		    public static final int help_working_content3 = 2131427393;
		    public static final int help_title_audio = 2131427384;
		    public static final int help_requirement_audio_desc1 = 2131427381;
		    public static final int help_requirement_audio_desc2 = 2131427382;
		    public static final int help_title_requirement = 2131427385;
		    public static final int help_requirement1 = 2131427379;
		    public static final int help_requirement_audio = 2131427380;
		    public static final int main_category_recent = 2131427395;
		    public static final int main_category_discover = 2131427394;
		    public static final int main_upgrade_hint = 2131427399;
		    public static final int main_empty_title = 2131427398;
		    public static final int main_empty_content1 = 2131427396;
		    public static final int main_empty_content2 = 2131427397;
		    /**
		     * These menu_ strings share names with the menu_ view ids in Id, but hold values from
		     * the string range (2131427400 to 2131427405). A menu item needs the Id constant to
		     * identify it and the String constant for its label.
		     */
		    public static final int menu_refresh = 2131427402;
		    public static final int menu_setting = 2131427403;
		    public static final int menu_share = 2131427404;
		    public static final int menu_contact = 2131427400;
		    public static final int menu_exit = 2131427401;
		    public static final int menu_test = 2131427405;
		    public static final int msg_camera_framework_bug = 2131427406;
		    public static final int msg_default_status = 2131427407;
		    public static final int msg_loading = 2131427408;
		    public static final int notify_idle = 2131427413;
		    public static final int notify_busy = 2131427409;
		    public static final int notify_button_pause = 2131427411;
		    public static final int notify_button_resume = 2131427412;
		    public static final int notify_button_close = 2131427410;

		    /**
		     * The oobe_ strings cover 2131427414 to 2131427424. oobe_1st_title and oobe_2nd_title
		     * also exist in Id with unrelated values.
		     */
		    public static final int oobe_1st_title = 2131427417;
		    public static final int oobe_1st_content = 2131427414;
		    public static final int oobe_1st_swipe = 2131427416;
		    public static final int oobe_1st_press = 2131427415;
		    public static final int oobe_2nd_title = 2131427420;
		    public static final int oobe_2nd_target = 2131427419;
		    public static final int oobe_2nd_link = 2131427418;
		    public static final int oobe_3rd_title = 2131427423;
		    public static final int oobe_3rd_button1 = 2131427421;
		    public static final int oobe_3rd_button2 = 2131427422;
		    public static final int oobe_3rd_tracking = 2131427424;
		    public static final int progress = 2131427425;
		    public static final int rating_title = 2131427429;
		    public static final int rating_button1 = 2131427426;
		    public static final int rating_button2 = 2131427427;
		    public static final int rating_button3 = 2131427428;
		    public static final int session_duration = 2131427432;
		    public static final int session_button_stop = 2131427431;
		    public static final int session_button_minimize = 2131427430;
		    public static final int session_hint = 2131427433;
		    public static final int session_how_to_audio = 2131427434;

		    /**
		     * The settings_ strings span 2131427435 to 2131427449. Each setting has a title and a
		     * _summary, and the _summary is always one above its title, as in 2131427439 and
		     * 2131427440 for settings_device_name.
		     */
		    public static final int settings_header_preference = 2131427445;
		    public static final int settings_header_about = 2131427443;
		    public static final int settings_header_help = 2131427444;
		    public static final int settings_device_name = 2131427439;
		    public static final int settings_device_name_summary = 2131427440;
		    public static final int settings_enable_sleep = 2131427441;
		    public static final int settings_enable_sleep_summary = 2131427442;
		    public static final int settings_video_resolution = 2131427448;
		    public static final int settings_video_resolution_summary = 2131427449;
		    public static final int settings_video_quality = 2131427446;
		    public static final int settings_video_quality_summary = 2131427447;
		    public static final int settings_audio_source = 2131427437;
		    public static final int settings_audio_source_summary = 2131427438;
		    public static final int settings_allowusertracking = 2131427435;
		    public static final int settings_allowusertracking_summary = 2131427436;
		    /**
		     * The share_ and upgrade_ strings close the range. share_button_no (2131427450) is the
		     * lowest, and upgrade_message (2131427458) is the highest value in this group.
		     */
		    public static final int share_this_subject = 2131427455;
		    public static final int share_this_content = 2131427454;
		    public static final int share_this_chooser_title = 2131427453;
		    public static final int share_message = 2131427452;
		    public static final int share_button_yes = 2131427451;
		    public static final int share_button_no = 2131427450;
		    public static final int upgrade_message = 2131427458;
		    public static final int upgrade_button_yes = 2131427457;
		    public static final int upgrade_button_no = 2131427456;
	 }
	  
	  /**
	   * A field whose name ends in _dp still holds a resource identifier, like every other
	   * constant here, not a measurement. The values run from 2131165184 to 2131165199 with no
	   * gaps.
	   */
	  public static final class Dimen {
		    public static final int action_button_min_width = 2131165184;
		    public static final int activity_horizontal_margin = 2131165198;
		    public static final int activity_vertical_margin = 2131165199;
		    public static final int oobe_welcome_title_size = 2131165190;
		    public static final int oobe_welcome_content_size = 2131165189;
		    public static final int oobe_button_min_width = 2131165185;
		    public static final int oobe_content_horizontal_margin = 2131165187;
		    public static final int oobe_button_padding = 2131165186;
		    public static final int oobe_title_padding = 2131165188;

		    public static final int smc_actionbar_title_text_size = 2131165191;
		    public static final int smc_page_title_font_dp = 2131165197;
		    public static final int smc_page_sub_title_font_dp = 2131165196;
		    public static final int smc_page_content_font_dp = 2131165194;
		    public static final int smc_page_button_font_dp = 2131165192;
		    public static final int smc_page_hyperlink_font_dp = 2131165195;
		    public static final int smc_page_checkbox_font_dp = 2131165193;
		}
	  /**
	   * The layout ids fill 2130903040 to 2130903062 without gaps, in alphabetical order of name.
	   * activity_first (2130903041) sorts, and is numbered, just before activity_main
	   * (2130903042).
	   */
	  public static final class Layout {
		  public static final int actionbar_refresh_progress = 2130903040;
		  public static final int activity_main = 2130903042;
		  public static final int activity_first = 2130903041;
		  public static final int activity_oobe = 2130903043;
		  public static final int capture = 2130903044;

		  public static final int fragment_audio_howto = 2130903045;
		  public static final int fragment_dialog_assistant = 2130903046;
		  public static final int fragment_dialog_password = 2130903047;
		  public static final int fragment_dialog_rating = 2130903048;
		  public static final int fragment_dialog_share = 2130903049;
		  public static final int fragment_help_assistant = 2130903050;
		  public static final int fragment_help_requirement = 2130903051;
		  public static final int fragment_help_working = 2130903052;
		  public static final int fragment_main_empty = 2130903053;
		  public static final int fragment_main_server = 2130903054;
		  public static final int fragment_main_server_grid_item = 2130903055;
		  public static final int fragment_main_server_list_item = 2130903056;
		  public static final int fragment_main_session = 2130903057;
		  public static final int fragment_oobe_1st = 2130903058;
		  public static final int fragment_oobe_2nd = 2130903059;
		  public static final int fragment_oobe_3rd = 2130903060;
		  public static final int fragment_settings_acknowledgement = 2130903061;
		  public static final int fragment_settings_terms_of_use = 2130903062;
	 }
	  
	  /**
	   * Pairs an int array of attribute ids with constants that give positions in that array. Both
	   * must change together when an attribute is added or removed.
	   */
	  public static final class StyleableResources {
		    /**
		     * This is an index, not a resource id. StAppTheme[StAppTheme_StTitleBackground] is
		     * StAppTheme[0], which is 2130771968, the same value as Attr.StTitleBackground. The
		     * array has one element, so 0 is the only index that stays in bounds.
		     */
		    public static final int StAppTheme_StTitleBackground = 0;
		    /**
		     * Unlike every other field here, this is not a compile-time constant. The array is
		     * created when StyleableResources initializes and is read through the field at run
		     * time. It currently holds exactly one attribute id.
		     */
		    public static final int[] StAppTheme = {2130771968};
		}
	}
