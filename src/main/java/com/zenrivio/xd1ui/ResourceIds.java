/*
 * Supplies fixed integer identifiers, sorted by kind into nested final classes, so that callers
 * name a value by field instead of writing the number. No methods exist. Every field is static and
 * final, and each is set once, when the JVM first initializes its nested class. Most nested
 * classes are flat lists of values. Styleable instead pairs int arrays with index constants that
 * hold positions inside those arrays. A field with a value in its declaration is a compile-time
 * constant copied into callers; a blank final gets its value in its class's static block and is
 * read at run time.
 */
package com.zenrivio.xd1ui;

/**
 * Serves only as a namespace: it declares no fields or methods of its own, so nothing happens when
 * it loads. Each nested class is initialized separately on first use, so reading
 * IdRes.CloseDownload runs the static block of IdRes and not the one of StringRes. Because the
 * nested classes are static, a caller reaches their values with a qualified name such as
 * ResourceIds.LayoutRes.webview and needs no instance.
 */
public final class ResourceIds {

	/**
	 * Groups attribute sets. Each int[] field lists the attribute ids of one set. Each constant
	 * named after that array, followed by an underscore and an attribute, holds the position of
	 * that attribute's id in the array. The pairing gives the right id only while array and index
	 * agree. For example, VerticalTextView_textSize is 2, and VerticalTextView[2] is 2130771999,
	 * the third and last element of that array.
	 */
	public static final class Styleable {
		/**
		 * Has its value in its declaration, so it is a constant variable. javac copies the 0 into
		 * every class that reads it, and such a read does not trigger initialization of Styleable.
		 * The field can also serve as a switch case label or as an annotation value. If the number
		 * changes, every class that reads it must be recompiled, or that class keeps using the old
		 * value.
		 */
		public static final int ColorOverlayView_drawable_bg = 0;
		/**
		 * Declared without an initializer, so it is a blank final that the static block below must
		 * assign exactly once; javac rejects the class if that assignment is absent or repeated.
		 * Unlike ColorOverlayView_drawable_bg, it is not a compile-time constant. Callers read it
		 * from Styleable at run time, which first runs Styleable's static block, and it cannot
		 * appear as a switch case label. Its value, 1, picks the second of the two ids in
		 * ColorOverlayView, 2130772001.
		 */
		public static final int ColorOverlayView_drawable_overlay;
		/**
		 * A blank final that the static block sets to 0. Customfont holds a single id, so 0 is the
		 * only index that reads anything from it (Customfont[0] is 2130771996). Any other index
		 * throws ArrayIndexOutOfBoundsException.
		 */
		public static final int Customfont_fontFamily;
		/**
		 * Index into the MenuDrawer array. The eleven MenuDrawer_ constants take the values 0
		 * through 10, each exactly once, and the array holds eleven ids. Every constant therefore
		 * lands on its own element and none falls outside the array. Here 3 gives MenuDrawer[3],
		 * which is 2130771984.
		 */
		public static final int MenuDrawer_mdActiveIndicator = 3;
		public static final int MenuDrawer_mdAllowIndicatorAnimation = 9;
		/**
		 * Index 0 reads the first element, MenuDrawer[0], which is 2130771981. Indices of
		 * different sets overlap: ColorOverlayView_drawable_bg, Customfont_fontFamily and
		 * VerticalTextView_text are also 0. An index therefore has meaning only against its own
		 * array. Applied to VerticalTextView, this one would silently yield 2130771997 instead of
		 * failing.
		 */
		public static final int MenuDrawer_mdContentBackground = 0;
		/**
		 * Index 7 reads MenuDrawer[7] = 2130771988. The MenuDrawer_ constants are declared in name
		 * order, not index order, so the position of a declaration says nothing about its index;
		 * only the number counts.
		 */
		public static final int MenuDrawer_mdDropShadow = 7;
		public static final int MenuDrawer_mdDropShadowColor = 6;
		public static final int MenuDrawer_mdDropShadowEnabled = 4;
		public static final int MenuDrawer_mdDropShadowSize = 5;
		/**
		 * The largest MenuDrawer index. 10 is the last valid slot of the eleven-element array and
		 * reads 2130771991. Applied to a shorter array, such as the two-element ColorOverlayView,
		 * it throws ArrayIndexOutOfBoundsException instead of returning a wrong id.
		 */
		public static final int MenuDrawer_mdMaxAnimationDuration = 10;
		public static final int MenuDrawer_mdMenuBackground = 1;
		public static final int MenuDrawer_mdMenuSize = 2;
		/**
		 * Index 8 reads MenuDrawer[8] = 2130771989. Inserting an id into the middle of MenuDrawer
		 * would shift every later element by one. This index and every larger one would then read
		 * the neighbouring id, while the code would still compile.
		 */
		public static final int MenuDrawer_mdTouchBezelSize = 8;
		/**
		 * One of four blank-final indices for SettingsItemView. The static block assigns them 2,
		 * 3, 1 and 0, so they cover the array's four slots once each. This one, 2, reads
		 * SettingsItemView[2] = 2130771994. As blank finals, none of the four can label a switch
		 * case, unlike the MenuDrawer_ indices.
		 */
		public static final int SettingsItemView_icon_left;
		public static final int SettingsItemView_indicator_type;
		public static final int SettingsItemView_title_sub_text;
		public static final int SettingsItemView_title_text;
		/**
		 * Blank-final indices 0, 1 and 2 for the three-element VerticalTextView array. Through
		 * them, text reads 2130771997, textColor reads 2130771998 and textSize reads 2130771999.
		 */
		public static final int VerticalTextView_text;
		public static final int VerticalTextView_textColor;
		public static final int VerticalTextView_textSize;
		/**
		 * Indices for com_facebook_like_view, whose six ids run from 2130771974 to 2130771979. The
		 * six constants use 0 through 5 once each. This one is 4 and reads
		 * com_facebook_like_view[4] = 2130771978; the foreground_color index, 0, reads 2130771974.
		 */
		public static final int com_facebook_like_view_com_facebook_auxiliary_view_position = 4;
		public static final int com_facebook_like_view_com_facebook_foreground_color = 0;
		public static final int com_facebook_like_view_com_facebook_horizontal_alignment = 5;
		public static final int com_facebook_like_view_com_facebook_object_id = 1;
		public static final int com_facebook_like_view_com_facebook_object_type = 2;
		public static final int com_facebook_like_view_com_facebook_style = 3;
		/**
		 * The four com_facebook_login_view_ indices are 0 to 3 in declaration order and match the
		 * four ids of com_facebook_login_view. So confirm_logout reads 2130771968 and
		 * tooltip_mode, at 3, reads 2130771971.
		 */
		public static final int com_facebook_login_view_com_facebook_confirm_logout = 0;
		public static final int com_facebook_login_view_com_facebook_login_text = 1;
		public static final int com_facebook_login_view_com_facebook_logout_text = 2;
		public static final int com_facebook_login_view_com_facebook_tooltip_mode = 3;
		/**
		 * This pair is declared in reverse of its index order. is_cropped is 1 and reads
		 * com_facebook_profile_picture_view[1] = 2130771973, while preset_size on the next line is
		 * 0 and reads 2130771972.
		 */
		public static final int com_facebook_profile_picture_view_com_facebook_is_cropped = 1;
		public static final int com_facebook_profile_picture_view_com_facebook_preset_size = 0;
		/**
		 * Attribute id arrays. All are blank finals filled in the static block, because an array
		 * is never a compile-time constant and so cannot be inlined into callers. The final
		 * modifier fixes which array object each field refers to. The static block creates each
		 * array once, when Styleable is initialized.
		 */
		public static final int[] ColorOverlayView;
		public static final int[] Customfont;
		public static final int[] MenuDrawer;
		public static final int[] SettingsItemView;
		public static final int[] VerticalTextView;
		public static final int[] com_facebook_like_view;
		public static final int[] com_facebook_login_view;
		public static final int[] com_facebook_profile_picture_view;

		static {
			// Runs once, the first time Styleable is initialized, and assigns every blank final
			// declared above. No assignment reads another field, so their order inside the block
			// does not change any value. While this block runs, the JVM makes other threads that
			// touch Styleable wait, so those threads never see an index before its array exists.
			ColorOverlayView_drawable_overlay = 1;
			Customfont_fontFamily = 0;
			SettingsItemView_icon_left = 2;
			SettingsItemView_indicator_type = 3;
			SettingsItemView_title_sub_text = 1;
			SettingsItemView_title_text = 0;
			VerticalTextView_text = 0;
			VerticalTextView_textColor = 1;
			VerticalTextView_textSize = 2;
			// Two consecutive ids: drawable_bg (0) reads 2130772000 and drawable_overlay (1) reads
			// 2130772001. In every array of this block the ids rise by one from element to
			// element. An index can therefore be checked by adding it to the array's first id, for
			// example 2130772000 + 1.
			ColorOverlayView = new int[]{2130772000, 2130772001};
			Customfont = new int[]{2130771996};
			// Eleven consecutive ids, 2130771981 through 2130771991, with the literal continuing
			// on the next line. The literal's length of 11 is what the MenuDrawer_ indices 0 to 10
			// rely on. Removing an element would leave MenuDrawer_mdMaxAnimationDuration pointing
			// one place past the end.
			MenuDrawer = new int[]{2130771981, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986, 2130771987,
					2130771988, 2130771989, 2130771990, 2130771991};
			// Four ids, from 2130771992 to 2130771995. SettingsItemView_title_text (0) reads the
			// first and SettingsItemView_indicator_type (3) reads the last.
			SettingsItemView = new int[]{2130771992, 2130771993, 2130771994, 2130771995};
			// Three ids, 2130771997 to 2130771999, reached through the VerticalTextView_ indices
			// 0, 1 and 2 in that order.
			VerticalTextView = new int[]{2130771997, 2130771998, 2130771999};
			// Six ids, 2130771974 to 2130771979. The id ranges of the arrays in this block do not
			// overlap: login 2130771968–71, profile picture 72–73, like 74–79, MenuDrawer 81–91,
			// and so on. So each id here belongs to exactly one array.
			com_facebook_like_view = new int[]{2130771974, 2130771975, 2130771976, 2130771977, 2130771978, 2130771979};
			// Four ids, 2130771968 to 2130771971, the lowest of all the arrays assigned in this
			// block.
			com_facebook_login_view = new int[]{2130771968, 2130771969, 2130771970, 2130771971};
			// Two ids, 2130771972 and 2130771973. The preset_size index (0) reads the first and
			// the is_cropped index (1) reads the second.
			com_facebook_profile_picture_view = new int[]{2130771972, 2130771973};
		}
	}

	/**
	 * A flat list of string identifiers. Unlike Styleable, it has no arrays or indices; each field
	 * is itself the value a caller passes on. Several names differ only in letter case, and Java
	 * treats them as separate fields with separate values. Offline is 2131099832 while offline is
	 * 2131099839, and Favorites is 2131099763 while FAVORITES is 2131099686. A name with the wrong
	 * case still compiles but yields another id.
	 */
	public static final class StringRes {
		/**
		 * Declared with its value, so it is a compile-time constant that callers inline as
		 * 2131099982. Reading it never initializes StringRes. Only reads of the fields assigned in
		 * the static block below make that block run.
		 */
		public static final int Account_Settings = 2131099982;
		public static final int All = 2131099759;
		/**
		 * A blank final; its value, 2131099964, is set in the static block. It is read from
		 * StringRes at run time and cannot serve as a switch case label, unlike its neighbour All
		 * (2131099759), which is declared with a value. Moving a field from one form to the other
		 * leaves its number unchanged but changes whether callers hold their own copy.
		 */
		public static final int All_Sources;
		public static final int Close = 2131099769;
		public static final int Cloud_account_fail;
		public static final int Cloud_account_success;
		/**
		 * Cloud_mainheading (2131099856) and Cloud_mainheading_new (2131099857) are consecutive
		 * inline constants, and Fbloading, further down, continues the run at 2131099858. Inline
		 * fields that are declared apart can still be numeric neighbours.
		 */
		public static final int Cloud_mainheading = 2131099856;
		public static final int Cloud_mainheading_new = 2131099857;
		public static final int Create_Account = 2131099725;
		/**
		 * DASHBOARD, DOCS, FAVORITES, GALLERY, SETTINGS, SOURCES and REVIEW_FREEUP are blank
		 * finals. The static block gives them the run 2131099682 to 2131099688, GALLERY lowest and
		 * REVIEW_FREEUP highest. Their lower-case namesakes are separate values, for example docs
		 * at 2131099756 and gallery at 2131099755.
		 */
		public static final int DASHBOARD;
		public static final int DOCS;
		public static final int Disconnected;
		public static final int Documents = 2131099762;
		public static final int DownloadText;
		public static final int DropBox_account_Success;
		public static final int DropBox_account_error;
		/**
		 * Event_Tag_oobe_header (2131099988) and Event_Tag_oobe_sub (2131099989) are inline
		 * constants whose values follow their declaration order.
		 */
		public static final int Event_Tag_oobe_header = 2131099988;
		public static final int Event_Tag_oobe_sub = 2131099989;
		public static final int FAVORITES;
		public static final int Favorites = 2131099763;
		public static final int Fbloading = 2131099858;
		public static final int Filter;
		public static final int FilterApplied;
		public static final int Filter_by_Account;
		public static final int Filter_by_Device;
		public static final int Filter_menu_title = 2131099901;
		public static final int Filter_menu_title_apply = 2131099902;
		public static final int GALLERY;
		public static final int Invalid_User = 2131099726;
		public static final int Login = 2131099984;
		public static final int No_Images_To_display = 2131099735;
		/**
		 * A blank final set to 2131100002. The lower-case ok (2131099775) and str_ok (2131099708)
		 * are separate fields with their own values, so the three cannot be swapped without
		 * changing which id a caller gets.
		 */
		public static final int OK;
		public static final int Offline = 2131099832;
		/**
		 * The three Oobe tour pairs are declared content first, heading second, but numbered the
		 * other way round. Oobe_tour1_heading is 2131099965 and Oobe_tour1_content is 2131099966,
		 * and the run continues to Oobe_tour3_content at 2131099970. So declaration order is no
		 * guide to numeric order.
		 */
		public static final int Oobe_tour1_content = 2131099966;
		public static final int Oobe_tour1_heading = 2131099965;
		public static final int Oobe_tour2_content = 2131099968;
		public static final int Oobe_tour2_heading = 2131099967;
		public static final int Oobe_tour3_content = 2131099970;
		public static final int Oobe_tour3_heading = 2131099969;
		public static final int Photos = 2131099760;
		public static final int REVIEW_FREEUP;
		public static final int SETTINGS;
		public static final int SOURCES;
		/**
		 * The Settings_ fields mix both forms. Settings_About is inline at 2131099916, while
		 * Settings_Help is a blank final set to 2131099917 in the static block, numerically next
		 * to it. Only the inline ones can label switch cases.
		 */
		public static final int Settings_About = 2131099916;
		public static final int Settings_Account_Settings = 2131099903;
		public static final int Settings_Download_Files = 2131099905;
		public static final int Settings_Download_Files_sub;
		public static final int Settings_Download_Status = 2131099913;
		public static final int Settings_Download_Sub = 2131099907;
		public static final int Settings_Enable_log = 2131099912;
		public static final int Settings_Feedback_this_app = 2131100056;
		public static final int Settings_Files = 2131099914;
		public static final int Settings_Help;
		public static final int Settings_Monitored_Locations = 2131099904;
		public static final int Settings_Notifications = 2131099911;
		public static final int Settings_Rate_this_app = 2131099915;
		/**
		 * Settings_Share_this_app is inline at 2131099696. Its _via, _subject and _body variants
		 * are blank finals that the static block sets to 2131099697, 2131099698 and 2131099699, in
		 * that order, which is the reverse of their declaration order.
		 */
		public static final int Settings_Share_this_app = 2131099696;
		public static final int Settings_Share_this_app_body;
		public static final int Settings_Share_this_app_subject;
		public static final int Settings_Share_this_app_via;
		public static final int Settings_Sign_Out = 2131099919;
		public static final int Settings_Tour = 2131099918;
		public static final int Settings_Use_cellular_data = 2131099908;
		public static final int Settings_about_Privacy_Policy;
		public static final int Settings_about_Terms_of_Use;
		public static final int Settings_about_build = 2131099920;
		public static final int Settings_about_build_version = 2131099921;
		public static final int Settings_about_help_us = 2131099925;
		public static final int Settings_about_help_us_sub = 2131099926;
		public static final int Settings_about_open_source;
		/**
		 * Settings_alert_clear_download_files (2131099928) is inline, one above Settings_delete
		 * (2131099927), which is declared two lines lower. Values of inline fields do not follow
		 * their declaration order either.
		 */
		public static final int Settings_alert_clear_download_files = 2131099928;
		public static final int Settings_battery_20 = 2131099909;
		public static final int Settings_delete = 2131099927;
		public static final int Settings_new_content_available = 2131099910;
		public static final int Show_All_Sources;
		public static final int Sign_into_your_Mcafee_account = 2131099724;
		public static final int Sort = 2131099936;
		public static final int Sort_alphabetical_menu = 2131099957;
		public static final int Sort_date_created_menu = 2131099933;
		public static final int Sort_date_modified_menu = 2131099934;
		public static final int Sort_filesize_menu = 2131099935;
		public static final int Source_doc_created_date = 2131099932;
		public static final int Source_doc_list = 2131099929;
		public static final int Source_doc_size = 2131099931;
		public static final int Source_lists = 2131099930;
		public static final int Sources_linked = 2131099812;
		public static final int String_Album_Tagging_Notification = 2131099962;
		public static final int String_Empty_Selection_For_Favorite_Tagging;
		public static final int String_Empty_Selection_For_Tagging;
		public static final int Tab_Gallery_Filter_by_Source = 2131099766;
		public static final int TagText;
		public static final int Tag_Sub_heading = 2131099872;
		public static final int Videos = 2131099761;
		public static final int Yes_Disconnect = 2131099829;
		public static final int accept_eula;
		public static final int access_all_your_stuff = 2131099745;
		public static final int account_details_error;
		public static final int action_settings = 2131099714;
		public static final int activity_label = 2131100025;
		public static final int addTag = 2131099884;
		public static final int add_account = 2131099837;
		public static final int add_device = 2131099836;
		/**
		 * add_device_acct_label, _status and _remind_later hold the inline values 2131100029,
		 * 2131100030 and 2131100031. The add_device_*_added fields below are blank finals whose
		 * values, 2131100033 to 2131100042, appear only in the static block. Both forms draw on
		 * one shared sequence of numbers.
		 */
		public static final int add_device_acct_label = 2131100029;
		public static final int add_device_acct_remind_later = 2131100031;
		public static final int add_device_acct_status = 2131100030;
		public static final int add_device_add_more;
		public static final int add_device_carry_on;
		public static final int add_device_connect_more;
		public static final int add_device_default_cloud;
		public static final int add_device_default_devices;
		/**
		 * The four add_device_dialog_ text fields are inline. header is 2131100046,
		 * download_link_text 2131100047, login_text 2131100048 and link_text 2131100049, while the
		 * declaration order is download_link_text, header, link_text, login_text.
		 */
		public static final int add_device_dialog_download_link_text = 2131100047;
		public static final int add_device_dialog_header = 2131100046;
		public static final int add_device_dialog_link_text = 2131100049;
		public static final int add_device_dialog_login_text = 2131100048;
		public static final int add_device_dialog_share_subject;
		public static final int add_device_dropbox_added;
		public static final int add_device_dropbox_added_more;
		public static final int add_device_fb_added;
		public static final int add_device_fb_added_more;
		public static final int add_device_ipad_added;
		public static final int add_device_ipad_added_more;
		public static final int add_device_keep_going;
		public static final int add_device_mobile_added;
		public static final int add_device_mobile_added_more;
		public static final int add_device_pc_added;
		public static final int add_device_pc_added_more;
		public static final int add_device_text = 2131100032;
		public static final int add_device_tooltip_text;
		public static final int agrement = 2131099767;
		public static final int anytime_and_anywhere = 2131099746;
		public static final int app_id = 2131099665;
		public static final int app_name = 2131099666;
		public static final int apply = 2131099897;
		public static final int ascending;
		public static final int cancel;
		public static final int cancel_tag = 2131099869;
		public static final int clear_downloaded_files = 2131099983;
		public static final int clear_it = 2131099742;
		public static final int cloud_Accounts = 2131099849;
		public static final int cloud_DropBox = 2131099850;
		public static final int cloud_Facebook = 2131099851;
		public static final int cloud_Finish = 2131099854;
		public static final int cloud_GoogleDrive = 2131099852;
		public static final int cloud_button_add = 2131099853;
		public static final int cloud_heading = 2131099855;
		/**
		 * The com_facebook_ strings carry inline values between 2131099649 and 2131099664, so they
		 * are compile-time constants copied into every caller. A change to one of them reaches a
		 * caller only after that caller is recompiled.
		 */
		public static final int com_facebook_image_download_unknown_error = 2131099662;
		public static final int com_facebook_internet_permission_error_message = 2131099660;
		public static final int com_facebook_internet_permission_error_title = 2131099659;
		public static final int com_facebook_like_button_liked = 2131099650;
		public static final int com_facebook_like_button_not_liked = 2131099649;
		public static final int com_facebook_loading = 2131099658;
		public static final int com_facebook_loginview_cancel_action = 2131099657;
		public static final int com_facebook_loginview_log_in_button = 2131099652;
		public static final int com_facebook_loginview_log_in_button_long = 2131099653;
		public static final int com_facebook_loginview_log_out_action = 2131099656;
		public static final int com_facebook_loginview_log_out_button = 2131099651;
		public static final int com_facebook_loginview_logged_in_as = 2131099654;
		public static final int com_facebook_loginview_logged_in_using_facebook = 2131099655;
		public static final int com_facebook_send_button_text = 2131099664;
		public static final int com_facebook_share_button_text = 2131099663;
		public static final int com_facebook_tooltip_default = 2131099661;
		public static final int conform_password = 2131099723;
		public static final int connected = 2131099961;
		public static final int connection_timeout;
		public static final int correct = 2131099667;
		public static final int create_your_mcafee_account = 2131099750;
		public static final int created_label = 2131100026;
		/**
		 * dashboard_action_required and the other dashboard_ blank finals get values from
		 * 2131100080 to 2131100090 in the static block. Inline dashboard_ fields such as
		 * dashboard_label_total_space (2131100083) sit in the same range. A field's declaration
		 * form gives no hint of its place in the numbering.
		 */
		public static final int dashboard_action_required;
		public static final int dashboard_cleanable = 2131100095;
		public static final int dashboard_cleaned_success = 2131100100;
		public static final int dashboard_free_upstorage = 2131100099;
		public static final int dashboard_get;
		public static final int dashboard_head_actions_required;
		public static final int dashboard_head_all_source;
		public static final int dashboard_head_pie_chart;
		public static final int dashboard_label_docs = 2131100093;
		public static final int dashboard_label_duplicates = 2131100094;
		public static final int dashboard_label_photos = 2131100091;
		public static final int dashboard_label_total_space = 2131100083;
		public static final int dashboard_label_used_space = 2131100084;
		public static final int dashboard_label_videos = 2131100092;
		public static final int dashboard_manage;
		public static final int dashboard_old_app_files = 2131100098;
		public static final int dashboard_protect;
		public static final int dashboard_recent_activity;
		public static final int dashboard_retry;
		public static final int dashboard_system_junk = 2131100096;
		public static final int dashboard_temp_files = 2131100097;
		public static final int date = 2131099777;
		public static final int date_modified = 2131099778;
		public static final int default_phone_name;
		public static final int default_tablet_name;
		public static final int delete_conformation;
		public static final int descending;
		/**
		 * The device_management_ strings run consecutively by value from heading (2131099792)
		 * through desc, allow_label, check_do_allow, check_dont_allow and checkbox to text
		 * (2131099798). All seven are inline constants.
		 */
		public static final int device_management_allow_label = 2131099794;
		public static final int device_management_check_do_allow = 2131099795;
		public static final int device_management_check_dont_allow = 2131099796;
		public static final int device_management_checkbox = 2131099797;
		public static final int device_management_desc = 2131099793;
		public static final int device_management_heading = 2131099792;
		public static final int device_management_text = 2131099798;
		public static final int device_unreachable = 2131099679;
		public static final int docs;
		public static final int document;
		public static final int documents;
		public static final int done = 2131099870;
		public static final int download_cancel;
		public static final int download_error = 2131099863;
		public static final int download_error_Settings = 2131099865;
		public static final int download_error_discription = 2131099977;
		public static final int download_progress = 2131099860;
		public static final int download_status_report = 2131099978;
		public static final int download_success;
		public static final int download_success_Settings = 2131099864;
		public static final int download_success_added_to_favourite;
		public static final int download_using_data;
		public static final int email = 2131099721;
		public static final int email_confirm_password_error = 2131099734;
		public static final int email_id = 2131099979;
		public static final int email_id_already_exits;
		public static final int email_id_is_not_registered;
		public static final int email_isnot_right_try_again = 2131099749;
		public static final int email_password_error = 2131099732;
		public static final int enter_email_id_or_password = 2131099770;
		public static final int entre_emailid = 2131099728;
		public static final int err_delete_file;
		public static final int err_device_name_already_exists;
		/**
		 * The error_ password checks use inline values in this numeric order: error_no_cap
		 * 2131099668, error_no_small 2131099669, error_no_digit 2131099670 and error_length_rule
		 * 2131099671. no_password (2131099672) and has_special_char (2131099673) follow.
		 */
		public static final int error_length_rule = 2131099671;
		public static final int error_message = 2131099747;
		public static final int error_no_cap = 2131099668;
		public static final int error_no_digit = 2131099670;
		public static final int error_no_small = 2131099669;
		public static final int event_tag_more = 2131100061;
		public static final int facebook_account_added = 2131099883;
		public static final int facebook_account_error = 2131099878;
		public static final int feedback_heading = 2131099834;
		public static final int feedback_link_device;
		public static final int feedback_mainheading = 2131099833;
		public static final int feedback_subheading = 2131099835;
		public static final int feedback_success = 2131099694;
		public static final int feedback_tellus = 2131099692;
		public static final int feedback_tellus_more = 2131099693;
		public static final int fetching_data;
		public static final int file_count_notification_description = 2131099681;
		public static final int file_count_notification_title;
		public static final int file_crossed_device_space = 2131099678;
		public static final int file_info = 2131099765;
		public static final int file_size = 2131099780;
		public static final int file_sync_delay_in_app_notification = 2131100063;
		public static final int file_sync_delay_system_notification;
		public static final int filename_label = 2131100023;
		public static final int for_img = 2131099700;
		public static final int forgot_Heading = 2131099789;
		public static final int forgot_password_error;
		public static final int forgot_password_reset_success = 2131099791;
		public static final int forgot_to_enter_a_device_name;
		public static final int forgot_your_password = 2131099748;
		public static final int gallery = 2131099755;
		public static final int google_drive_account_Success;
		public static final int google_drive_account_error = 2131099880;
		public static final int got_it = 2131099990;
		public static final int has_special_char = 2131099673;
		public static final int icon = 2131099752;
		public static final int imageDetails = 2131099773;
		public static final int incorrect_account_locked;
		public static final int incorrect_attempts_left;
		public static final int invalidemail;
		public static final int invalidpassword;
		public static final int item_Selected;
		public static final int items_Selected;
		public static final int label_add_folder;
		public static final int label_continue;
		public static final int label_delete = 2131100070;
		public static final int label_delete_selected = 2131100108;
		public static final int label_delete_selected_file = 2131100109;
		public static final int label_delete_selected_files = 2131100110;
		public static final int label_dismiss;
		public static final int label_see_duplicate;
		public static final int label_see_duplicates;
		public static final int large_to_small;
		public static final int license_agreement = 2131099771;
		public static final int link_account_alert_message;
		public static final int link_device;
		public static final int link_device_alert_message;
		public static final int link_device_allow_access = 2131099818;
		public static final int link_device_content;
		public static final int link_device_learn_more = 2131099819;
		public static final int link_device_text = 2131100058;
		public static final int link_device_title = 2131099820;
		public static final int linked_online;
		public static final int location_label = 2131100024;
		/**
		 * The four main_menu_ strings are inline. photos is 2131099674, videos 2131099675, audios
		 * 2131099676 and docs 2131099677, so their values do not follow the alphabetical
		 * declaration order.
		 */
		public static final int main_menu_audios = 2131099676;
		public static final int main_menu_docs = 2131099677;
		public static final int main_menu_photos = 2131099674;
		public static final int main_menu_videos = 2131099675;
		public static final int manage_duplicates;
		public static final int mark_private = 2131100101;
		public static final int menu_refresh = 2131099963;
		public static final int menu_search = 2131099868;
		public static final int messenger_send_button_text = 2131099648;
		public static final int mismatch_of_deviceid;
		public static final int modified_label = 2131100027;
		public static final int more_text = 2131100062;
		public static final int msg_file_transfer_via_server;
		public static final int msg_files_queued;
		public static final int msg_folders_added_successfully;
		public static final int msg_folders_removed_successfully;
		public static final int msg_remove_folder;
		public static final int msg_remove_last_folder;
		/**
		 * multiple_source and its neighbour network_is_unavailable_for_sync are blank finals, set
		 * to 2131100113 and 2131099848 in the static block. Nearby declarations can carry values
		 * far apart.
		 */
		public static final int multiple_source;
		public static final int network_is_unavailable_for_sync;
		public static final int neweset;
		public static final int next = 2131099785;
		public static final int no_app_found_msg;
		public static final int no_data;
		public static final int no_internet_connection;
		public static final int no_monitored_locations = 2131099959;
		public static final int no_network_while_donwloading;
		public static final int no_password = 2131099672;
		public static final int no_search_result;
		public static final int not_available;
		public static final int not_local_file = 2131099772;
		public static final int not_now;
		public static final int notification_inapp_text = 2131100059;
		public static final int nps_share_sub_title = 2131099713;
		public static final int nps_share_title = 2131099712;
		public static final int offline = 2131099839;
		public static final int ok;
		public static final int ok_link_account;
		public static final int ok_link_device;
		public static final int oldest;
		public static final int one_number = 2131099754;
		public static final int online = 2131099838;
		public static final int only_wifi_or_mob = 2131099800;
		/**
		 * The p2p_ fields are blank finals. Together they span 2131100009 to 2131100018 in the
		 * static block, with two holes: connection_timeout holds 2131100010 and
		 * msg_file_transfer_via_server holds 2131100017. p2p_server_network_error is the lowest
		 * and p2p_fail_unable_to_process_file the highest.
		 */
		public static final int p2p_channel_busy;
		public static final int p2p_connected_to_device;
		public static final int p2p_connecting_to_device;
		public static final int p2p_device_not_reachable;
		public static final int p2p_fail_file_missing;
		public static final int p2p_fail_file_size_bigger;
		public static final int p2p_fail_unable_to_process_file;
		public static final int p2p_server_network_error;
		public static final int password = 2131099722;
		public static final int passwordStrengthIndicator = 2131099774;
		public static final int password_guidence;
		public static final int password_should_be_same;
		public static final int password_wrong;
		public static final int please_check_internetconnection;
		public static final int please_enter_password = 2131099720;
		public static final int please_wait = 2131099882;
		public static final int please_wait_to_fetch = 2131100007;
		public static final int please_wait_to_fetch_cloud;
		public static final int privacy_check;
		/**
		 * The privacy_footer_ fields are inline. heading is 2131099971 and sub is 2131099972, and
		 * content1 to content3 follow at 2131099973 to 2131099975.
		 */
		public static final int privacy_footer_content1 = 2131099973;
		public static final int privacy_footer_content2 = 2131099974;
		public static final int privacy_footer_content3 = 2131099975;
		public static final int privacy_footer_heading = 2131099971;
		public static final int privacy_footer_sub = 2131099972;
		public static final int provide_feedback = 2131099691;
		public static final int rate_app = 2131099689;
		/**
		 * reLogin (a blank final, 2131099997 in the static block) and relogin (inline, 2131099830)
		 * differ only in the case of one letter. They are still separate ids, and using one in
		 * place of the other compiles.
		 */
		public static final int reLogin;
		public static final int reauthentication_message = 2131099828;
		public static final int recommend_friends = 2131099690;
		public static final int relogin = 2131099830;
		public static final int remember_it_now = 2131099788;
		public static final int remote_device_signed_out;
		public static final int remove;
		public static final int remove_account = 2131099985;
		public static final int remove_cloud_account = 2131099831;
		public static final int remove_conformation;
		public static final int reset_password = 2131099784;
		public static final int review_adapter_section_title;
		public static final int review_delete_confirmation = 2131100105;
		public static final int review_delete_selected_files;
		public static final int review_delete_success;
		public static final int review_no_duplicate = 2131100106;
		public static final int safe_and_secure = 2131099976;
		public static final int same_source;
		public static final int save_settings = 2131099786;
		public static final int search_hint;
		public static final int search_min_length_error;
		public static final int search_text = 2131099873;
		public static final int see_full_view = 2131100022;
		public static final int select_items;
		public static final int send_feedback = 2131100057;
		public static final int separate_your_keywords_with_commas = 2131099987;
		public static final int serve_stream_timeout;
		public static final int server_downloaded_error = 2131099845;
		public static final int server_is_unreachable_please_retry_later;
		public static final int setting_about = 2131099841;
		public static final int setting_appversion = 2131099842;
		public static final int setting_edit = 2131099804;
		public static final int setting_feedback = 2131099803;
		public static final int setting_folderlocation = 2131099844;
		public static final int setting_guidence = 2131099840;
		public static final int setting_version = 2131099843;
		public static final int settings_heading = 2131099787;
		public static final int share_content_subject;
		public static final int share_content_tv_text = 2131100066;
		public static final int share_content_via;
		/**
		 * signIn is a blank final (2131099715), while signUp (2131099716) and signout (2131099719)
		 * carry inline values. signout also exists in LayoutRes, IdRes and DrawableRes with other
		 * numbers, so the enclosing class has to be written out to get the intended id.
		 */
		public static final int signIn;
		public static final int signUp = 2131099716;
		public static final int sign_in_err_decryt_fail;
		/**
		 * The eight signin_signup_splash text fields are blank finals assigned 2131099888 through
		 * 2131099895 in the static block, in declaration order. splash1_textmain1 is the lowest
		 * and splash4_textmain3 the highest.
		 */
		public static final int signin_signup_splash1_textmain1;
		public static final int signin_signup_splash1_textmain3;
		public static final int signin_signup_splash2_textmain1;
		public static final int signin_signup_splash2_textmain3;
		public static final int signin_signup_splash3_textmain1;
		public static final int signin_signup_splash3_textmain3;
		public static final int signin_signup_splash4_textmain1;
		public static final int signin_signup_splash4_textmain3;
		public static final int signout = 2131099719;
		public static final int size = 2131099779;
		public static final int small_to_large;
		public static final int something_went_wrong_with_server;
		public static final int sort_by_count;
		public static final int sort_by_date;
		public static final int sort_by_name;
		public static final int sort_by_size;
		public static final int sort_by_type;
		public static final int sort_type_date;
		/**
		 * sort_type_month (2131099941) and sort_type_year (2131099942) are inline. sort_type_date,
		 * _size, _type and _name are blank finals set to 2131099937, 2131099938, 2131099939 and
		 * 2131099940. So only month and year may appear as switch case labels.
		 */
		public static final int sort_type_month = 2131099941;
		public static final int sort_type_name;
		public static final int sort_type_size;
		public static final int sort_type_type;
		public static final int sort_type_year = 2131099942;
		public static final int sources_Device_heading = 2131099806;
		public static final int sources_Device_heading_account = 2131099808;
		public static final int sources_heading = 2131099805;
		public static final int sources_heading_used = 2131099807;
		public static final int sources_last_Linked_Date;
		public static final int sources_last_sync;
		public static final int sources_reAuth_content;
		public static final int sources_reAuth_content_DropBox;
		public static final int sources_unlinked;
		/**
		 * The str_ fields carry inline values except str_ok, which the static block sets to
		 * 2131099708. That places str_ok between str_survey (2131099707) and str_cancel
		 * (2131099709) in the numbering.
		 */
		public static final int str_cancel = 2131099709;
		public static final int str_no_thanks = 2131099703;
		public static final int str_ok;
		public static final int str_submit = 2131099702;
		public static final int str_survey = 2131099707;
		public static final int submit_feedback = 2131099701;
		public static final int support_single_user;
		public static final int survey_desccription = 2131099704;
		public static final int survey_submit_content = 2131099706;
		public static final int survey_title = 2131099705;
		public static final int sync_is_already_in_progress = 2131099999;
		public static final int sync_only_on_wifi = 2131099799;
		public static final int sync_only_when_battery = 2131099802;
		public static final int tag_this_file = 2131099871;
		public static final int tags_label = 2131100028;
		public static final int title_monitored_folder;
		public static final int tool_bar_favorite;
		public static final int unlink;
		public static final int unlink_account = 2131099826;
		public static final int unlink_alert;
		public static final int unlink_confirmation = 2131099827;
		public static final int unlink_device;
		public static final int unlinking_device = 2131099859;
		public static final int upgrade_content_force_upgrade = 2131099710;
		public static final int upgrade_content_new_version = 2131099711;
		public static final int upper_case = 2131099753;
		/**
		 * view_by_date, view_by_month and view_by_year are inline and consecutive, 2131099948 to
		 * 2131099950, in declaration order.
		 */
		public static final int view_by_date = 2131099948;
		public static final int view_by_month = 2131099949;
		public static final int view_by_year = 2131099950;
		public static final int wait_temp_preparing_data = 2131099776;
		public static final int we_ve_emailed_you_instructions_to_reset_your_password;
		public static final int wifi_note = 2131099801;

		static {
			// Assigns every blank final declared above, in one pass, when StringRes is first
			// initialized. javac checks definite assignment, so deleting a line here or assigning
			// a field twice stops compilation instead of leaving a zero at run time. The whole
			// block compiles to a single class-initialization method, and the JVM limits any
			// method to 64 KB of bytecode.
			All_Sources = 2131099964;
			Cloud_account_fail = 2131099881;
			Cloud_account_success = 2131099875;
			DASHBOARD = 2131099687;
			DOCS = 2131099683;
			Disconnected = 2131099960;
			DownloadText = 2131099886;
			DropBox_account_Success = 2131099876;
			DropBox_account_error = 2131099879;
			FAVORITES = 2131099686;
			Filter = 2131099980;
			FilterApplied = 2131099981;
			Filter_by_Account = 2131099899;
			Filter_by_Device = 2131099900;
			GALLERY = 2131099682;
			// The only assignment to OK. A blank final cannot be assigned again, so 2131100002 is
			// the value every caller reads.
			OK = 2131100002;
			REVIEW_FREEUP = 2131099688;
			SETTINGS = 2131099685;
			SOURCES = 2131099684;
			Settings_Download_Files_sub = 2131099906;
			Settings_Help = 2131099917;
			Settings_Share_this_app_body = 2131099699;
			Settings_Share_this_app_subject = 2131099698;
			Settings_Share_this_app_via = 2131099697;
			Settings_about_Privacy_Policy = 2131099922;
			Settings_about_Terms_of_Use = 2131099923;
			Settings_about_open_source = 2131099924;
			Show_All_Sources = 2131099898;
			String_Empty_Selection_For_Favorite_Tagging = 2131099958;
			String_Empty_Selection_For_Tagging = 2131099887;
			TagText = 2131099885;
			accept_eula = 2131099768;
			account_details_error = 2131099733;
			add_device_add_more = 2131100054;
			add_device_carry_on = 2131100052;
			add_device_connect_more = 2131100053;
			add_device_default_cloud = 2131100044;
			add_device_default_devices = 2131100043;
			add_device_dialog_share_subject = 2131100050;
			add_device_dropbox_added = 2131100037;
			add_device_dropbox_added_more = 2131100042;
			add_device_fb_added = 2131100034;
			add_device_fb_added_more = 2131100039;
			add_device_ipad_added = 2131100036;
			add_device_ipad_added_more = 2131100041;
			add_device_keep_going = 2131100051;
			add_device_mobile_added = 2131100033;
			add_device_mobile_added_more = 2131100038;
			add_device_pc_added = 2131100035;
			add_device_pc_added_more = 2131100040;
			add_device_tooltip_text = 2131100045;
			ascending = 2131099955;
			cancel = 2131099741;
			connection_timeout = 2131100010;
			dashboard_action_required = 2131100085;
			dashboard_get = 2131100090;
			dashboard_head_actions_required = 2131100081;
			dashboard_head_all_source = 2131100080;
			dashboard_head_pie_chart = 2131100082;
			dashboard_manage = 2131100087;
			dashboard_protect = 2131100089;
			dashboard_recent_activity = 2131100086;
			dashboard_retry = 2131100088;
			default_phone_name = 2131099815;
			default_tablet_name = 2131099816;
			delete_conformation = 2131099994;
			descending = 2131099956;
			docs = 2131099756;
			document = 2131099757;
			documents = 2131099758;
			download_cancel = 2131100003;
			download_success = 2131099861;
			download_success_added_to_favourite = 2131099862;
			download_using_data = 2131100005;
			email_id_already_exits = 2131099736;
			email_id_is_not_registered = 2131099738;
			err_delete_file = 2131100072;
			err_device_name_already_exists = 2131100068;
			feedback_link_device = 2131100060;
			fetching_data = 2131099740;
			file_count_notification_title = 2131099680;
			file_sync_delay_system_notification = 2131100064;
			forgot_password_error = 2131099790;
			forgot_to_enter_a_device_name = 2131099847;
			google_drive_account_Success = 2131099877;
			incorrect_account_locked = 2131099783;
			incorrect_attempts_left = 2131099782;
			invalidemail = 2131099717;
			invalidpassword = 2131099731;
			item_Selected = 2131099991;
			items_Selected = 2131099992;
			label_add_folder = 2131100073;
			label_continue = 2131100069;
			label_dismiss = 2131100071;
			label_see_duplicate = 2131100111;
			label_see_duplicates = 2131100112;
			large_to_small = 2131099953;
			link_account_alert_message = 2131099822;
			link_device = 2131099817;
			link_device_alert_message = 2131099821;
			link_device_content = 2131100055;
			linked_online = 2131099993;
			manage_duplicates = 2131100079;
			mismatch_of_deviceid = 2131099739;
			msg_file_transfer_via_server = 2131100017;
			msg_files_queued = 2131100020;
			msg_folders_added_successfully = 2131100077;
			msg_folders_removed_successfully = 2131100078;
			msg_remove_folder = 2131100075;
			msg_remove_last_folder = 2131100076;
			multiple_source = 2131100113;
			network_is_unavailable_for_sync = 2131099848;
			neweset = 2131099951;
			no_app_found_msg = 2131099744;
			no_data = 2131099743;
			no_internet_connection = 2131100008;
			no_network_while_donwloading = 2131100004;
			no_search_result = 2131099998;
			not_available = 2131099896;
			not_now = 2131099695;
			// The lower-case ok gets 2131099775, a different number from the 2131100002 that OK
			// received above.
			ok = 2131099775;
			ok_link_account = 2131099824;
			ok_link_device = 2131099823;
			oldest = 2131099952;
			p2p_channel_busy = 2131100013;
			p2p_connected_to_device = 2131100015;
			p2p_connecting_to_device = 2131100014;
			p2p_device_not_reachable = 2131100012;
			p2p_fail_file_missing = 2131100011;
			p2p_fail_file_size_bigger = 2131100016;
			p2p_fail_unable_to_process_file = 2131100018;
			p2p_server_network_error = 2131100009;
			password_guidence = 2131099730;
			password_should_be_same = 2131099718;
			password_wrong = 2131099781;
			please_check_internetconnection = 2131099729;
			please_wait_to_fetch_cloud = 2131100006;
			privacy_check = 2131100102;
			reLogin = 2131099997;
			remote_device_signed_out = 2131100019;
			remove = 2131099986;
			remove_conformation = 2131099995;
			review_adapter_section_title = 2131100103;
			review_delete_selected_files = 2131100104;
			review_delete_success = 2131100107;
			same_source = 2131100114;
			search_hint = 2131099866;
			search_min_length_error = 2131099867;
			select_items = 2131099874;
			serve_stream_timeout = 2131100021;
			server_is_unreachable_please_retry_later = 2131100000;
			share_content_subject = 2131100065;
			share_content_via = 2131100067;
			signIn = 2131099715;
			sign_in_err_decryt_fail = 2131099751;
			signin_signup_splash1_textmain1 = 2131099888;
			signin_signup_splash1_textmain3 = 2131099889;
			signin_signup_splash2_textmain1 = 2131099890;
			signin_signup_splash2_textmain3 = 2131099891;
			signin_signup_splash3_textmain1 = 2131099892;
			signin_signup_splash3_textmain3 = 2131099893;
			signin_signup_splash4_textmain1 = 2131099894;
			signin_signup_splash4_textmain3 = 2131099895;
			small_to_large = 2131099954;
			something_went_wrong_with_server = 2131099737;
			sort_by_count = 2131099947;
			sort_by_date = 2131099943;
			sort_by_name = 2131099946;
			sort_by_size = 2131099945;
			sort_by_type = 2131099944;
			sort_type_date = 2131099937;
			sort_type_name = 2131099940;
			sort_type_size = 2131099938;
			sort_type_type = 2131099939;
			sources_last_Linked_Date = 2131099810;
			sources_last_sync = 2131099809;
			sources_reAuth_content = 2131099813;
			sources_reAuth_content_DropBox = 2131099814;
			sources_unlinked = 2131099811;
			str_ok = 2131099708;
			support_single_user = 2131099727;
			title_monitored_folder = 2131100074;
			tool_bar_favorite = 2131099764;
			unlink = 2131099996;
			unlink_alert = 2131100001;
			unlink_device = 2131099825;
			// Last assignment of the block. The block lists assignments in declaration order, not
			// numeric order. This value, 2131099846, is lower than the 2131100001 assigned to
			// unlink_alert two lines earlier.
			we_ve_emailed_you_instructions_to_reset_your_password = 2131099846;
		}
	}

	/**
	 * Six style identifiers with the consecutive values 2131034112 to 2131034117, in declaration
	 * order. Five are inline compile-time constants. The last is a blank final set in the static
	 * block, so it alone is read from StyleRes at run time and makes StyleRes initialize.
	 */
	public static final class StyleRes {
		public static final int intelclear_bd = 2131034112;
		public static final int intelclear_bdit = 2131034113;
		public static final int intelclear_it = 2131034114;
		public static final int intelclear_lt = 2131034115;
		public static final int intelclear_ltit = 2131034116;
		/**
		 * Its value, 2131034117, continues the run of the five inline fields above (2131034112 to
		 * 2131034116). As a blank final, it still cannot be used where Java requires a constant
		 * expression, such as a case label.
		 */
		public static final int intelclear_rg;

		static {
			// The only statement in the block. Without it, javac would report the blank final as
			// not initialized.
			intelclear_rg = 2131034117;
		}
	}

	/**
	 * Five identifiers with the consecutive values 2131558400 to 2131558404, but not in
	 * declaration order. msg_delete_device_file has the lowest value, and duplicate_header_text,
	 * declared first, has the highest. Only see_duplicates_files (2131558402) is inline; the
	 * static block sets the other four.
	 */
	public static final class PluralsRes {
		public static final int duplicate_header_text;
		public static final int msg_delete_device_file;
		public static final int msg_delete_facebook_file;
		public static final int msg_duplicate_found;
		public static final int see_duplicates_files = 2131558402;

		static {
			// Assigned in declaration order. The four values are 2131558404, 2131558400,
			// 2131558401 and 2131558403, which together with the inline 2131558402 fill 2131558400
			// to 2131558404 with no gap.
			duplicate_header_text = 2131558404;
			msg_delete_device_file = 2131558400;
			msg_delete_facebook_file = 2131558401;
			msg_duplicate_found = 2131558403;
		}
	}

	/**
	 * Holds a single blank final, so the first read of splash_screen initializes RawRes and runs
	 * its one-line static block. No read of this class is a compile-time constant.
	 */
	public static final class RawRes {
		public static final int splash_screen;

		static {
			// The only assignment, 2131623936. RawRes has no other field, so this is all the work
			// its initialization does.
			splash_screen = 2131623936;
		}
	}

	/**
	 * Layout identifiers in the two forms. Inline and blank-final fields share one ascending
	 * sequence from 2130903040 (about_settings) to 2130903183 (webview). For example,
	 * activity_feedback (inline, 2130903048) sits between activity_duplicate_file (2130903047) and
	 * activity_file_info (2130903049), both of which the static block sets.
	 */
	public static final class LayoutRes {
		public static final int about_settings;
		public static final int account_settings;
		public static final int activity_actions_full_view;
		public static final int activity_add_folder;
		public static final int activity_dashboard;
		public static final int activity_dashboard_clean_view;
		public static final int activity_dashboard_data_view;
		public static final int activity_duplicate_file;
		public static final int activity_feedback = 2130903048;
		public static final int activity_file_info;
		public static final int activity_googledrive_login;
		public static final int activity_manage_duplicates;
		public static final int activity_monitored_folders;
		public static final int activity_privacy_check;
		public static final int activity_splash_screen;
		/**
		 * Inline at 2130903055. It falls between the blank finals activity_splash_screen
		 * (2130903054) and adapter_item_dashboard_actions (2130903056), which is why the static
		 * block jumps from 054 to 056 there.
		 */
		public static final int activity_video_play_view = 2130903055;
		public static final int adapter_item_dashboard_actions;
		public static final int adapter_item_more_spinner;
		public static final int adapter_item_review_header;
		public static final int adapter_item_sort_spinner = 2130903059;
		public static final int add_account_device_dialog;
		public static final int add_account_device_layout;
		public static final int add_folder_grid_item;
		public static final int alert_account_lock = 2130903063;
		public static final int alert_button = 2130903064;
		public static final int alert_custom = 2130903065;
		public static final int alert_settings;
		public static final int bottom_tool_bar;
		public static final int cloud_accounts;
		public static final int cloud_accounts_activity;
		public static final int cloud_accounts_source;
		public static final int cloud_login;
		public static final int cloud_reauthentication = 2130903072;
		/**
		 * com_facebook_activity_layout, com_facebook_login_fragment and
		 * com_facebook_tooltip_bubble are inline and consecutive, 2130903073 to 2130903075, so
		 * callers carry copies of these numbers.
		 */
		public static final int com_facebook_activity_layout = 2130903073;
		public static final int com_facebook_login_fragment = 2130903074;
		public static final int com_facebook_tooltip_bubble = 2130903075;
		public static final int dashboard_action_activity_list = 2130903076;
		public static final int dashboard_bar_graph_item;
		public static final int dashboard_clean_dev_view;
		public static final int dashboard_graph_container;
		public static final int dashboard_pie_chart;
		public static final int dashboard_space_section_view;
		public static final int device_management = 2130903082;
		public static final int device_management_new;
		public static final int device_unlink_dialog = 2130903084;
		public static final int download_error_report;
		public static final int download_error_report_listview;
		public static final int dropdown_main_subnav = 2130903087;
		public static final int dropdown_subnav_listview = 2130903088;
		public static final int empty_view;
		public static final int error_popup_confirmpassword = 2130903090;
		public static final int error_popup_email = 2130903091;
		public static final int error_popup_email_signup = 2130903092;
		public static final int error_popup_forgot_password = 2130903093;
		public static final int error_popup_general = 2130903094;
		public static final int error_popup_password = 2130903095;
		public static final int event_tag_oobe = 2130903096;
		public static final int event_tagging;
		public static final int event_tagging_edit = 2130903098;
		public static final int facebook_login = 2130903099;
		public static final int feedback;
		public static final int feedback_nps_rating_item = 2130903101;
		public static final int feedback_nps_user_input = 2130903102;
		public static final int filter;
		public static final int filter_expand_child;
		public static final int filter_expand_header;
		public static final int filter_section_tablet;
		public static final int force_upgrade_dialog = 2130903107;
		public static final int forgot_password;
		public static final int fragment_source_account;
		public static final int fragment_source_device;
		public static final int fragment_splash_screen = 2130903111;
		public static final int fullview_playbutton;
		public static final int grid_view;
		public static final int gridviewitem;
		public static final int header = 2130903115;
		public static final int header_button_item;
		public static final int header_inner = 2130903117;
		public static final int header_view;
		public static final int home_header = 2130903119;
		public static final int horz_scroll_menu = 2130903120;
		public static final int image_preview_item;
		public static final int layout_adddevice_three_icons = 2130903122;
		public static final int layout_adddevice_two_icon;
		public static final int layout_feedback = 2130903124;
		public static final int layout_feedback_new = 2130903125;
		public static final int layout_icon_controller;
		public static final int link_device_footer = 2130903127;
		public static final int list_item_duplicate_file;
		public static final int list_view;
		public static final int list_view_sources;
		public static final int list_view_sources_account;
		public static final int list_view_sources_device;
		public static final int listview_header = 2130903133;
		public static final int listview_source_account_header = 2130903134;
		public static final int listview_source_header = 2130903135;
		public static final int main_controller = 2130903136;
		public static final int menuitems = 2130903137;
		/**
		 * The six messenger_button_send_ layouts are inline and run from 2130903138 (blue_large)
		 * to 2130903143 (white_small) in declaration order.
		 */
		public static final int messenger_button_send_blue_large = 2130903138;
		public static final int messenger_button_send_blue_round = 2130903139;
		public static final int messenger_button_send_blue_small = 2130903140;
		public static final int messenger_button_send_white_large = 2130903141;
		public static final int messenger_button_send_white_round = 2130903142;
		public static final int messenger_button_send_white_small = 2130903143;
		public static final int monitored_folder_list_item;
		public static final int more_features_menu = 2130903145;
		public static final int notification_inapp;
		public static final int oobe_tour = 2130903147;
		public static final int password_strength = 2130903148;
		public static final int popup_horizontal;
		public static final int progress_dialog_layout;
		public static final int settings;
		public static final int settings_item_list;
		public static final int settings_new;
		public static final int share_app_list;
		public static final int share_dialog_custom_header = 2130903155;
		/**
		 * signin, signin_signup, signinsignup, signout and signup are five separate blank finals,
		 * set to 2130903156 through 2130903160 in the static block. signin_signup and signinsignup
		 * differ only by an underscore, yet they resolve to different ids, 2130903157 and
		 * 2130903158.
		 */
		public static final int signin;
		public static final int signin_signup;
		public static final int signinsignup;
		public static final int signout;
		public static final int signup;
		public static final int sort_by_child_list_item;
		public static final int sort_by_header_list_item;
		public static final int sort_by_list;
		public static final int sort_main_view;
		/**
		 * Inline at 2130903165, between the blank finals sort_main_view (2130903164) and sources
		 * (2130903166).
		 */
		public static final int sort_menu = 2130903165;
		public static final int sources;
		public static final int sources_tab;
		public static final int success_message_adding_cloudaccounts = 2130903168;
		public static final int success_popup_cloud = 2130903169;
		public static final int success_popup_generalscreen = 2130903170;
		public static final int tab_header = 2130903171;
		public static final int tag = 2130903172;
		public static final int tag_feature = 2130903173;
		public static final int tool_bar = 2130903174;
		public static final int unified_doc_list_heading = 2130903175;
		public static final int unified_document;
		public static final int unified_document_list;
		public static final int unlink_device;
		public static final int video_player;
		public static final int video_preview_activity;
		public static final int view_dashboard_list_section;
		public static final int view_sort_spinner;
		public static final int webview;

		static {
			// Runs when LayoutRes is first initialized and gives each blank final its value. The
			// inline fields do not appear here, so the listed values skip wherever an inline field
			// occupies the number, for example from cloud_login (2130903071) straight to
			// dashboard_bar_graph_item (2130903077).
			about_settings = 2130903040;
			account_settings = 2130903041;
			activity_actions_full_view = 2130903042;
			activity_add_folder = 2130903043;
			activity_dashboard = 2130903044;
			activity_dashboard_clean_view = 2130903045;
			activity_dashboard_data_view = 2130903046;
			activity_duplicate_file = 2130903047;
			activity_file_info = 2130903049;
			activity_googledrive_login = 2130903050;
			activity_manage_duplicates = 2130903051;
			activity_monitored_folders = 2130903052;
			activity_privacy_check = 2130903053;
			activity_splash_screen = 2130903054;
			adapter_item_dashboard_actions = 2130903056;
			adapter_item_more_spinner = 2130903057;
			adapter_item_review_header = 2130903058;
			add_account_device_dialog = 2130903060;
			add_account_device_layout = 2130903061;
			add_folder_grid_item = 2130903062;
			alert_settings = 2130903066;
			bottom_tool_bar = 2130903067;
			cloud_accounts = 2130903068;
			cloud_accounts_activity = 2130903069;
			cloud_accounts_source = 2130903070;
			cloud_login = 2130903071;
			dashboard_bar_graph_item = 2130903077;
			dashboard_clean_dev_view = 2130903078;
			dashboard_graph_container = 2130903079;
			dashboard_pie_chart = 2130903080;
			dashboard_space_section_view = 2130903081;
			device_management_new = 2130903083;
			download_error_report = 2130903085;
			download_error_report_listview = 2130903086;
			empty_view = 2130903089;
			event_tagging = 2130903097;
			feedback = 2130903100;
			filter = 2130903103;
			filter_expand_child = 2130903104;
			filter_expand_header = 2130903105;
			filter_section_tablet = 2130903106;
			forgot_password = 2130903108;
			fragment_source_account = 2130903109;
			fragment_source_device = 2130903110;
			fullview_playbutton = 2130903112;
			grid_view = 2130903113;
			gridviewitem = 2130903114;
			header_button_item = 2130903116;
			header_view = 2130903118;
			image_preview_item = 2130903121;
			layout_adddevice_two_icon = 2130903123;
			layout_icon_controller = 2130903126;
			list_item_duplicate_file = 2130903128;
			list_view = 2130903129;
			list_view_sources = 2130903130;
			list_view_sources_account = 2130903131;
			list_view_sources_device = 2130903132;
			monitored_folder_list_item = 2130903144;
			notification_inapp = 2130903146;
			popup_horizontal = 2130903149;
			progress_dialog_layout = 2130903150;
			settings = 2130903151;
			settings_item_list = 2130903152;
			settings_new = 2130903153;
			share_app_list = 2130903154;
			signin = 2130903156;
			signin_signup = 2130903157;
			signinsignup = 2130903158;
			signout = 2130903159;
			signup = 2130903160;
			sort_by_child_list_item = 2130903161;
			sort_by_header_list_item = 2130903162;
			sort_by_list = 2130903163;
			sort_main_view = 2130903164;
			sources = 2130903166;
			sources_tab = 2130903167;
			unified_document = 2130903176;
			unified_document_list = 2130903177;
			unlink_device = 2130903178;
			video_player = 2130903179;
			video_preview_activity = 2130903180;
			view_dashboard_list_section = 2130903181;
			view_sort_spinner = 2130903182;
			// The last assignment. 2130903183 is the highest value among the LayoutRes fields,
			// whether inline or set in this block.
			webview = 2130903183;
		}
	}

	/**
	 * View identifiers in the same two forms. Many names here also appear in other nested classes
	 * with unrelated values, so the class name is part of what a reference means. grid_view is
	 * 2131362190 here, 2130903113 in LayoutRes and 2130837662 in DrawableRes; list_view is
	 * 2131362189, 2130903129 and 2130837709 respectively.
	 */
	public static final class IdRes {
		/**
		 * Button01 to Button04 carry the consecutive inline values 2131362290 to 2131362293, in
		 * declaration order.
		 */
		public static final int Button01 = 2131362290;
		public static final int Button02 = 2131362291;
		public static final int Button03 = 2131362292;
		public static final int Button04 = 2131362293;
		/**
		 * CloseDownload (2131362151) and CloseError (2131362156) are blank finals, so neither can
		 * be a switch case label. Comparing an int against them with == works as it does for
		 * inline fields.
		 */
		public static final int CloseDownload;
		public static final int CloseError;
		public static final int ContentRight = 2131362352;
		public static final int Contentleft = 2131362351;
		public static final int Contentscroll = 2131362332;
		public static final int Contentwrapper = 2131362334;
		public static final int DateModifiedHeading = 2131362282;
		/**
		 * Date_created (a blank final, 2131362461), date_created (2131362423) and created_date
		 * (2131361870) are three separate ids whose names differ only in case or word order.
		 */
		public static final int Date_created;
		public static final int DownloadTitle;
		public static final int DownloadTitleSub;
		public static final int Download_Icon = 2131362363;
		public static final int Download_file_wrapper = 2131362362;
		public static final int Download_lists = 2131362364;
		public static final int Download_status = 2131362377;
		public static final int ErrorDiscription;
		public static final int ErrorSetting;
		/**
		 * File_size (2131362460), file_size (2131362185) and filesize (2131362429) are three
		 * distinct blank finals. Choosing the wrong spelling compiles and yields another view id.
		 */
		public static final int File_size;
		public static final int LinearLayout01 = 2131362285;
		public static final int Linked_Date;
		public static final int MainMenu;
		public static final int Open_Source_License = 2131361830;
		public static final int Open_Source_details = 2131361832;
		public static final int Open_Source_icon = 2131361831;
		public static final int Search_Count;
		public static final int Search_wrapper;
		public static final int Selected_Sort;
		public static final int Selected_Sort_Arrow = 2131362224;
		public static final int Selected_Source;
		public static final int Selected_Source_Arrow = 2131362220;
		public static final int SlidingDrawer = 2131362287;
		public static final int Sort_wrapper;
		public static final int Source;
		public static final int SuccessDiscription;
		public static final int SuccessSetting;
		public static final int TabHeaderView = 2131361858;
		public static final int TabLinkLogo = 2131361990;
		public static final int TermsOfUse_icon = 2131361828;
		public static final int TermsOfUse_wrap;
		public static final int Terms_Of_Use = 2131361827;
		public static final int TextView01 = 2131362286;
		public static final int Tick_Ico;
		public static final int Total_document_count;
		public static final int about;
		public static final int about_settings;
		public static final int account_heading = 2131361974;
		public static final int account_settings;
		public static final int action_settings;
		public static final int add_device_account;
		public static final int add_device_acct_circle;
		public static final int add_device_acct_collapse_layout;
		public static final int add_device_acct_downarrow;
		public static final int add_device_acct_header_layout;
		public static final int add_device_acct_icon_below;
		public static final int add_device_acct_icon_left_one;
		public static final int add_device_acct_icon_left_two;
		public static final int add_device_acct_icon_right;
		public static final int add_device_acct_icon_top;
		/**
		 * add_device_acct_label is inline at 2131361907. The other add_device_acct_ ids are blank
		 * finals; for example, add_device_acct_main_layout is 2131361905 and
		 * add_device_acct_header_layout is 2131361906, just below it.
		 */
		public static final int add_device_acct_label = 2131361907;
		public static final int add_device_acct_main_layout;
		public static final int add_device_acct_relative;
		public static final int add_device_acct_remind_later;
		public static final int add_device_acct_remind_later_layout;
		public static final int add_device_acct_smiley;
		public static final int add_device_acct_status;
		public static final int add_device_acct_uparrow;
		public static final int add_device_acct_view_below;
		public static final int add_device_acct_view_left_one;
		public static final int add_device_acct_view_left_top_one;
		public static final int add_device_acct_view_left_top_two;
		public static final int add_device_acct_view_left_two;
		public static final int add_device_acct_view_right;
		public static final int add_device_acct_view_top;
		public static final int add_device_acct_view_top_right;
		public static final int add_device_dialog_cancel;
		public static final int add_device_dialog_download_link;
		public static final int add_device_dialog_download_link_text = 2131361901;
		public static final int add_device_dialog_header = 2131361900;
		public static final int add_device_dialog_link_details = 2131361904;
		public static final int add_device_dialog_login_details = 2131361903;
		public static final int add_device_dialog_share;
		public static final int add_device_tool_tip_text_pc;
		public static final int add_device_tool_tip_text_phone;
		public static final int add_device_tool_tip_text_tablet;
		public static final int add_tagbtn;
		public static final int addaccount;
		public static final int agreement;
		public static final int agreemnet_cont;
		public static final int alertImageId;
		public static final int alert_button_layout = 2131361946;
		public static final int alert_icon = 2131361943;
		public static final int alert_note;
		public static final int alert_note_wrapper = 2131361936;
		public static final int alert_title = 2131361944;
		public static final int alert_title_layout = 2131361942;
		public static final int all;
		public static final int allSource = 2131362077;
		public static final int alphabetical;
		public static final int alphabetical_wrap = 2131362431;
		public static final int anonymous_usage_info = 2131361834;
		public static final int anonymous_usage_info_details = 2131361836;
		public static final int anonymous_usage_info_toggler;
		public static final int anonymous_usage_info_wrap = 2131361833;
		public static final int appimage = 2131362386;
		public static final int apply;
		public static final int apply_botton;
		public static final int appversion;
		public static final int arrow;
		public static final int arrow_pointer = 2131362313;
		public static final int arrow_pointer1 = 2131362318;
		public static final int arrow_pointer2 = 2131362324;
		public static final int arrow_up;
		public static final int automatic = 2131361798;
		public static final int back;
		public static final int backImg = 2131361862;
		public static final int barContainer;
		public static final int barGraph;
		public static final int battery_settings;
		public static final int bottom = 2131361810;
		public static final int bottomSection;
		public static final int bottomToolBar;
		public static final int box_count = 2131361807;
		public static final int btnAction;
		public static final int btnClose;
		public static final int btnContainer = 2131362510;
		public static final int btnDelete;
		public static final int btnFreeUpStorage;
		public static final int btnFullScreen;
		public static final int btnMakePrivate;
		public static final int btnManageDuplicates;
		public static final int btnNext;
		/**
		 * btnNoThanks (2131362115) and btnSubmit (2131362114) are inline constants that are
		 * numerically adjacent in reverse of their declaration order.
		 */
		public static final int btnNoThanks = 2131362115;
		public static final int btnNotNow = 2131362250;
		public static final int btnProvideFeedback = 2131362249;
		public static final int btnRateApp = 2131362247;
		public static final int btnRecommendFriends = 2131362248;
		public static final int btnSeeDuplicate;
		public static final int btnSeeFullView;
		public static final int btnSendFeedback = 2131361866;
		public static final int btnSubmit = 2131362114;
		public static final int btn_add_folder;
		public static final int btncreateaccount;
		public static final int btnsignUp;
		public static final int btnsignin;
		public static final int btnsignout;
		public static final int build = 2131361820;
		public static final int build_icon = 2131361821;
		public static final int build_version;
		public static final int build_wrap = 2131361819;
		public static final int button = 2131361808;
		public static final int buttonCancel = 2131362064;
		public static final int buttonContainer = 2131361860;
		public static final int buttonLogin = 2131361999;
		public static final int buttonYes = 2131362063;
		public static final int button_group = 2131362408;
		public static final int button_wrapper = 2131361988;
		public static final int buttons = 2131362076;
		public static final int byAccount = 2131362078;
		public static final int byDevice = 2131362079;
		public static final int calendarIcon = 2131362096;
		/**
		 * cancel, cancelButton and cancel_button are separate blank finals set to 2131361940,
		 * 2131362125 and 2131362120. StringRes.cancel is yet another value, 2131099741.
		 */
		public static final int cancel;
		public static final int cancelButton;
		public static final int cancelDownload;
		public static final int cancel_button;
		public static final int cancel_wrapper = 2131362421;
		public static final int center = 2131361813;
		public static final int checkbox;
		public static final int child;
		public static final int chkState;
		public static final int cleanInfoContainer;
		public static final int cleanSuccessContainer;
		public static final int cleanTextContainer = 2131362020;
		public static final int cleanView;
		public static final int clear_download;
		public static final int close;
		public static final int close1 = 2131361996;
		public static final int close_icon;
		public static final int close_old = 2131361997;
		public static final int close_survey = 2131362110;
		public static final int cloudLogin;
		public static final int cloud_accounts_fragment;
		public static final int cloud_main_heading = 2131361967;
		public static final int cloud_wrapper = 2131361992;
		public static final int cloudaccremove;
		public static final int cloudlist;
		public static final int com_facebook_body_frame = 2131362002;
		public static final int com_facebook_button_xout = 2131362004;
		public static final int com_facebook_fragment_container = 2131362000;
		public static final int com_facebook_login_activity_progress_bar = 2131362001;
		public static final int com_facebook_tooltip_bubble_view_bottom_pointer = 2131362006;
		public static final int com_facebook_tooltip_bubble_view_text_body = 2131362005;
		public static final int com_facebook_tooltip_bubble_view_top_pointer = 2131362003;
		public static final int common_error;
		public static final int confirm_password;
		public static final int confirm_password_error;
		public static final int container;
		public static final int content;
		public static final int content1 = 2131362060;
		public static final int content2 = 2131362061;
		public static final int content3 = 2131362062;
		public static final int contentLayout = 2131362288;
		public static final int content_EventTag = 2131362325;
		public static final int content_EventTag_sub = 2131362326;
		public static final int content_filter = 2131362319;
		public static final int content_filter_sub = 2131362320;
		public static final int content_sub = 2131362314;
		public static final int content_wrapper = 2131362042;
		public static final int created_date;
		public static final int ct_unlike_text;
		public static final int customview;
		public static final int date;
		public static final int date_Modified_wrap = 2131362425;
		public static final int date_created;
		public static final int date_created_wrap = 2131362422;
		public static final int date_modified;
		public static final int datecontainer;
		public static final int delete;
		public static final int deleteBtnContainer;
		public static final int deleteContainer;
		public static final int deleteIcon = 2131361949;
		public static final int delete_section = 2131362486;
		public static final int device_icon;
		public static final int device_info = 2131362275;
		public static final int device_management_checkbox = 2131362047;
		public static final int device_name;
		public static final int devicelist;
		public static final int devicemanagement_text = 2131362048;
		public static final int devicename;
		public static final int devicename_textbox;
		public static final int devicetypenamefilesize;
		/**
		 * devider, devider1 to devider4 and devider_two are all inline. Their values are
		 * 2131362339, 2131361975, 2131361979, 2131361983, 2131361987 and 2131362346, so the
		 * numeric suffixes do not follow the numbering.
		 */
		public static final int devider = 2131362339;
		public static final int devider1 = 2131361975;
		public static final int devider2 = 2131361979;
		public static final int devider3 = 2131361983;
		public static final int devider4 = 2131361987;
		public static final int devider_two = 2131362346;
		public static final int display_always = 2131361799;
		public static final int divider_horizondal = 2131361939;
		public static final int divider_horizontal = 2131361945;
		public static final int doc_list_view;
		public static final int document_count = 2131362464;
		public static final int document_created;
		public static final int document_details = 2131362473;
		public static final int document_details_wrapper = 2131362471;
		public static final int document_name;
		public static final int document_size;
		public static final int document_source;
		public static final int documents;
		public static final int dots = 2131362401;
		public static final int download;
		public static final int downloadContainer;
		public static final int downloadDiscription;
		public static final int downloadText = 2131361952;
		public static final int download_Progress;
		public static final int download_Status;
		public static final int download_error_list = 2131362170;
		public static final int download_pressed = 2131362484;
		public static final int download_section = 2131362482;
		public static final int download_status_image;
		public static final int download_wrapper;
		public static final int downloadbar;
		public static final int downloadbg = 2131362144;
		public static final int downloadicon = 2131361951;
		public static final int driveButton;
		public static final int driveicon = 2131361984;
		public static final int dropDownContents;
		public static final int dropbox;
		public static final int dropboxButton;
		public static final int dropboxicon = 2131361976;
		public static final int dummyGraphItemForHeight = 2131361848;
		public static final int duplicate_info_panel;
		public static final int editDeviceName;
		public static final int editIcon_wrapper = 2131362450;
		public static final int editLocation;
		public static final int edit_Ico;
		public static final int editbutton;
		public static final int edittext_usertag;
		public static final int edtconfrmpassword;
		public static final int edtemail;
		public static final int edtemailid;
		public static final int edtpassword;
		public static final int emailText = 2131361839;
		public static final int email_Icon = 2131361838;
		public static final int email_error;
		public static final int email_id;
		public static final int enable_log_settings;
		public static final int errorIcon = 2131362154;
		public static final int errorSection;
		public static final int error_list;
		public static final int error_popup;
		public static final int error_popup_arrow = 2131362086;
		public static final int error_popup_email_signup;
		public static final int errorgeneral;
		public static final int eventTag_menus = 2131362323;
		public static final int eventTaggingItem = 2131362093;
		public static final int event_tag_oobe;
		public static final int eventtag;
		public static final int eventtag_edit;
		public static final int expandable_list;
		public static final int facebook;
		public static final int facebook_button;
		public static final int facebookicon = 2131361980;
		public static final int fav = 2131361964;
		public static final int favicon;
		public static final int favorite;
		public static final int favorite_Icon = 2131362454;
		public static final int favorite_Icon_active = 2131362455;
		public static final int favorite_pressed;
		public static final int favorite_section = 2131362480;
		public static final int favorites;
		public static final int favouriteConainer;
		public static final int fbloginwebview = 2131362104;
		public static final int feedback_container = 2131362105;
		public static final int feedback_content = 2131361864;
		public static final int feedback_contentbox;
		public static final int feedback_heading;
		public static final int feedback_settings;
		public static final int feedback_subheading;
		public static final int feedbackmain_heading;
		/**
		 * fileInfo (2131362181) and fileinfo (2131362212) differ only in case. fileName
		 * (2131362182), file_name (2131362070) and filename (2131361867) are three more separate
		 * ids.
		 */
		public static final int fileInfo;
		public static final int fileName;
		public static final int fileSizeHeading = 2131362281;
		public static final int file_name;
		public static final int file_size;
		public static final int filecount;
		public static final int fileinfo;
		public static final int fileinfo_wrapper = 2131362221;
		public static final int filelist;
		public static final int filename;
		public static final int filepath;
		public static final int filesize;
		public static final int filesize_wrap = 2131362428;
		public static final int fillter = 2131362445;
		public static final int filter;
		public static final int filterBySort_Heading = 2131362222;
		public static final int filterBySource_Heading = 2131362218;
		public static final int filterBySource_wrapper;
		public static final int filterIcon;
		public static final int filterMenuDropdown = 2131362075;
		public static final int filter_list;
		public static final int filter_menus = 2131362317;
		public static final int filter_wrapper;
		public static final int finishButton;
		public static final int firstPage;
		public static final int folderlist;
		public static final int folderlocation = 2131362338;
		public static final int folders_grid_view;
		public static final int footer = 2131361970;
		public static final int footer_inner = 2131362056;
		public static final int footer_inner_bottom = 2131362059;
		public static final int forgotHeading = 2131362043;
		public static final int forgot_password;
		public static final int forgotpasswordfield;
		public static final int fourthpage;
		public static final int fragmentContainerAction;
		public static final int fragmentContainerRecentActivity;
		public static final int gallery_heading;
		public static final int gallerygrid;
		public static final int gallerylist = 2131362160;
		public static final int glosse_effect;
		public static final int google_drive;
		/**
		 * google_driver is inline at 2131361985. google_drive, declared just above, is a blank
		 * final set to 2131361993, a different id.
		 */
		public static final int google_driver = 2131361985;
		public static final int got_It;
		public static final int graphContaienr;
		public static final int graphFillView;
		public static final int graphLeftLabel;
		public static final int graphSection;
		public static final int grid_view = 2131362190;
		public static final int gridheader = 2131362141;
		public static final int gridimg;
		public static final int gridthumpnail;
		public static final int guide;
		public static final int gvDuplicates;
		public static final int hamburger_menu = 2131362312;
		public static final int header;
		public static final int headerCenterContent = 2131362228;
		public static final int headerCenterSubTextView;
		public static final int headerCenterTextView;
		public static final int headerContainer = 2131362225;
		public static final int headerLeftMenu;
		public static final int headerLeftTextView;
		public static final int headerRightButtonContainer;
		public static final int headerTextView;
		public static final int headerView;
		public static final int headerlayout = 2131362187;
		public static final int heading = 2131361973;
		public static final int headingMain = 2131362447;
		public static final int headingSub = 2131362448;
		public static final int heading_device;
		public static final int heading_size;
		public static final int help_settings;
		public static final int home_header = 2131362049;
		public static final int icon;
		public static final int icon_old = 2131362176;
		public static final int icons;
		public static final int icons_list;
		public static final int imageContainer = 2131361852;
		public static final int imageView1 = 2131361888;
		public static final int imageView2;
		public static final int image_info;
		public static final int imageback;
		public static final int imagefront;
		public static final int imageview = 2131361892;
		public static final int img = 2131362267;
		public static final int imgtick;
		public static final int indicator = 2131362356;
		public static final int indicatorParent;
		public static final int indicatorTick;
		public static final int indicatorToggle;
		public static final int indicatorView = 2131362109;
		public static final int infoIcon;
		public static final int inline = 2131361811;
		public static final int inner_wrapper = 2131362066;
		public static final int intellogo = 2131362233;
		public static final int intelsecurity = 2131361889;
		public static final int ivArrowNext;
		public static final int ivArrowPrev;
		public static final int ivBtn;
		public static final int ivCancelDownlaod;
		public static final int ivIcon;
		public static final int ivProgressLoader;
		public static final int ivRemove;
		public static final int ivSelectedDevice;
		public static final int ivSource;
		public static final int ivSpinner;
		public static final int ivThumb;
		public static final int ivThumbnail;
		public static final int iv_image;
		public static final int iv_src;
		public static final int iv_src_bg;
		public static final int iv_src_bg_imageOne = 2131362245;
		public static final int iv_src_bg_imageTwo = 2131362246;
		public static final int iv_status;
		public static final int iv_status_two;
		public static final int labelContainer = 2131362022;
		public static final int labelFillPercent;
		public static final int labelGraphTop;
		public static final int labelLeft = 2131362036;
		public static final int labelRight = 2131362039;
		public static final int large = 2131361801;
		public static final int last_sync;
		public static final int layoutSelectedItem;
		public static final int learnMore;
		public static final int left = 2131361814;
		public static final int leftColumn = 2131362266;
		public static final int leftContent;
		public static final int linkDevice;
		public static final int link_section = 2131362050;
		public static final int list = 2131362238;
		public static final int listContainer;
		public static final int list_view = 2131362189;
		public static final int list_wrap = 2131362468;
		public static final int listimageview;
		public static final int listview_device = 2131362081;
		public static final int listviewarrow = 2131362273;
		public static final int llTextContent = 2131362260;
		public static final int ll_share_Icon = 2131362457;
		public static final int loading;
		public static final int locatedOn;
		public static final int location;
		public static final int lock_icon = 2131361937;
		public static final int lvItems;
		public static final int lvSortList;
		public static final int main;
		public static final int mainContent = 2131362014;
		public static final int mainMenuDropdown = 2131362298;
		public static final int main_heading = 2131362067;
		/**
		 * mdActiveViewPosition and the other md ids are inline. mdContent is 2131361792, mdMenu
		 * 2131361793, md__content 2131361794, md__menu 2131361795, md__drawer 2131361796 and
		 * mdActiveViewPosition 2131361797.
		 */
		public static final int mdActiveViewPosition = 2131361797;
		public static final int mdContent = 2131361792;
		public static final int mdMenu = 2131361793;
		public static final int md__content = 2131361794;
		public static final int md__drawer = 2131361796;
		public static final int md__menu = 2131361795;
		public static final int menu = 2131362234;
		public static final int menu_Selection = 2131362080;
		public static final int menu_more;
		public static final int menuheader = 2131362235;
		public static final int message;
		public static final int messenger_send_button = 2131362294;
		public static final int mob_home_header = 2131362041;
		public static final int mobile_data;
		public static final int modified_date;
		public static final int monitor_location;
		public static final int more;
		public static final int moreContainer;
		public static final int moreIcon;
		public static final int moreOverlay;
		public static final int moreSpinner;
		public static final int myvideoview = 2131361891;
		public static final int never_display = 2131361800;
		public static final int new_content_available = 2131362374;
		public static final int nil = 2131362462;
		public static final int nil1 = 2131362463;
		public static final int normal = 2131361802;
		public static final int normal_list;
		public static final int note = 2131362344;
		public static final int notification_in_app;
		public static final int notification_inapp_text;
		public static final int notification_settings = 2131362371;
		public static final int notification_subOne = 2131362373;
		public static final int notification_sub_main = 2131362372;
		public static final int npsRatingContainer = 2131362252;
		public static final int one_down_parent = 2131362244;
		public static final int oobe_tour;
		/**
		 * oobe_tour1_next, oobe_tour2_next and oobe_tour3_next are blank finals set to 2131362315,
		 * 2131362321 and 2131362327. Each is six above the previous one.
		 */
		public static final int oobe_tour1_next;
		public static final int oobe_tour2_next;
		public static final int oobe_tour3_next;
		public static final int openSource_wrap;
		public static final int open_graph = 2131361804;
		public static final int optionlayout;
		public static final int os_icons = 2131362407;
		public static final int overlay;
		public static final int page = 2131361805;
		public static final int page_indicator_layout = 2131362404;
		public static final int pas_msg1 = 2131362328;
		public static final int pas_msg3 = 2131362329;
		public static final int password_error;
		public static final int photos;
		public static final int pieCharContainer;
		public static final int pieChart;
		public static final int pieChartContainer;
		public static final int playControl;
		public static final int playOrDownlaodView;
		public static final int playbutton;
		public static final int previewViewPager;
		public static final int previewbackbutton;
		public static final int privacy_heading = 2131362057;
		public static final int privacy_heading_sub;
		public static final int privacy_policy;
		public static final int privacy_policy_icon = 2131361825;
		public static final int privacy_policy_wrap = 2131361823;
		public static final int progress = 2131362331;
		/**
		 * progressBar (2131362017), progressBar1 (2131361857) and progressbar (2131362133) are
		 * three separate blank finals, told apart only by case and a digit.
		 */
		public static final int progressBar;
		public static final int progressBar1;
		public static final int progressLayout;
		public static final int progressbar;
		public static final int radioBtn;
		public static final int radioGroups;
		public static final int radioLink;
		public static final int radioNotLink = 2131362055;
		public static final int rate_settings;
		public static final int reAuth_content;
		public static final int re_login;
		public static final int refresh = 2131362308;
		public static final int refreshIcon;
		public static final int refresh_icon = 2131362191;
		public static final int refresh_wrapper;
		public static final int relativeLayout1 = 2131361969;
		public static final int relativeback;
		public static final int rememberitnow;
		public static final int remove_cloud_account;
		public static final int resetpassword;
		public static final int right = 2131361815;
		public static final int rightContent;
		public static final int rl_add_device_dialog;
		public static final int rl_unlink_device = 2131362492;
		public static final int rv_image;
		public static final int rv_sublayout_one = 2131362240;
		public static final int rv_sublayout_two = 2131362241;
		public static final int rv_two_images;
		public static final int safe_secure = 2131362396;
		public static final int saveSettings;
		public static final int scetionheaderrow;
		public static final int searchCancel;
		public static final int searchClose;
		public static final int searchCloseIcon_view1;
		public static final int searchIcon;
		public static final int searchTextbox;
		public static final int searchTextbox_view1;
		public static final int searchView1;
		public static final int secondpage;
		public static final int sectionContainer = 2131362034;
		public static final int select;
		public static final int selectMode;
		public static final int select_alphabetical;
		public static final int select_cancel;
		public static final int select_created;
		public static final int select_filesize;
		public static final int select_heading;
		public static final int select_icon = 2131362375;
		public static final int select_modify;
		public static final int selection;
		public static final int selection_arrow;
		public static final int selection_arrow_documents;
		public static final int selection_arrow_favorites;
		public static final int selection_arrow_photos;
		public static final int selection_arrow_videos;
		public static final int setting_battery_section;
		public static final int setting_wifi_or_mob;
		public static final int setting_wifi_section;
		public static final int settingsMain = 2131362353;
		public static final int settings_heading;
		public static final int settings_lists = 2131362355;
		public static final int share;
		public static final int shareContainer;
		public static final int share_Icon = 2131361954;
		public static final int share_Icon_active = 2131362458;
		public static final int share_feedback;
		public static final int share_section = 2131362485;
		public static final int share_settings;
		public static final int shareitem = 2131362387;
		public static final int sharingstatus;
		public static final int signout;
		public static final int signup_content = 2131362417;
		public static final int size;
		public static final int slideButton = 2131362289;
		public static final int small = 2131361803;
		public static final int sort;
		public static final int sortByHolder;
		public static final int sortByView;
		public static final int sortIcon = 2131362305;
		public static final int sortIconArrow;
		public static final int sortSeperator = 2131361896;
		public static final int sortSpinnerContainer;
		public static final int sort_menu;
		public static final int sort_wrapper;
		public static final int source;
		public static final int source_icon;
		public static final int source_list = 2131362084;
		public static final int sourceheaderrow = 2131362435;
		public static final int sourceheaderrow_account = 2131362436;
		public static final int sourcename = 2131362269;
		public static final int sources_heading;
		public static final int spaceSection;
		public static final int spinnerContainer;
		public static final int splash_logo = 2131362398;
		public static final int standard = 2131361809;
		public static final int status;
		public static final int subTitle = 2131362389;
		public static final int sub_title;
		public static final int submit;
		public static final int subnav_dropdown = 2131362083;
		public static final int successAlert;
		public static final int successIcon = 2131362149;
		public static final int successSection;
		public static final int success_popup;
		public static final int success_tick;
		public static final int survey = 2131362111;
		public static final int survey_desc = 2131362251;
		public static final int survey_title = 2131362112;
		public static final int sync_status;
		public static final int tabgallery = 2131362443;
		public static final int tabgalleryheader = 2131362441;
		public static final int tabgridview = 2131362444;
		public static final int tabhomehead = 2131362232;
		public static final int tableRow1;
		public static final int tablogo = 2131362442;
		public static final int tabsContaienr;
		public static final int tag;
		public static final int tagConainer;
		public static final int tag_feature;
		public static final int tag_overlay = 2131362446;
		public static final int tag_pressed = 2131362479;
		public static final int tag_section = 2131362478;
		public static final int taggsection;
		public static final int tagicon = 2131361960;
		public static final int tags;
		public static final int textView1;
		public static final int thirdpage;
		public static final int tickbutton;
		public static final int title;
		public static final int titleContainer = 2131362514;
		public static final int toolbar = 2131362466;
		public static final int top = 2131361812;
		public static final int topContent = 2131362052;
		public static final int tour_settings;
		public static final int tourfirstpage;
		public static final int tvCancelSelection;
		public static final int tvCleanableSize = 2131362021;
		public static final int tvCount;
		public static final int tvErrorMessage;
		public static final int tvFileName;
		public static final int tvHeading;
		public static final int tvInputField = 2131362113;
		public static final int tvLabel;
		public static final int tvMore;
		public static final int tvName;
		public static final int tvNoDuplicates;
		public static final int tvOldAppFiles = 2131362025;
		public static final int tvPhotos;
		public static final int tvSettingsTitle;
		public static final int tvSettingsTitleSub;
		public static final int tvSize;
		public static final int tvSource;
		public static final int tvSystemJunk = 2131362023;
		public static final int tvTempFiles = 2131362024;
		public static final int tvTitle = 2131362124;
		public static final int tvVideos;
		public static final int tv_device_status;
		public static final int tv_duplicate_count;
		public static final int tv_duplicate_size;
		public static final int tv_duplicate_source;
		public static final int tv_folder_name;
		public static final int tv_folder_path;
		public static final int txtdate;
		public static final int txterror;
		public static final int txtfilename;
		public static final int txtheader;
		public static final int txtpassword_error;
		public static final int txtprogressdata;
		public static final int txtsize;
		public static final int txtuser;
		public static final int unilinkDevice_contentarea = 2131362488;
		public static final int unilink_heading;
		public static final int unknown = 2131361806;
		public static final int unlink_devices;
		public static final int uparrow = 2131362309;
		public static final int user_photo = 2131362335;
		public static final int userid;
		public static final int userimage = 2131362236;
		public static final int valueLeft;
		public static final int valueRight;
		public static final int version;
		public static final int videos;
		public static final int viewLine = 2131362026;
		/**
		 * viewPager (2131362403) and viewpager (2131362438) differ only in case. The static block
		 * assigns both, and they are not interchangeable.
		 */
		public static final int viewPager;
		public static final int viewpager;
		public static final int wait;
		/**
		 * webView (2131362520) and webView1 (2131361874) are blank finals in this class.
		 * LayoutRes.webview is a separate value, 2130903183.
		 */
		public static final int webView;
		public static final int webView1;
		public static final int wifi_mob;
		public static final int wrapper_below = 2131362074;
		public static final int wrapper_filter_fileinfo = 2131362215;
		public static final int wrapper_top = 2131362069;
		public static final int wvfeedback = 2131361865;
		public static final int xd1_logo = 2131361972;
		public static final int xd1videoview;

		static {
			// Follows the declaration order of the blank finals: capitalized names such as
			// CloseDownload come first, then the lower-case names from about onward. Because IdRes
			// is initialized on its own, this block runs on the first read of any of its blank
			// finals. Reads of its inline fields alone never run it.
			CloseDownload = 2131362151;
			CloseError = 2131362156;
			Date_created = 2131362461;
			DownloadTitle = 2131362365;
			DownloadTitleSub = 2131362366;
			ErrorDiscription = 2131362155;
			ErrorSetting = 2131362157;
			File_size = 2131362460;
			Linked_Date = 2131362491;
			MainMenu = 2131361966;
			Search_Count = 2131362158;
			Search_wrapper = 2131362194;
			Selected_Sort = 2131362223;
			Selected_Source = 2131362219;
			Sort_wrapper = 2131362217;
			Source = 2131362072;
			SuccessDiscription = 2131362150;
			SuccessSetting = 2131362152;
			TermsOfUse_wrap = 2131361826;
			Tick_Ico = 2131362452;
			Total_document_count = 2131362459;
			about = 2131362347;
			about_settings = 2131362382;
			account_settings = 2131361837;
			action_settings = 2131362521;
			add_device_account = 2131362161;
			add_device_acct_circle = 2131361930;
			add_device_acct_collapse_layout = 2131361911;
			add_device_acct_downarrow = 2131361910;
			add_device_acct_header_layout = 2131361906;
			add_device_acct_icon_below = 2131361913;
			add_device_acct_icon_left_one = 2131361918;
			add_device_acct_icon_left_two = 2131361919;
			add_device_acct_icon_right = 2131361921;
			add_device_acct_icon_top = 2131361927;
			add_device_acct_main_layout = 2131361905;
			add_device_acct_relative = 2131361929;
			add_device_acct_remind_later = 2131361909;
			add_device_acct_remind_later_layout = 2131361908;
			add_device_acct_smiley = 2131361931;
			add_device_acct_status = 2131361932;
			add_device_acct_uparrow = 2131361928;
			add_device_acct_view_below = 2131361912;
			add_device_acct_view_left_one = 2131361914;
			add_device_acct_view_left_top_one = 2131361916;
			add_device_acct_view_left_top_two = 2131361917;
			add_device_acct_view_left_two = 2131361915;
			add_device_acct_view_right = 2131361920;
			add_device_acct_view_top = 2131361922;
			add_device_acct_view_top_right = 2131361926;
			add_device_dialog_cancel = 2131361898;
			add_device_dialog_download_link = 2131361902;
			add_device_dialog_share = 2131361899;
			add_device_tool_tip_text_pc = 2131361925;
			add_device_tool_tip_text_phone = 2131361923;
			add_device_tool_tip_text_tablet = 2131361924;
			add_tagbtn = 2131362453;
			addaccount = 2131362437;
			agreement = 2131362414;
			agreemnet_cont = 2131362415;
			alertImageId = 2131362090;
			alert_note = 2131361938;
			all = 2131362202;
			alphabetical = 2131362432;
			anonymous_usage_info_toggler = 2131361835;
			apply = 2131362082;
			apply_botton = 2131362121;
			appversion = 2131362348;
			arrow = 2131362477;
			arrow_up = 2131362091;
			back = 2131361817;
			barContainer = 2131362011;
			barGraph = 2131361847;
			battery_settings = 2131362369;
			bottomSection = 2131361849;
			bottomToolBar = 2131362164;
			btnAction = 2131361895;
			btnClose = 2131361861;
			btnDelete = 2131361856;
			btnFreeUpStorage = 2131362027;
			btnFullScreen = 2131362516;
			btnMakePrivate = 2131361887;
			btnManageDuplicates = 2131362033;
			btnNext = 2131362046;
			btnSeeDuplicate = 2131362512;
			btnSeeFullView = 2131362511;
			btn_add_folder = 2131361886;
			btncreateaccount = 2131362416;
			btnsignUp = 2131362402;
			btnsignin = 2131362394;
			btnsignout = 2131362409;
			build_version = 2131361822;
			cancel = 2131361940;
			cancelButton = 2131362125;
			cancelDownload = 2131362147;
			cancel_button = 2131362120;
			checkbox = 2131362258;
			child = 2131362122;
			chkState = 2131362213;
			cleanInfoContainer = 2131362019;
			cleanSuccessContainer = 2131362018;
			cleanView = 2131361850;
			clear_download = 2131362367;
			close = 2131361873;
			close_icon = 2131362065;
			cloudLogin = 2131361995;
			cloud_accounts_fragment = 2131361991;
			cloudaccremove = 2131362279;
			cloudlist = 2131362131;
			common_error = 2131362393;
			confirm_password = 2131362085;
			confirm_password_error = 2131362413;
			container = 2131362397;
			content = 2131361971;
			created_date = 2131361870;
			ct_unlike_text = 2131362497;
			customview = 2131362123;
			date = 2131362097;
			date_created = 2131362423;
			date_modified = 2131362426;
			datecontainer = 2131362095;
			delete = 2131361941;
			deleteBtnContainer = 2131361881;
			deleteContainer = 2131361948;
			device_icon = 2131362274;
			device_name = 2131362277;
			devicelist = 2131362134;
			devicename = 2131362336;
			devicename_textbox = 2131362490;
			devicetypenamefilesize = 2131362505;
			doc_list_view = 2131362465;
			document_created = 2131362476;
			document_name = 2131362472;
			document_size = 2131362475;
			document_source = 2131362474;
			documents = 2131362210;
			download = 2131362483;
			downloadContainer = 2131361950;
			downloadDiscription = 2131362145;
			download_Progress = 2131362143;
			download_Status = 2131362376;
			download_status_image = 2131362378;
			download_wrapper = 2131362142;
			downloadbar = 2131362146;
			driveButton = 2131361986;
			dropDownContents = 2131362300;
			dropbox = 2131361977;
			dropboxButton = 2131361978;
			duplicate_info_panel = 2131362177;
			editDeviceName = 2131362044;
			editLocation = 2131362103;
			edit_Ico = 2131362451;
			editbutton = 2131362094;
			edittext_usertag = 2131362449;
			edtconfrmpassword = 2131362412;
			edtemail = 2131362411;
			edtemailid = 2131362390;
			edtpassword = 2131362391;
			email_error = 2131362051;
			email_id = 2131361840;
			enable_log_settings = 2131362370;
			errorSection = 2131362153;
			error_list = 2131362068;
			error_popup = 2131362087;
			error_popup_email_signup = 2131362088;
			errorgeneral = 2131361965;
			event_tag_oobe = 2131362162;
			eventtag = 2131362101;
			eventtag_edit = 2131362169;
			expandable_list = 2131362167;
			facebook = 2131361981;
			facebook_button = 2131361982;
			favicon = 2131361963;
			favorite = 2131362456;
			favorite_pressed = 2131362481;
			favorites = 2131362204;
			favouriteConainer = 2131361962;
			feedback_contentbox = 2131362107;
			feedback_heading = 2131361863;
			feedback_settings = 2131362381;
			feedback_subheading = 2131362106;
			feedbackmain_heading = 2131361994;
			fileInfo = 2131362181;
			fileName = 2131362182;
			file_name = 2131362070;
			file_size = 2131362185;
			filecount = 2131362506;
			fileinfo = 2131362212;
			filelist = 2131361855;
			filename = 2131361867;
			filepath = 2131361869;
			filesize = 2131362429;
			filter = 2131362303;
			filterBySource_wrapper = 2131362216;
			filterIcon = 2131362302;
			filter_list = 2131362119;
			filter_wrapper = 2131362301;
			finishButton = 2131361989;
			firstPage = 2131362405;
			folderlist = 2131361885;
			folders_grid_view = 2131361843;
			forgot_password = 2131362395;
			forgotpasswordfield = 2131362126;
			fourthpage = 2131362406;
			fragmentContainerAction = 2131362007;
			fragmentContainerRecentActivity = 2131362008;
			gallery_heading = 2131362188;
			gallerygrid = 2131362159;
			glosse_effect = 2131362174;
			google_drive = 2131361993;
			got_It = 2131362092;
			graphContaienr = 2131362028;
			graphFillView = 2131362012;
			graphLeftLabel = 2131362009;
			graphSection = 2131361846;
			gridimg = 2131362172;
			gridthumpnail = 2131362171;
			guide = 2131362340;
			gvDuplicates = 2131361879;
			header = 2131362116;
			headerCenterSubTextView = 2131362230;
			headerCenterTextView = 2131362229;
			headerLeftMenu = 2131362226;
			headerLeftTextView = 2131362227;
			headerRightButtonContainer = 2131362231;
			headerTextView = 2131361859;
			headerView = 2131361841;
			heading_device = 2131362283;
			heading_size = 2131362284;
			help_settings = 2131362383;
			icon = 2131362183;
			icons = 2131362470;
			icons_list = 2131362354;
			imageView2 = 2131362399;
			image_info = 2131362503;
			imageback = 2131362499;
			imagefront = 2131362500;
			imgtick = 2131362130;
			indicatorParent = 2131362032;
			indicatorTick = 2131362359;
			indicatorToggle = 2131362360;
			infoIcon = 2131362504;
			ivArrowNext = 2131362031;
			ivArrowPrev = 2131362015;
			ivBtn = 2131362186;
			ivCancelDownlaod = 2131362139;
			ivIcon = 2131361893;
			ivProgressLoader = 2131362138;
			ivRemove = 2131362296;
			ivSelectedDevice = 2131362030;
			ivSource = 2131362261;
			ivSpinner = 2131362137;
			ivThumb = 2131362259;
			ivThumbnail = 2131361933;
			iv_image = 2131361853;
			iv_src = 2131362256;
			iv_src_bg = 2131362254;
			iv_status = 2131362255;
			iv_status_two = 2131362242;
			labelFillPercent = 2131362013;
			labelGraphTop = 2131362010;
			last_sync = 2131362489;
			layoutSelectedItem = 2131361854;
			learnMore = 2131362058;
			leftContent = 2131362035;
			linkDevice = 2131362132;
			listContainer = 2131362517;
			listimageview = 2131362270;
			loading = 2131361844;
			locatedOn = 2131361868;
			location = 2131362100;
			lvItems = 2131361842;
			lvSortList = 2131362419;
			main = 2131362330;
			menu_more = 2131362166;
			message = 2131361968;
			mobile_data = 2131362368;
			modified_date = 2131361871;
			monitor_location = 2131362361;
			more = 2131362099;
			moreContainer = 2131361956;
			moreIcon = 2131361957;
			moreOverlay = 2131362299;
			moreSpinner = 2131361947;
			normal_list = 2131362140;
			notification_in_app = 2131361884;
			notification_inapp_text = 2131362310;
			oobe_tour = 2131362168;
			oobe_tour1_next = 2131362315;
			oobe_tour2_next = 2131362321;
			oobe_tour3_next = 2131362327;
			openSource_wrap = 2131361829;
			optionlayout = 2131362201;
			overlay = 2131362507;
			password_error = 2131362392;
			photos = 2131362206;
			pieCharContainer = 2131362016;
			pieChart = 2131362029;
			pieChartContainer = 2131361851;
			playControl = 2131362508;
			playOrDownlaodView = 2131362135;
			playbutton = 2131362173;
			previewViewPager = 2131362498;
			previewbackbutton = 2131362502;
			privacy_heading_sub = 2131362257;
			privacy_policy = 2131361824;
			progressBar = 2131362017;
			progressBar1 = 2131361857;
			progressLayout = 2131361882;
			progressbar = 2131362133;
			radioBtn = 2131362418;
			radioGroups = 2131362053;
			radioLink = 2131362054;
			rate_settings = 2131362379;
			reAuth_content = 2131362493;
			re_login = 2131362495;
			refreshIcon = 2131362214;
			refresh_wrapper = 2131362307;
			relativeback = 2131362501;
			rememberitnow = 2131362129;
			remove_cloud_account = 2131362496;
			resetpassword = 2131362128;
			rightContent = 2131362038;
			rl_add_device_dialog = 2131361897;
			rv_image = 2131362253;
			rv_two_images = 2131362239;
			saveSettings = 2131362333;
			scetionheaderrow = 2131362265;
			searchCancel = 2131362196;
			searchClose = 2131362197;
			searchCloseIcon_view1 = 2131362199;
			searchIcon = 2131362192;
			searchTextbox = 2131362195;
			searchTextbox_view1 = 2131362198;
			searchView1 = 2131362193;
			secondpage = 2131362316;
			select = 2131362469;
			selectMode = 2131362117;
			select_alphabetical = 2131362433;
			select_cancel = 2131362200;
			select_created = 2131362424;
			select_filesize = 2131362430;
			select_heading = 2131362118;
			select_modify = 2131362427;
			selection = 2131362175;
			selection_arrow = 2131362203;
			selection_arrow_documents = 2131362211;
			selection_arrow_favorites = 2131362205;
			selection_arrow_photos = 2131362207;
			selection_arrow_videos = 2131362209;
			setting_battery_section = 2131362345;
			setting_wifi_or_mob = 2131362343;
			setting_wifi_section = 2131362342;
			settings_heading = 2131361818;
			share = 2131361955;
			shareContainer = 2131361953;
			share_feedback = 2131362350;
			share_settings = 2131362380;
			sharingstatus = 2131362337;
			signout = 2131362385;
			size = 2131362073;
			sort = 2131362306;
			sortByHolder = 2131361883;
			sortByView = 2131362420;
			sortIconArrow = 2131362518;
			sortSpinnerContainer = 2131362519;
			sort_menu = 2131362467;
			sort_wrapper = 2131362304;
			source = 2131362184;
			source_icon = 2131362071;
			sources_heading = 2131362434;
			spaceSection = 2131361845;
			spinnerContainer = 2131362136;
			status = 2131362276;
			sub_title = 2131362400;
			submit = 2131362108;
			successAlert = 2131362127;
			successSection = 2131362148;
			success_popup = 2131362439;
			success_tick = 2131362440;
			sync_status = 2131362278;
			tableRow1 = 2131361816;
			tabsContaienr = 2131361876;
			tag = 2131361961;
			tagConainer = 2131361959;
			tag_feature = 2131362165;
			taggsection = 2131362098;
			tags = 2131361872;
			textView1 = 2131361998;
			thirdpage = 2131362322;
			tickbutton = 2131362102;
			title = 2131362388;
			tour_settings = 2131362384;
			tourfirstpage = 2131362311;
			tvCancelSelection = 2131361875;
			tvCount = 2131361935;
			tvErrorMessage = 2131362509;
			tvFileName = 2131362262;
			tvHeading = 2131362515;
			tvLabel = 2131361894;
			tvMore = 2131361958;
			tvName = 2131361934;
			tvNoDuplicates = 2131361880;
			tvPhotos = 2131361877;
			tvSettingsTitle = 2131362357;
			tvSettingsTitleSub = 2131362358;
			tvSize = 2131362263;
			tvSource = 2131362264;
			tvVideos = 2131361878;
			tv_device_status = 2131362243;
			tv_duplicate_count = 2131362178;
			tv_duplicate_size = 2131362180;
			tv_duplicate_source = 2131362179;
			tv_folder_name = 2131362295;
			tv_folder_path = 2131362297;
			txtdate = 2131362272;
			txterror = 2131362045;
			txtfilename = 2131362268;
			txtheader = 2131362280;
			txtpassword_error = 2131362089;
			txtprogressdata = 2131362163;
			txtsize = 2131362271;
			txtuser = 2131362410;
			unilink_heading = 2131362487;
			unlink_devices = 2131362494;
			userid = 2131362237;
			valueLeft = 2131362037;
			valueRight = 2131362040;
			version = 2131362349;
			videos = 2131362208;
			viewPager = 2131362403;
			viewpager = 2131362438;
			wait = 2131361890;
			webView = 2131362520;
			webView1 = 2131361874;
			wifi_mob = 2131362341;
			// The last assignment in IdRes. 2131362513 places xd1videoview between btnSeeDuplicate
			// (2131362512) and the inline titleContainer (2131362514).
			xd1videoview = 2131362513;
		}
	}

	/**
	 * Drawable identifiers. The _icon_dummy_duplice_ fields carry the inline values 2130837504 to
	 * 2130837507. The five _icon_dummy_privacy_ fields continue at 2130837508 to 2130837512 from
	 * the static block, so the split between inline and blank-final fields runs through
	 * consecutive numbers.
	 */
	public static final class DrawableRes {
		public static final int _icon_dummy_duplice_four = 2130837504;
		public static final int _icon_dummy_duplice_one = 2130837505;
		public static final int _icon_dummy_duplice_three = 2130837506;
		public static final int _icon_dummy_duplice_two = 2130837507;
		public static final int _icon_dummy_privacy_five;
		public static final int _icon_dummy_privacy_four;
		public static final int _icon_dummy_privacy_one;
		public static final int _icon_dummy_privacy_three;
		public static final int _icon_dummy_privacy_two;
		/**
		 * 2130837513 here. IdRes.about is 2131362347, the same name with an unrelated value in
		 * another class.
		 */
		public static final int about = 2130837513;
		public static final int acc_lock = 2130837514;
		public static final int accounts = 2130837515;
		public static final int accountsettings = 2130837516;
		public static final int accountsmobile = 2130837517;
		public static final int add_device_collapse_icon = 2130837518;
		public static final int add_device_expand_icon = 2130837519;
		public static final int add_device_icon_bg_blue;
		public static final int add_device_icon_bg_white;
		public static final int add_device_icon_link;
		public static final int add_device_icon_plus;
		public static final int add_device_icon_src_dropbox;
		public static final int add_device_icon_src_fb;
		public static final int add_device_icon_src_ipad;
		public static final int add_device_icon_src_mobile;
		public static final int add_device_icon_src_pc;
		public static final int add_device_smiley_small = 2130837529;
		public static final int add_device_tool_tip = 2130837530;
		public static final int add_more_icon = 2130837531;
		public static final int add_pc = 2130837532;
		public static final int add_phone = 2130837533;
		public static final int add_screen_icon_bg = 2130837534;
		public static final int add_screen_icon_bg_one = 2130837535;
		public static final int add_screen_icon_link_one = 2130837536;
		public static final int add_screen_icon_mobile_one = 2130837537;
		public static final int add_screen_icon_plus_one = 2130837538;
		public static final int alert = 2130837539;
		public static final int alert_icon;
		public static final int alerticon = 2130837541;
		public static final int arrowbacktop = 2130837542;
		public static final int arrowdocument = 2130837543;
		public static final int arrowsettings = 2130837544;
		public static final int backarrowheading;
		public static final int battery = 2130837546;
		public static final int bg_splash_screen = 2130837547;
		public static final int broken_thumbnail = 2130837548;
		public static final int btn_blue = 2130837549;
		public static final int btn_grey = 2130837550;
		public static final int button_feedback = 2130837551;
		public static final int button_icon_property;
		public static final int button_icon_property_disabled;
		public static final int button_icon_property_no_padding = 2130837554;
		public static final int button_icon_property_stroke = 2130837555;
		public static final int button_notnow = 2130837556;
		public static final int calendaricon = 2130837557;
		public static final int cancel_download = 2130837558;
		public static final int cellulardata = 2130837559;
		public static final int check = 2130837560;
		public static final int circular_progress_bar = 2130837561;
		/**
		 * DrawableRes.close is 2130837562, while IdRes.close is 2131361873. Only the class
		 * qualifier decides which one a reference gets.
		 */
		public static final int close = 2130837562;
		public static final int closeicon = 2130837563;
		public static final int cloud_account_border = 2130837564;
		/**
		 * The com_facebook_ drawables are inline and run consecutively from 2130837565
		 * (button_background) to 2130837582 (tooltip_blue_xout).
		 */
		public static final int com_facebook_button_background = 2130837565;
		public static final int com_facebook_button_icon = 2130837566;
		public static final int com_facebook_button_like_background = 2130837567;
		public static final int com_facebook_button_like_icon_selected = 2130837568;
		public static final int com_facebook_button_login_silver_background = 2130837569;
		public static final int com_facebook_button_send_background = 2130837570;
		public static final int com_facebook_button_send_icon = 2130837571;
		public static final int com_facebook_close = 2130837572;
		public static final int com_facebook_profile_picture_blank_portrait = 2130837573;
		public static final int com_facebook_profile_picture_blank_square = 2130837574;
		public static final int com_facebook_tooltip_black_background = 2130837575;
		public static final int com_facebook_tooltip_black_bottomnub = 2130837576;
		public static final int com_facebook_tooltip_black_topnub = 2130837577;
		public static final int com_facebook_tooltip_black_xout = 2130837578;
		public static final int com_facebook_tooltip_blue_background = 2130837579;
		public static final int com_facebook_tooltip_blue_bottomnub = 2130837580;
		public static final int com_facebook_tooltip_blue_topnub = 2130837581;
		public static final int com_facebook_tooltip_blue_xout = 2130837582;
		public static final int computericon;
		public static final int computericondisabled = 2130837584;
		public static final int computericonothers = 2130837585;
		public static final int contentmanager = 2130837586;
		public static final int custom_checkbox = 2130837587;
		public static final int dashboard_clean_circle_bg = 2130837588;
		public static final int db_linked = 2130837589;
		public static final int delete_content_icon = 2130837590;
		public static final int deletedocument = 2130837591;
		public static final int doc_folder_thumb;
		public static final int document_selectbox = 2130837593;
		public static final int documentview_swipe_icon_delete;
		public static final int documentview_swipe_icon_favorite;
		public static final int documentview_swipe_icon_favorite_active;
		public static final int documentview_swipe_icon_tag;
		public static final int documentview_swipe_icons;
		public static final int documentview_swipe_icons_layers_default = 2130837599;
		public static final int documentview_swipe_icons_share;
		public static final int documentview_tab_swipe_icon_favorite = 2130837601;
		public static final int documentview_tab_swipe_icons_download = 2130837602;
		public static final int documentview_tag_swipe_icon_tag = 2130837603;
		public static final int dotted_border = 2130837604;
		public static final int dotted_border_add_device = 2130837605;
		public static final int download_icon = 2130837606;
		public static final int downloadbar = 2130837607;
		public static final int downloaddocument = 2130837608;
		public static final int downloaded_files_icon = 2130837609;
		public static final int downloadicon = 2130837610;
		public static final int downloadnotsuccessful = 2130837611;
		public static final int downloadonpressdocument = 2130837612;
		public static final int downloadsettings = 2130837613;
		public static final int downloadsuccessful = 2130837614;
		public static final int driveiconaccount = 2130837615;
		public static final int driveiconaccountpage;
		public static final int dropboxicon;
		public static final int dropboxiconaccountpage;
		public static final int dropboxiconaccounts = 2130837619;
		public static final int dropboxiconwhite;
		public static final int duplicate_tab_content_bg = 2130837621;
		public static final int duplicate_tab_header_bg = 2130837622;
		public static final int duplicate_tab_left_bg = 2130837623;
		public static final int dwonloadsettings = 2130837624;
		public static final int editicon = 2130837625;
		public static final int email = 2130837626;
		public static final int emailsettings = 2130837627;
		public static final int error_popup = 2130837628;
		public static final int error_popup_general = 2130837629;
		public static final int errorpouparrow = 2130837630;
		public static final int expandlist_selector = 2130837631;
		public static final int facebookicon;
		public static final int facebookiconaccount = 2130837633;
		public static final int facebookiconaccountnew = 2130837634;
		public static final int facebookiconaccountpage = 2130837635;
		public static final int facebookiconsource = 2130837636;
		public static final int facebookiconunlink;
		public static final int facebookiconwhite;
		public static final int favoriteactivedocument = 2130837639;
		public static final int favoritedocument = 2130837640;
		public static final int favoriteicon;
		public static final int favoriteiconactive;
		public static final int favoriteonpressdocument = 2130837643;
		public static final int fb_linked = 2130837644;
		public static final int feedback = 2130837645;
		public static final int file_info_toggler = 2130837646;
		public static final int fileinfotoggleoff = 2130837647;
		public static final int fileinfotoggleon = 2130837648;
		public static final int fillter = 2130837649;
		public static final int filterappliedicon;
		public static final int filtericon;
		public static final int filtersoobe = 2130837652;
		public static final int filteruparrow = 2130837653;
		public static final int gallery_thumbnail_border;
		public static final int galleryarrow = 2130837655;
		public static final int gallerydownload = 2130837656;
		public static final int gallerytick = 2130837657;
		public static final int glosse_effect = 2130837658;
		public static final int googledrive;
		public static final int googledriveiconwhite;
		public static final int grid_menu_select = 2130837661;
		public static final int grid_view = 2130837662;
		public static final int hamburger_bg = 2130837663;
		public static final int hamburger_selector = 2130837664;
		public static final int hamburgermenuoobe = 2130837665;
		public static final int help = 2130837666;
		public static final int htmlicon = 2130837667;
		/**
		 * A blank final set to 2130837668 in the static block and read from DrawableRes at run
		 * time. Its neighbours htmlicon (2130837667) and icon_cleaned_success_tick (2130837669)
		 * are compile-time constants.
		 */
		public static final int ic_launcher;
		public static final int icon_cleaned_success_tick = 2130837669;
		public static final int icon_dash_fullscreen = 2130837670;
		public static final int icon_dash_piechart_indicator = 2130837671;
		public static final int icon_dashboard_arrow_next = 2130837672;
		public static final int icon_dashboard_arrow_prev = 2130837673;
		public static final int icon_dashboard_list_info;
		public static final int icon_dashboard_list_warning;
		public static final int icon_device_ipad = 2130837676;
		public static final int icon_fullplay;
		public static final int icon_fullview;
		public static final int icon_header_sort_manage_duplicates;
		public static final int icon_nps_close = 2130837680;
		public static final int icon_spinner;
		public static final int icon_state = 2130837682;
		public static final int icon_toolbar_more;
		public static final int imagepreviewback = 2130837684;
		public static final int imagepreviewfront = 2130837685;
		public static final int img_arrow_sort_spinner = 2130837686;
		public static final int img_bar_bg = 2130837687;
		public static final int img_dashboard_top_shadow = 2130837688;
		public static final int img_pagination_active;
		public static final int img_pagination_default;
		public static final int info = 2130837691;
		public static final int intellogonew = 2130837692;
		public static final int intelsecurity = 2130837693;
		public static final int ipadicon;
		public static final int ipadiconwhite;
		public static final int iphoneicon;
		public static final int iphoneiconwhite;
		public static final int laptopicon;
		public static final int laptopiconwhite;
		public static final int left_slide_arrow = 2130837700;
		public static final int line;
		public static final int link_device_banner = 2130837702;
		public static final int link_device_icon = 2130837703;
		public static final int link_icon = 2130837704;
		public static final int link_radio_button = 2130837705;
		public static final int link_radio_checked = 2130837706;
		public static final int link_radio_normal = 2130837707;
		public static final int linked_toggle = 2130837708;
		public static final int list_view = 2130837709;
		public static final int listview = 2130837710;
		public static final int listviewarrow = 2130837711;
		public static final int listviewbluenewtab = 2130837712;
		public static final int listviewnew = 2130837713;
		public static final int listviewtab = 2130837714;
		public static final int locationicon = 2130837715;
		public static final int lockicon = 2130837716;
		public static final int logo = 2130837717;
		public static final int logohdpi = 2130837718;
		public static final int logoinner = 2130837719;
		public static final int logomain = 2130837720;
		public static final int logotitlesigninsignup600 = 2130837721;
		public static final int logotitlesigninsignuptab = 2130837722;
		public static final int menu_background_color = 2130837723;
		public static final int menu_bg = 2130837724;
		public static final int menugallery;
		public static final int menuselection = 2130837726;
		public static final int menuselectiontick = 2130837727;
		public static final int messenger_bubble_large_blue = 2130837728;
		public static final int messenger_bubble_large_white = 2130837729;
		public static final int messenger_bubble_small_blue = 2130837730;
		public static final int messenger_bubble_small_white = 2130837731;
		public static final int messenger_button_blue_bg_round = 2130837732;
		public static final int messenger_button_blue_bg_selector = 2130837733;
		public static final int messenger_button_send_round_shadow = 2130837734;
		public static final int messenger_button_white_bg_round = 2130837735;
		public static final int messenger_button_white_bg_selector = 2130837736;
		/**
		 * mobileicon is a blank final (2130837737). mobileicondisabled (2130837738) and
		 * mobileiconothers (2130837739), just below, are inline. Related names therefore do not
		 * share a declaration form.
		 */
		public static final int mobileicon;
		public static final int mobileicondisabled = 2130837738;
		public static final int mobileiconothers = 2130837739;
		public static final int monitorlocation = 2130837740;
		public static final int more_action_icon = 2130837741;
		public static final int more_icon_favourite_active;
		public static final int more_icon_favourite_normal;
		public static final int more_icon_tag;
		public static final int more_spinner_bg;
		public static final int moreicon;
		public static final int nav_icon_more;
		public static final int notification = 2130837748;
		public static final int notificationselection = 2130837749;
		public static final int notificationselectiondisable = 2130837750;
		public static final int oobearrow = 2130837751;
		public static final int oobetagicon = 2130837752;
		public static final int osicons = 2130837753;
		public static final int password = 2130837754;
		public static final int pc_linked = 2130837755;
		public static final int pdficon = 2130837756;
		public static final int phone_linked = 2130837757;
		public static final int playicon = 2130837758;
		public static final int playiconmob = 2130837759;
		public static final int pop_up_close_icon = 2130837760;
		public static final int ppticon = 2130837761;
		public static final int privacynotice = 2130837762;
		public static final int radiobutton_selector = 2130837763;
		public static final int radiobuttonoff = 2130837764;
		public static final int radiobuttonon = 2130837765;
		public static final int rateus = 2130837766;
		public static final int refresh = 2130837767;
		public static final int refresh_white = 2130837768;
		public static final int refreshbluenewtab = 2130837769;
		public static final int refreshicondropdown = 2130837770;
		public static final int refreshnew = 2130837771;
		public static final int repeat_horizontal = 2130837772;
		public static final int repeat_vertical = 2130837773;
		public static final int report_log = 2130837774;
		public static final int reportlog = 2130837775;
		public static final int right_slide_arrow = 2130837776;
		public static final int searchbaricon = 2130837777;
		public static final int searchbariconintab = 2130837778;
		public static final int searchclose = 2130837779;
		public static final int searchclosetab = 2130837780;
		public static final int searchnew = 2130837781;
		public static final int see_full_view_button_bg = 2130837782;
		public static final int selectdocumenticondisabled = 2130837783;
		public static final int selectdocumenticonenabled = 2130837784;
		public static final int selecticon = 2130837785;
		public static final int selecticonblue = 2130837786;
		public static final int selecticonbluenewtab = 2130837787;
		public static final int selecticonnew;
		public static final int selecticonwhitetab = 2130837789;
		public static final int selectionarrow;
		public static final int settings_downloadstatus_checkbox = 2130837791;
		public static final int share_app_icon = 2130837792;
		public static final int share_content_icon = 2130837793;
		public static final int share_doc_icon_blue = 2130837794;
		public static final int share_doc_icon_pressed = 2130837795;
		public static final int shield = 2130837796;
		public static final int sign_in_password_bg = 2130837797;
		public static final int signin_button_property = 2130837798;
		public static final int signin_icon = 2130837799;
		public static final int signin_signup_splash1;
		public static final int signin_signup_splash1_icon;
		public static final int signin_signup_splash2;
		public static final int signin_signup_splash2_icon;
		public static final int signin_signup_splash3;
		public static final int signin_signup_splash3_icon;
		public static final int signin_signup_splash4;
		public static final int signin_signup_splash4_icon;
		public static final int signin_signup_splash_dots = 2130837808;
		public static final int signin_signup_splash_dots2 = 2130837809;
		public static final int signin_signup_splash_dots3 = 2130837810;
		public static final int signin_signup_splash_dots4 = 2130837811;
		public static final int signin_signup_splash_logo = 2130837812;
		/**
		 * 2130837813 here. StringRes.signout is 2131099719, LayoutRes.signout 2130903159 and
		 * IdRes.signout 2131362385.
		 */
		public static final int signout = 2130837813;
		public static final int signup_button_property = 2130837814;
		public static final int small_add_device_db_blue;
		public static final int small_add_device_db_white;
		public static final int small_add_device_drive_blue;
		public static final int small_add_device_drive_white;
		public static final int small_add_device_fb_blue;
		public static final int small_add_device_fb_white;
		public static final int small_add_device_inst_blue = 2130837821;
		public static final int small_add_device_inst_white = 2130837822;
		public static final int small_add_more_icon = 2130837823;
		public static final int sort_by_item_checked = 2130837824;
		public static final int sort_by_item_unchecked = 2130837825;
		public static final int sort_by_radio_mobile_selector = 2130837826;
		public static final int sort_container = 2130837827;
		public static final int sort_dropdown_bg = 2130837828;
		public static final int sort_menu_divider = 2130837829;
		public static final int sort_spinner_bg = 2130837830;
		public static final int sorticon = 2130837831;
		public static final int source_add_icon = 2130837832;
		public static final int source_authfail_icon = 2130837833;
		public static final int source_authretry_icon = 2130837834;
		public static final int source_delete_icon;
		public static final int source_dropbox_icon;
		public static final int source_facebook_icon;
		public static final int source_gdrive_icon = 2130837838;
		public static final int source_phone_icon;
		public static final int source_tab_icon;
		public static final int source_windows_icon;
		public static final int splash = 2130837842;
		public static final int splashbg = 2130837843;
		public static final int splashtop = 2130837844;
		public static final int success_popup_general = 2130837845;
		public static final int surveycloseicon = 2130837846;
		public static final int tab_linked = 2130837847;
		public static final int tab_menu_gallery = 2130837848;
		public static final int tabcloseicon = 2130837849;
		public static final int tabemail = 2130837850;
		public static final int tabfilterdropdownarrow = 2130837851;
		public static final int tabgallerydownload = 2130837852;
		public static final int tabgalleryfillter = 2130837853;
		public static final int tabgallerytick = 2130837854;
		public static final int tabgridview = 2130837855;
		public static final int tabheaderbg = 2130837856;
		public static final int tabiconlinkdevice = 2130837857;
		public static final int tabintellogo = 2130837858;
		public static final int tablet_filter_section = 2130837859;
		public static final int tableticon;
		public static final int tabmenugallery = 2130837861;
		public static final int tabpassword = 2130837862;
		public static final int tag = 2130837863;
		public static final int tag_old = 2130837864;
		public static final int tagdocument = 2130837865;
		public static final int tagg_border = 2130837866;
		public static final int taggingeditbutton = 2130837867;
		public static final int taggingtickbutton = 2130837868;
		public static final int tagicon = 2130837869;
		public static final int tagonpressdocument = 2130837870;
		public static final int text_border = 2130837871;
		public static final int text_border2 = 2130837872;
		public static final int text_border_disabled = 2130837873;
		public static final int thumpnailloader = 2130837874;
		/**
		 * tick is a blank final set to 2130837875. tickbutton, on the next line, is inline at
		 * 2130837876.
		 */
		public static final int tick;
		public static final int tickbutton = 2130837876;
		public static final int tile = 2130837877;
		public static final int toggle_off_text = 2130837878;
		public static final int toggle_on_text = 2130837879;
		public static final int toggle_selector = 2130837880;
		public static final int toggle_selector_account = 2130837881;
		public static final int topbarsigninsignup600 = 2130837882;
		public static final int topbarsigninsignuptab600 = 2130837883;
		public static final int tour = 2130837884;
		public static final int txticon = 2130837885;
		public static final int uncheck = 2130837886;
		public static final int unknownformat = 2130837887;
		public static final int unlinked_toggle = 2130837888;
		public static final int uparrow = 2130837889;
		public static final int user_photo = 2130837890;
		public static final int usericon = 2130837891;
		public static final int videopreviewplayicon = 2130837892;
		public static final int vt_line = 2130837893;
		public static final int vt_line_hor = 2130837894;
		public static final int wordicon = 2130837895;
		public static final int xlicon = 2130837896;

		static {
			// Assigns every blank final of DrawableRes once, when the class is first initialized.
			// A blank final added to this class also needs its own line here, or javac reports it
			// as not initialized.
			_icon_dummy_privacy_five = 2130837508;
			_icon_dummy_privacy_four = 2130837509;
			_icon_dummy_privacy_one = 2130837510;
			_icon_dummy_privacy_three = 2130837511;
			_icon_dummy_privacy_two = 2130837512;
			add_device_icon_bg_blue = 2130837520;
			add_device_icon_bg_white = 2130837521;
			add_device_icon_link = 2130837522;
			add_device_icon_plus = 2130837523;
			add_device_icon_src_dropbox = 2130837524;
			add_device_icon_src_fb = 2130837525;
			add_device_icon_src_ipad = 2130837526;
			add_device_icon_src_mobile = 2130837527;
			add_device_icon_src_pc = 2130837528;
			alert_icon = 2130837540;
			backarrowheading = 2130837545;
			button_icon_property = 2130837552;
			button_icon_property_disabled = 2130837553;
			computericon = 2130837583;
			doc_folder_thumb = 2130837592;
			documentview_swipe_icon_delete = 2130837594;
			documentview_swipe_icon_favorite = 2130837595;
			documentview_swipe_icon_favorite_active = 2130837596;
			documentview_swipe_icon_tag = 2130837597;
			documentview_swipe_icons = 2130837598;
			documentview_swipe_icons_share = 2130837600;
			driveiconaccountpage = 2130837616;
			dropboxicon = 2130837617;
			dropboxiconaccountpage = 2130837618;
			dropboxiconwhite = 2130837620;
			facebookicon = 2130837632;
			facebookiconunlink = 2130837637;
			facebookiconwhite = 2130837638;
			favoriteicon = 2130837641;
			favoriteiconactive = 2130837642;
			filterappliedicon = 2130837650;
			filtericon = 2130837651;
			gallery_thumbnail_border = 2130837654;
			googledrive = 2130837659;
			googledriveiconwhite = 2130837660;
			ic_launcher = 2130837668;
			icon_dashboard_list_info = 2130837674;
			icon_dashboard_list_warning = 2130837675;
			icon_fullplay = 2130837677;
			icon_fullview = 2130837678;
			icon_header_sort_manage_duplicates = 2130837679;
			icon_spinner = 2130837681;
			icon_toolbar_more = 2130837683;
			img_pagination_active = 2130837689;
			img_pagination_default = 2130837690;
			ipadicon = 2130837694;
			ipadiconwhite = 2130837695;
			iphoneicon = 2130837696;
			iphoneiconwhite = 2130837697;
			laptopicon = 2130837698;
			laptopiconwhite = 2130837699;
			line = 2130837701;
			menugallery = 2130837725;
			mobileicon = 2130837737;
			more_icon_favourite_active = 2130837742;
			more_icon_favourite_normal = 2130837743;
			more_icon_tag = 2130837744;
			more_spinner_bg = 2130837745;
			moreicon = 2130837746;
			nav_icon_more = 2130837747;
			selecticonnew = 2130837788;
			selectionarrow = 2130837790;
			signin_signup_splash1 = 2130837800;
			signin_signup_splash1_icon = 2130837801;
			signin_signup_splash2 = 2130837802;
			signin_signup_splash2_icon = 2130837803;
			signin_signup_splash3 = 2130837804;
			signin_signup_splash3_icon = 2130837805;
			signin_signup_splash4 = 2130837806;
			signin_signup_splash4_icon = 2130837807;
			small_add_device_db_blue = 2130837815;
			small_add_device_db_white = 2130837816;
			small_add_device_drive_blue = 2130837817;
			small_add_device_drive_white = 2130837818;
			small_add_device_fb_blue = 2130837819;
			small_add_device_fb_white = 2130837820;
			source_delete_icon = 2130837835;
			source_dropbox_icon = 2130837836;
			source_facebook_icon = 2130837837;
			source_phone_icon = 2130837839;
			source_tab_icon = 2130837840;
			source_windows_icon = 2130837841;
			tableticon = 2130837860;
			// The last assignment in DrawableRes, 2130837875.
			tick = 2130837875;
		}
	}

	/**
	 * Dimension identifiers. Inline and blank-final fields together cover 2131296256 to 2131296315
	 * with no gap. The blank finals fill the holes left by the inline values; for example,
	 * dashboard_bar_graph_height (2131296287) sits between dashboard_graph_section_height
	 * (2131296286) and dashboard_bar_graph_width (2131296288).
	 */
	public static final class DimenRes {
		public static final int activity_horizontal_margin = 2131296275;
		public static final int activity_vertical_margin = 2131296276;
		public static final int add_account_circle_circumference = 2131296302;
		public static final int add_account_line_height_high = 2131296299;
		public static final int add_account_line_height_low = 2131296300;
		public static final int add_account_line_width = 2131296301;
		/**
		 * The com_facebook_likeboxcountview_ values, 2131296259 to 2131296264, are inline but not
		 * in declaration order. caret_width is lowest, and text_padding, declared fifth, is
		 * highest.
		 */
		public static final int com_facebook_likeboxcountview_border_radius = 2131296261;
		public static final int com_facebook_likeboxcountview_border_width = 2131296262;
		public static final int com_facebook_likeboxcountview_caret_height = 2131296260;
		public static final int com_facebook_likeboxcountview_caret_width = 2131296259;
		public static final int com_facebook_likeboxcountview_text_padding = 2131296264;
		public static final int com_facebook_likeboxcountview_text_size = 2131296263;
		public static final int com_facebook_likeview_edge_padding = 2131296257;
		public static final int com_facebook_likeview_internal_padding = 2131296258;
		public static final int com_facebook_likeview_text_size = 2131296256;
		public static final int com_facebook_profilepictureview_preset_size_large = 2131296267;
		public static final int com_facebook_profilepictureview_preset_size_normal = 2131296266;
		public static final int com_facebook_profilepictureview_preset_size_small = 2131296265;
		public static final int com_facebook_share_button_compound_drawable_padding = 2131296268;
		public static final int com_facebook_share_button_padding_bottom = 2131296269;
		public static final int com_facebook_share_button_padding_left = 2131296270;
		public static final int com_facebook_share_button_padding_right = 2131296271;
		public static final int com_facebook_share_button_padding_top = 2131296272;
		public static final int com_facebook_share_button_text_size = 2131296273;
		public static final int com_facebook_tooltip_horizontal_padding = 2131296274;
		public static final int dashboard_bar_graph_height;
		public static final int dashboard_bar_graph_width = 2131296288;
		public static final int dashboard_clean_circle_progress_distance = 2131296296;
		public static final int dashboard_clean_circle_shadow_distance = 2131296294;
		public static final int dashboard_clean_circle_shadow_src_distance = 2131296295;
		public static final int dashboard_clean_circle_size = 2131296293;
		public static final int dashboard_graph_section_height = 2131296286;
		public static final int dashboard_list_divider_margin;
		public static final int dashboard_pie_chart_container_height = 2131296291;
		public static final int dashboard_pie_chart_height = 2131296290;
		public static final int dashboard_pie_chart_indicator_sise;
		public static final int dashboard_space_secion_height = 2131296285;
		public static final int duplicate_tab_corner_radius = 2131296314;
		public static final int fileinfo_full_screen_text_size = 2131296313;
		public static final int filename_full_screen_text_size = 2131296312;
		public static final int grid_right_margin = 2131296298;
		public static final int grid_view_margin = 2131296310;
		public static final int header_height = 2131296282;
		public static final int header_icon_size = 2131296283;
		public static final int header_margin = 2131296278;
		public static final int header_top_padding = 2131296284;
		public static final int large_margin = 2131296280;
		public static final int link_device_icon_top_space = 2131296305;
		public static final int margin_Sign_Signup = 2131296281;
		/**
		 * A blank final set to 2131296297. It falls between
		 * dashboard_clean_circle_progress_distance (2131296296) and grid_right_margin
		 * (2131296298), both inline.
		 */
		public static final int one_dp;
		public static final int see_full_hor_padding = 2131296303;
		public static final int see_full_ver_padding = 2131296304;
		public static final int small_margin = 2131296279;
		public static final int sort_dropdown_window_width;
		public static final int splash_gradient_margin = 2131296277;
		public static final int thumpnail_horizontal_space = 2131296308;
		public static final int thumpnail_size;
		public static final int thumpnail_size_small = 2131296307;
		public static final int thumpnail_vertical_space = 2131296309;
		public static final int top_filter_text_size = 2131296315;

		static {
			// Assigns the blank finals of DimenRes once. They fill 2131296287, 2131296289,
			// 2131296292, 2131296297, 2131296306 and 2131296311, the slots the inline fields skip.
			dashboard_bar_graph_height = 2131296287;
			dashboard_list_divider_margin = 2131296289;
			dashboard_pie_chart_indicator_sise = 2131296292;
			one_dp = 2131296297;
			sort_dropdown_window_width = 2131296311;
			thumpnail_size = 2131296306;
		}
	}

	/**
	 * Color identifiers. Inline and blank-final fields together run without gaps from 2131230720
	 * (com_facebook_blue) to 2131230776 (dash_red_color).
	 */
	public static final class ColorRes {
		public static final int alert_bg_color = 2131230755;
		public static final int app_theme_bg_light_grey = 2131230758;
		public static final int app_theme_dark_color;
		/**
		 * A blank final set to 2131230753. Reading it initializes ColorRes, and it cannot appear
		 * as a switch case label, unlike its inline neighbour border_stroke (2131230744).
		 */
		public static final int black;
		public static final int border_stroke = 2131230744;
		public static final int button_press = 2131230756;
		public static final int button_press_disabled = 2131230767;
		public static final int button_press_signin = 2131230768;
		public static final int cancel_button_color = 2131230761;
		public static final int com_facebook_blue = 2131230720;
		public static final int com_facebook_button_background_color = 2131230725;
		public static final int com_facebook_button_background_color_disabled = 2131230726;
		public static final int com_facebook_button_background_color_pressed = 2131230727;
		public static final int com_facebook_button_like_background_color_selected = 2131230728;
		public static final int com_facebook_button_login_silver_background_color = 2131230729;
		public static final int com_facebook_button_login_silver_background_color_pressed = 2131230730;
		public static final int com_facebook_button_send_background_color = 2131230731;
		public static final int com_facebook_button_send_background_color_pressed = 2131230732;
		public static final int com_facebook_likeboxcountview_border_color = 2131230722;
		public static final int com_facebook_likeboxcountview_text_color = 2131230723;
		public static final int com_facebook_likeview_text_color = 2131230721;
		public static final int com_facebook_share_button_text_color = 2131230724;
		public static final int dash_graph_pie_doc = 2131230772;
		public static final int dash_graph_pie_duplicate;
		public static final int dash_graph_pie_duplicate_photo = 2131230775;
		public static final int dash_graph_pie_duplicate_video = 2131230774;
		public static final int dash_graph_pie_photos = 2131230770;
		public static final int dash_graph_pie_videos = 2131230771;
		public static final int dash_graph_section_bg;
		public static final int dash_red_color = 2131230776;
		public static final int disable_control = 2131230741;
		public static final int edit_grey_text;
		public static final int edit_text;
		public static final int enable_control = 2131230740;
		public static final int error_text;
		public static final int grey_background = 2131230747;
		public static final int grey_color;
		public static final int grid_stroke = 2131230742;
		public static final int inactive_tab_color = 2131230748;
		public static final int intel_blue;
		public static final int light_grey = 2131230736;
		public static final int line_stroke = 2131230743;
		public static final int listitem_menu_select = 2131230754;
		public static final int md__defaultBackground = 2131230733;
		public static final int menu_background = 2131230749;
		public static final int menu_header_background = 2131230750;
		public static final int menu_item_color = 2131230752;
		public static final int offline_grey;
		public static final int online_green;
		public static final int settings_menu_main = 2131230763;
		public static final int settings_menu_sublist = 2131230762;
		public static final int side_grey = 2131230739;
		public static final int sparkle_grey = 2131230738;
		public static final int submenu_color = 2131230760;
		public static final int transparent = 2131230734;
		public static final int username = 2131230751;
		public static final int white_white;

		static {
			// Assigns each blank final of ColorRes exactly once. For example, white_white gets
			// 2131230737, between light_grey (2131230736) and sparkle_grey (2131230738).
			app_theme_dark_color = 2131230757;
			black = 2131230753;
			dash_graph_pie_duplicate = 2131230773;
			dash_graph_section_bg = 2131230769;
			edit_grey_text = 2131230759;
			edit_text = 2131230746;
			error_text = 2131230745;
			grey_color = 2131230766;
			intel_blue = 2131230735;
			offline_grey = 2131230765;
			online_green = 2131230764;
			white_white = 2131230737;
		}
	}

	/**
	 * Holds one blank final, so the first read of isTablet initializes BoolRes and runs its
	 * one-line static block. No read of this field is a compile-time constant.
	 */
	public static final class BoolRes {
		public static final int isTablet;

		static {
			// The only assignment, 2131427328.
			isTablet = 2131427328;
		}
	}

	/**
	 * Four animation identifiers, all blank finals, so each is read from AnimRes at run time and
	 * none can label a switch case.
	 */
	public static final class AnimRes {
		public static final int activity_close_scale;
		public static final int activity_close_translate;
		public static final int activity_open_scale;
		public static final int activity_open_translate;

		static {
			// Assigns the four values 2130968576 to 2130968579, consecutive and in declaration
			// order, once, when AnimRes is first initialized.
			activity_close_scale = 2130968576;
			activity_close_translate = 2130968577;
			activity_open_scale = 2130968578;
			activity_open_translate = 2130968579;
		}
	}
}
