/*
 * Republishes int values under nested holder classes, one per kind: Drawables, Layouts, Ids, Bools
 * and Strings. Every field copies the same-named member of R.drawable, R.layout, R.id, R.bool or
 * R.string, so the holders add no logic of their own. Whether these fields are compile-time
 * constants depends on whether the copied members are constant expressions. If they are not, each
 * holder's fields are assigned when that holder class is first initialized.
 */
package com.zenrivio.resources;

/**
 * Wrapper class for the library's resource ids.
 */

public final class Resources2 {
	
	/**
	 * Each holder is initialized independently of the others, so reading a Drawables field does
	 * not initialize Layouts or Strings. Adding an entry means declaring a same-named field that
	 * copies the matching member; a member that does not exist fails the build, not the run.
	 */
	public static final class Drawables {		
		public static final int alert = R.drawable.alert;
		public static final int hamburger_bg = R.drawable.hamburger_bg;
		public static final int hamburger_selector = R.drawable.hamburger_selector;
		public static final int menu_bg = R.drawable.menu_bg;
		public static final int ic_launcher = R.drawable.ic_launcher;
		public static final int line = R.drawable.line;
		public static final int tile = R.drawable.tile;
		public static final int broken_thumbnail = R.drawable.broken_thumbnail;
		public static final int usericon = R.drawable.usericon;

		/**
		 * Blank lines only group fields. No field here reads another, so reordering changes no
		 * value.
		 */
		public static final int pdficon = R.drawable.pdficon;
		public static final int ppticon = R.drawable.ppticon;
		public static final int txticon = R.drawable.txticon;
		public static final int wordicon = R.drawable.wordicon;
		public static final int xlicon = R.drawable.xlicon;

		public static final int button_feedback = R.drawable.button_feedback;
		public static final int button_notnow = R.drawable.button_notnow;

		public static final int imagepreviewback = R.drawable.imagepreviewback;
		public static final int surveycloseicon = R.drawable.surveycloseicon;
		public static final int icon_nps_close = R.drawable.icon_nps_close;

		public static final int facebookiconaccount = R.drawable.facebookiconaccount;
		public static final int facebookiconsource = R.drawable.facebookiconsource;
		public static final int htmlicon = R.drawable.htmlicon;
	}		
	
	/**
	 * If the copied members are constants, javac inlines them into callers, so a caller compiled
	 * earlier keeps its old numbers until it is recompiled.
	 */
	public static final class Layouts {
		public static final int horz_scroll_menu = R.layout.horz_scroll_menu;
		public static final int menuitems = R.layout.menuitems;
		
		public static final int feedback_nps_rating_item = R.layout.feedback_nps_rating_item;
		public static final int feedback_nps_user_input = R.layout.feedback_nps_user_input;
		public static final int layout_feedback_new = R.layout.layout_feedback_new;
		public static final int layout_feedback = R.layout.layout_feedback;
		
		public static final int activity_feedback = R.layout.activity_feedback;
		public static final int alert_button = R.layout.alert_button;
		public static final int alert_custom = R.layout.alert_custom;
		public static final int progress_dialog_layout = R.layout.progress_dialog_layout;
		public static final int force_upgrade_dialog = R.layout.force_upgrade_dialog;
		
		public static final int share_dialog_custom_header = R.layout.share_dialog_custom_header;
		public static final int share_app_list = R.layout.share_app_list;
	}
	
	/**
	 * A field here can be a switch case label only if it is a constant variable, which holds only
	 * when its R.id member is itself a constant expression. Nothing checks values for uniqueness;
	 * each one is exactly what its member holds.
	 */
	public static final class Ids {
		public static final int menu = R.id.menu;
		public static final int menuheader = R.id.menuheader;
		public static final int userid = R.id.userid;
		public static final int userimage = R.id.userimage;
		public static final int btnNoThanks = R.id.btnNoThanks;
		public static final int tvTitle = R.id.tvTitle;
		public static final int btnSubmit = R.id.btnSubmit;
		public static final int indicatorView = R.id.indicatorView;
		public static final int close_survey = R.id.close_survey;
		public static final int survey_title = R.id.survey_title;
		public static final int survey = R.id.survey;
		public static final int survey_desc = R.id.survey_desc;
		public static final int tvInputField = R.id.tvInputField;
		public static final int btnSendFeedback = R.id.btnSendFeedback;
		public static final int feedback_heading = R.id.feedback_heading;
		public static final int feedback_content = R.id.feedback_content;
		public static final int wvfeedback = R.id.wvfeedback;

		public static final int md__content = R.id.md__content;
		public static final int md__menu = R.id.md__menu;
		public static final int md__drawer = R.id.md__drawer;
		public static final int mdActiveViewPosition = R.id.mdActiveViewPosition;
		public static final int btnRateApp = R.id.btnRateApp;
		public static final int btnRecommendFriends = R.id.btnRecommendFriends;
		public static final int btnProvideFeedback = R.id.btnProvideFeedback;
		public static final int btnNotNow = R.id.btnNotNow;

		public static final int list = R.id.list;
		public static final int buttonYes = R.id.buttonYes;
		public static final int buttonCancel = R.id.buttonCancel;
		public static final int alert_title_layout = R.id.alert_title_layout;
		public static final int alert_button_layout = R.id.alert_button_layout;
		public static final int alert_title = R.id.alert_title;
		public static final int alert_icon = R.id.alert_icon;
		public static final int backImg = R.id.backImg;

		public static final int alert_note_wrapper = R.id.alert_note_wrapper;
		public static final int alert_note = R.id.alert_note;
		public static final int divider_horizondal = R.id.divider_horizondal;
		public static final int divider_horizontal = R.id.divider_horizontal;
		public static final int tableRow1 = R.id.tableRow1;
		public static final int tvLabel = R.id.tvLabel;
		public static final int progress = R.id.progress;
		public static final int mdContent = R.id.mdContent;
		public static final int mdMenu = R.id.mdMenu;
		public static final int npsRatingContainer = R.id.npsRatingContainer;
		
		
		public static final int title = R.id.title;
		public static final int subTitle = R.id.subTitle;
		public static final int appimage = R.id.appimage;
		public static final int shareitem = R.id.shareitem;
	}
	
	/**
	 * isTablet is an int, not the boolean itself, so it cannot be used where a boolean is
	 * expected.
	 */
	public static final class Bools {
		public static final int isTablet = R.bool.isTablet;
	}
	
	/**
	 * These fields hold ints, not text, so no string content can be read from this class itself.
	 */
	public static final class Strings {
		public static final int upgrade_content_force_upgrade = R.string.upgrade_content_force_upgrade;
		public static final int upgrade_content_new_version = R.string.upgrade_content_new_version;
		
		public static final int str_submit = R.string.str_submit;
		public static final int str_no_thanks = R.string.str_no_thanks;
		public static final int str_survey = R.string.str_survey;
		/**
		 * The irregular spacing in these three declarations has no effect; only the names must
		 * match the R.string members.
		 */
		public static final int  survey_desccription= R.string.survey_desccription;
		public static final int  survey_title= R.string.survey_title;
		public static final int  survey_submit_content= R.string.survey_submit_content;
		
		public static final int str_ok = R.string.str_ok;
		public static final int str_cancel = R.string.str_cancel;
		public static final int nps_share_title = R.string.nps_share_title;
		public static final int nps_share_sub_title = R.string.nps_share_sub_title;
		
		public static final int Settings_Share_this_app = R.string.Settings_Share_this_app;
		public static final int rate_app = R.string.rate_app;
		public static final int recommend_friends = R.string.recommend_friends;
		public static final int provide_feedback = R.string.provide_feedback;
		public static final int not_now = R.string.not_now;

		public static final int feedback_tellus = R.string.feedback_tellus;
		public static final int feedback_tellus_more = R.string.feedback_tellus_more;
		public static final int submit_feedback = R.string.submit_feedback;
		public static final int feedback_success = R.string.feedback_success;

		public static final int app_name = R.string.app_name;

		public static final int Settings_Share_this_app_via = R.string.Settings_Share_this_app_via;
		public static final int Settings_Share_this_app_subject = R.string.Settings_Share_this_app_subject;
		public static final int Settings_Share_this_app_body = R.string.Settings_Share_this_app_body;
		public static final int correct = R.string.correct;

		public static final int for_img = R.string.for_img;

		// Password strings
		public static final int error_no_cap = R.string.error_no_cap;
		public static final int error_no_small = R.string.error_no_small;
		public static final int error_no_digit = R.string.error_no_digit;
		public static final int error_length_rule = R.string.error_length_rule;
		public static final int has_special_char = R.string.has_special_char;
		public static final int no_password = R.string.no_password;

		public static final int main_menu_photos = R.string.main_menu_photos;
		public static final int main_menu_videos = R.string.main_menu_videos;
		public static final int main_menu_audios = R.string.main_menu_audios;
		public static final int main_menu_docs = R.string.main_menu_docs;
	
		public static final int file_crossed_device_space = R.string.file_crossed_device_space;
		public static final int device_unreachable = R.string.device_unreachable;
		public static final int file_count_notification_title = R.string.file_count_notification_title;
		public static final int file_count_notification_description = R.string.file_count_notification_description;

		/**
		 * Uppercase names are ordinary fields like the rest; only their spelling must match the
		 * copied member.
		 */
		public static final int GALLERY = R.string.GALLERY;
		public static final int DOCS = R.string.DOCS;
		public static final int SOURCES = R.string.SOURCES;
		public static final int SETTINGS = R.string.SETTINGS;

		public static final int DASHBOARD = R.string.DASHBOARD;
		public static final int FAVORITES = R.string.FAVORITES;
		public static final int REVIEW_FREEUP = R.string.REVIEW_FREEUP;
	}
}
