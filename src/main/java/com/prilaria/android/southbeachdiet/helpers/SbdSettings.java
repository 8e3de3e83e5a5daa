/*
 * Loads the app's configuration from a Settings plist asset into Android SharedPreferences files,
 * and serves lookups from those files. A marker in a separate parse-state file decides whether the
 * plist must be parsed again. initialize then reads the counts and names of the preference sets
 * and modules from that state file and opens the Application set. It also builds the Tips and
 * Glossary list items for each module and loads the forum login state. The typed getters read a
 * module set first and fall back to the Application set, and some lookups go through a key whose
 * value names another set. The class also keeps copies of the current forum, post and
 * post-description entries, and the forum login flags in memory. initialize must run before
 * getApplicationPrefSet, the typed getters or any list-item lookup, because those use fields that
 * only it fills.
 */
package com.prilaria.android.southbeachdiet.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.prilaria.android.southbeachdiet.SouthBeachDietApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance holds its own parsed counts, names and list items, so a caller must share one
 * initialized instance for the state to be seen everywhere.
 */
public class SbdSettings {

	/*
	 * Each PList is assumed to represent a set of application setting
	 * parameters, therefore, each PList is identified by a unique
	 * preference set name.
	 */
	
	// pref set names
	public static final String   APPLICATION_PREF_SET_NAME              = "Application";
	
	// setting keys
	public static final String   PRISADEX_ADS_KEY                      = "prisadex_ads";
	/**
	 * The string values, not the constant names, are what the lookups use, so each value must
	 * match the key stored in the parsed preference sets character for character.
	 */
	public static final String   PRISADEX_SLOTNAME_KEY                 = "prisadex_slotname";
	public static final String   PRISADEX_KEYWORDS_KEY                 = "prisadex_keywords";
	public static final String   PRISADEX_BLOCKKEYWORDS_KEY            = "prisadex_blockkeywords";
	public static final String   OMNITURE_KEY                           = "omniture";
	public static final String   OMNITURE_ACCOUNT_KEY                   = "omniture_account";
	public static final String   MAIN_SETTING_NAME_KEY                  = "main_setting_name";
	public static final String   LIST_SETTING_NAME_KEY                  = "list_setting_name";
	public static final String   DESCRIPTION_SETTING_NAME_KEY           = "description_setting_name";
	public static final String   NEW_TOPIC_SETTING_NAME_KEY             = "new_topic_setting_name";
	public static final String   NEW_REPLY_SETTING_NAME_KEY             = "new_reply_setting_name";
	public static final String   DRAFTS_SETTING_NAME_KEY                = "drafts_setting_name";
	public static final String   NEWSLETTER_SETTING_NAME_KEY            = "newsletter_setting_name";
	public static final String   TITLE_KEY                              = "title";
	public static final String   CHANNEL_KEY                            = "channel";
    public static final String   IS_TESTING_KEY                         = "is_testing";
	public static final String   FORUMS_DATA_LINK_KEY                   = "forums_data_link";
	public static final String   TEST_FORUMS_DATA_LINK_KEY              = "test_forums_data_link";
	public static final String   LOGIN_AUTHENTICATION_LINK_KEY          = "login_authentication_link";
	public static final String   TEST_LOGIN_AUTHENTICATION_LINK_KEY     = "test_login_authentication_link";
	/**
	 * The lookup uses the stored value post_submition_link as written, so the spelling must stay
	 * as it is for existing data to be found.
	 */
	public static final String   POST_SUBMISSION_LINK_KEY               = "post_submition_link";
	public static final String   TEST_POST_SUBMISSION_LINK_KEY          = "test_post_submition_link";
	public static final String   NEWSLETTER_SUBMIT_LINK                 = "newsletter_submit_link";
	public static final String   REPLY_SUBMISSION_LINK_KEY              = "reply_submition_link";
    public static final String   POST_BUTTON_TITLE_KEY                  = "post_button_title";
	public static final String   FOOTER_KEY                             = "footer";
	public static final String   APPEARANCE_KEY                         = "appearance";
    public static final String   FOLDER_FONT_KEY                        = "folder_font";
    public static final String   FOLDER_FONT_SIZE_KEY                   = "folder_font_size";
    public static final String   FOLDER_FONT_COLOR_KEY                  = "folder_font_color";
    public static final String   LIST_FOLDER_FONT_KEY                   = "list_folder_font";
    public static final String   LIST_FOLDER_FONT_SIZE_KEY              = "list_folder_font_size";
    public static final String   LIST_FOLDER_FONT_COLOR_KEY             = "list_folder_font_color";
    public static final String   CATEGORY_FONT_KEY                      = "category_font";
    public static final String   CATEGORY_FONT_SIZE_KEY                 = "category_font_size";
    public static final String   CATEGORY_FONT_COLOR_KEY                = "category_font_color";
    public static final String   DATE_FONT_KEY                          = "date_font";
    public static final String   DATE_FONT_SIZE_KEY                     = "date_font_size";
    public static final String   DATE_FONT_COLOR_KEY                    = "date_font_color";
    public static final String   LIST_DATE_FONT_KEY                     = "list_date_font";
    public static final String   LIST_DATE_FONT_SIZE_KEY                = "list_date_font_size";
    public static final String   LIST_DATE_FONT_COLOR_KEY               = "list_date_font_color";
    public static final String   LIST_TITLE_FONT_KEY                    = "list_title_font";
    public static final String   LIST_TITLE_FONT_SIZE_KEY               = "list_title_font_size";
    public static final String   LIST_TITLE_FONT_COLOR_KEY              = "list_title_font_color";
    public static final String   LIST_SUBTITLE_FONT_KEY                 = "list_subtitle_font";
    public static final String   LIST_SUBTITLE_FONT_SIZE_KEY            = "list_subtitle_font_size";
    public static final String   LIST_SUBTITLE_FONT_COLOR_KEY           = "list_subtitle_font_color";
    public static final String   LIST_MORE_FONT_KEY                     = "list_more_font";
    public static final String   LIST_MORE_FONT_SIZE_KEY                = "list_more_font_size";
    public static final String   LIST_MORE_FONT_COLOR_KEY               = "list_more_font_color";
    public static final String   POST_FONT_KEY                          = "post_font";
    public static final String   POST_FONT_SIZE_KEY                     = "post_font_size";
    public static final String   POST_FONT_COLOR_KEY                    = "post_font_color";
    public static final String   TOPIC_NAME_FONT_KEY                    = "topic_name_font";
    public static final String   TOPIC_NAME_FONT_SIZE_KEY               = "topic_name_font_size";
    public static final String   TOPIC_NAME_FONT_COLOR_KEY              = "topic_name_font_color";
    public static final String   POST_NUMBER_FONT_KEY                   = "post_number_font";
    public static final String   POST_NUMBER_FONT_SIZE_KEY              = "post_number_font_size";
    public static final String   POST_NUMBER_FONT_COLOR_KEY             = "post_number_font_color";
    public static final String   POST_AUTHOR_FONT_KEY                   = "post_author_font";
    public static final String   POST_AUTHOR_FONT_SIZE_KEY              = "post_author_font_size";
    public static final String   POST_AUTHOR_FONT_COLOR_KEY             = "post_author_font_color";
    public static final String   POST_DESCRIPTION_FONT_KEY              = "post_description_font";
    public static final String   POST_DESCRIPTION_FONT_SIZE_KEY         = "post_description_font_size";
    public static final String   POST_DESCRIPTION_FONT_COLOR_KEY        = "post_description_font_color";
    public static final String   POST_DATE_FONT_KEY                     = "post_date_font";
    public static final String   POST_DATE_FONT_SIZE_KEY                = "post_date_font_size";
    public static final String   POST_DATE_FONT_COLOR_KEY               = "post_date_font_color";
    public static final String   TEXT_FONT_KEY                          = "text_font";
    public static final String   TEXT_FONT_SIZE_KEY                     = "text_font_size";
    public static final String   TEXT_FONT_COLOR_KEY                    = "text_font_color";
    public static final String   SELECTOR_TINT_COLOR_KEY                = "selector_tint_color";
    public static final String   OPTION_BUTTONS_BACKGROUND_KEY          = "option_buttons_background";
    public static final String   OPTION_UP_BUTTON_KEY                   = "option_up_button";
    public static final String   OPTION_DOWN_BUTTON_KEY                 = "option_down_button";
    public static final String   BACKGROUND_KEY                         = "background";
    public static final String   POST_HEADER_BACKGROUND_KEY             = "post_header_background";
    public static final String   REPLY_FONT_KEY                         = "reply_font";
    public static final String   REPLY_FONT_SIZE_KEY                    = "reply_font_size";
    public static final String   REPLY_FONT_COLOR_KEY                   = "reply_font_color";
    public static final String   LINK_FONT_KEY                          = "link_font";
    public static final String   LINK_FONT_SIZE_KEY                     = "link_font_size";
    public static final String   LINK_FONT_COLOR_KEY                    = "link_font_color";
    public static final String   NAVIGATION_BACK_BUTTON_KEY             = "navigation_back_button";
    public static final String   HEADER_KEY                             = "header";
    public static final String   INSTRUCTIONS_FONT_KEY                  = "instructions_font";
    public static final String   INSTRUCTIONS_FONT_SIZE_KEY             = "instructions_font_size";
    public static final String   INSTRUCTIONS_FONT_COLOR_KEY            = "instructions_font_color";
    public static final String   INPUT_FONT_KEY                         = "input_font";
    public static final String   INPUT_FONT_SIZE_KEY                    = "input_font_size";
    public static final String   INPUT_FONT_COLOR_KEY                   = "input_font_color";
    public static final String   CONFIRMATION_TEXT_KEY                  = "confirmation_text";
    public static final String   CONFIRMATION_FONT_KEY                  = "confirmation_font";
    public static final String   CONFIRMATION_FONT_SIZE_KEY             = "confirmation_font_size";
    public static final String   CONFIRMATION_FONT_COLOR_KEY            = "confirmation_font_color";
    public static final String   LOGIN_BUTTON_TITLE_KEY                 = "login_button_title";
    public static final String   LOGIN_TITLE_KEY                        = "login_title";
    public static final String   LOGIN_BUTTON_KEY                       = "login_button";
    public static final String   LOGIN_BUTTON_FONT_KEY                  = "login_button_font";
    public static final String   LOGIN_BUTTON_FONT_SIZE_KEY             = "login_button_font_size";
    public static final String   LOGIN_BUTTON_FONT_COLOR_KEY            = "login_button_font_color";
    public static final String   FORUM_LOGIN_TITLE_KEY                  = "forum_login_title";
    public static final String   FORUM_LOGIN_LABEL_1_KEY                = "forum_login_lable_1";
    public static final String   FORUM_LOGIN_LABEL_2_KEY                = "forum_login_lable_2";
    public static final String   NO_FONT_KEY                            = "no_font";
    public static final String   NO_FONT_SIZE_KEY                       = "no_font_size";
    public static final String   NO_FONT_COLOR_KEY                      = "no_font_color";
    public static final String   CANCEL_BUTTON_TITLE_KEY                = "cancel_button_title";
    public static final String   SAVE_BUTTON_TITLE_KEY                  = "save_button_title";
    public static final String   NO_TEXT_KEY                            = "no_text";
    public static final String   DONE_BUTTON_TITLE_KEY                  = "done_button_title";
    public static final String   EDIT_BUTTON_KEY                        = "edit_button";
    public static final String   TITLE_FONT_KEY                         = "title_font";
    public static final String   TITLE_FONT_SIZE_KEY                    = "title_font_size";
    public static final String   TITLE_FONT_COLOR_KEY                   = "title_font_color";
    public static final String   CANCEL_BUTTON_FONT_KEY                 = "cancel_button_font";
    public static final String   CANCEL_BUTTON_FONT_SIZE_KEY            = "cancel_button_font_size";
    public static final String   CANCEL_BUTTON_FONT_COLOR_KEY           = "cancel_button_font_color";
    public static final String   SAVE_BUTTON_FONT_KEY                   = "save_button_font";
    public static final String   SAVE_BUTTON_FONT_SIZE_KEY              = "save_button_font_size";
    public static final String   SAVE_BUTTON_FONT_COLOR_KEY             = "save_button_font_color";
    public static final String   DONE_BUTTON_FONT_KEY                   = "done_button_font";
    public static final String   DONE_BUTTON_FONT_SIZE_KEY              = "done_button_font_size";
    public static final String   DONE_BUTTON_FONT_COLOR_KEY             = "done_button_font_color";
    public static final String   MORE_POSTS_BUTTON_KEY                  = "more_posts_button";
    public static final String   POST_NEW_TOPIC_BUTTON_KEY              = "post_new_topic_button";
    public static final String   REPLY_BUTTON_KEY                       = "reply_button";
    public static final String   LOGOUT_BUTTON_KEY                      = "logout_button";
    public static final String   REPLY_TITLE_KEY                        = "reply_title";
    public static final String   REPLY_TO_LABEL                         = "reply_to_label";
    public static final String   REPLY_BODY_LABEL                       = "reply_body_label";
    public static final String   DONE_BUTTON_KEY                        = "done_button";
    public static final String   POST_BUTTON_FONT_KEY                   = "post_button_font";
    public static final String   POST_BUTTON_FONT_SIZE_KEY              = "post_button_font_size";
    public static final String   POST_BUTTON_FONT_COLOR_KEY             = "post_button_font_color";
    public static final String   TOPIC_TITLE_KEY                        = "topic_title";
    public static final String   BUTTON_IMAGE_KEY                       = "button_image";
    public static final String   LOGIN_EMAIL_TITLE                      = "login_email_title";
    public static final String   LOGIN_PASSWORD_TITLE                   = "login_password_title";
    public static final String   LOGIN_REMEMBER_TITLE                   = "login_remember_title";
    public static final String   TAB_TITLE_KEY                          = "tab_title";
    public static final String   TAB_BUTTON_IMAGE_KEY                   = "tab_button_image";
    public static final String   LOGIN_EMAIL_TITLE_FONT                 = "login_email_title_font";
    public static final String   LOGIN_PASSWORD_TITLE_FONT              = "login_password_title_font";
    public static final String   LOGIN_REMEMBER_TITLE_FONT              = "login_remember_title_font";
    public static final String   LOGIN_EMAIL_TITLE_FONT_COLOR           = "login_email_title_font_color";
    public static final String   LOGIN_PASSWORD_TITLE_FONT_COLOR        = "login_password_title_font_color";
    public static final String   LOGIN_REMEMBER_TITLE_FONT_COLOR        = "login_remember_title_font_color";
    public static final String   LOGIN_EMAIL_TITLE_FONT_SIZE            = "login_email_title_font_size";
    public static final String   LOGIN_PASSWORD_TITLE_FONT_SIZE         = "login_password_title_font_size";
    public static final String   LOGIN_REMEMBER_TITLE_FONT_SIZE         = "login_remember_title_font_size";
    /**
     * Has the same value as FORUM_LOGIN_LABEL_2_KEY, so both constants read the same stored entry.
     */
    public static final String   LOGIN_LABEL_2                          = "forum_login_lable_2";
    public static final String   LOGIN_LINK_COLOR                       = "login_link_color";
    public static final String   SIGNEDUP_SETTING_NAME_KEY              = "signedup_setting_name";
    public static final String   COPY_KEY                               = "copy";
    public static final String   SCROLLER_LEFT_BUTTON_KEY               = "scroller_left_button";
    public static final String   SCROLLER_RIGHT_BUTTON_KEY              = "scroller_right_button";
    public static final String   SCROLLER_BACKGROUND_KEY                = "scroller_background";
    /**
     * Unlike most keys here, this value is camel case, and lookups are case sensitive.
     */
    public static final String   PRODUCTID_KEY                          = "productId";
    /**
     * NEWSLETTER_NO_TEXT through NEWSLETTER_INPUT_FONT_COLOR share their values with NO_TEXT_KEY,
     * CONFIRMATION_TEXT_KEY, INSTRUCTIONS_FONT_KEY, INPUT_FONT_KEY and related keys, so each pair
     * reads the same entry. NEWSLETTER_INSTRUCTIONS is the only one without a twin.
     */
    public static final String   NEWSLETTER_NO_TEXT                     = "no_text";
    public static final String   NEWSLETTER_NO_FONT                     = "no_font";
    public static final String   NEWSLETTER_NO_FONT_SIZE                = "no_font_size";
    public static final String   NEWSLETTER_NO_FONT_COLOR               = "no_font_color";
    public static final String   NEWSLETTER_CONFIRMATION_TEXT           = "confirmation_text";
    /**
     * instructions_text has no matching non-newsletter constant in this class.
     */
    public static final String   NEWSLETTER_INSTRUCTIONS                = "instructions_text";
    public static final String   NEWSLETTER_INSTRUCTIONS_FONT           = "instructions_font";
    public static final String   NEWSLETTER_INSTRUCTIONS_FONT_SIZE      = "instructions_font_size";
    public static final String   NEWSLETTER_INSTRUCTIONS_FONT_COLOR     = "instructions_font_color";
    public static final String   NEWSLETTER_INPUT_FONT                  = "input_font";
    public static final String   NEWSLETTER_INPUT_FONT_SIZE             = "input_font_size";
    public static final String   NEWSLETTER_INPUT_FONT_COLOR            = "input_font_color";
    
    // module-specific setting keys
    public static final String   TYPE_KEY                               = "Type";
    /**
     * These are compared against the TYPE_KEY entry of each module set. Only Tips and Glossary
     * cause initializeListItems to parse a content file and store list items.
     */
    public static final String   TIPS_TYPE                              = "Tips";
    public static final String   GLOSSARY_TYPE                          = "Glossary";
    public static final String   ABOUT_TYPE                             = "About";
    public static final String   FORUM_TYPE                             = "Forum";
    public static final String   SIGNEDUP_TYPE                          = "SignedUp"; 
    /**
     * Advertisement keys are plain lookup strings; nothing in this class reads them.
     */
    public static final String   ADVERTISEMENT_KEY                      = "advertisement";
    public static final String   AD_KEY                                 = "ad";
    public static final String   AD_IMAGE_LINK_KEY                      = "ad_image_link";
    public static final String   REQUIRED_KEY                           = "required";
    public static final String   CONTENT_FILE_NAME_KEY                  = "content_file_name";
    public static final String   CONTENT_IMAGE_KEY                      = "content_image";
    public static final String   ABOUT_CONTENT_IMAGE_KEY                = "about_content_image";
    public static final String   SORT_ORDER_KEY                         = "sort_order";
    public static final String   IMAGE_ALIGNMENT_KEY                    = "image_alignment";
    public static final String   START_PAGE_INDEX_KEY                   = "start_page_index";
    
    // forum login preferences
    public static final String   FORUM_LOGGED_USERNAME                  = "forumUsername";
    /**
     * initialize reads this id from the Application set and uses "0" when none is stored.
     * setForumUserLoginId changes only the in-memory copy.
     */
    public static final String   FORUM_LOGIN_ID                         = "forumLoginId";
    /**
     * Read once into mIsForumUserLoggedIn by initialize. The login setters in this class never
     * write it back, so a later initialize reloads the stored value.
     */
    public static final String   FORUM_LOGGED_IN                        = "isUserLogedIn";
    
	// path to the settings plist
	private static final  String   SETTINGS_CONTENT_PATH                = "Data/content/Settings.plist";
	
    /**
     * The Data root and the paths below are built by string concatenation with "/" separators.
     */
    private static final String  DATA_ROOT_PATH                         = "Data";
    /**
     * initializeListItems prefixes each module's content file name with this path, so a
     * content_file_name of tips.plist is opened as Data/content/tips.plist.
     */
    private static final String  CONTENT_ROOT_PATH                      = DATA_ROOT_PATH + "/" + "content";
    /**
     * getAssetFilepathForResourceId joins this path with the file name mapped to a resource id.
     */
    public static final String   IMAGES_PATH                            = DATA_ROOT_PATH + "/" + "images";
    /**
     * Nested one level deeper than IMAGES_PATH, under the content root.
     */
    public static final String   CONTENT_IMAGES_ROOT_PATH               = DATA_ROOT_PATH + "/" + "content" + "/" + "images";
   
	/**
	 * Evaluates to "SbdSettings", used as the tag for this class's own log lines. The typed
	 * getters log under the application's tag instead.
	 */
	public static final String   LOGTAG                                 = SbdSettings.class.getSimpleName();
  /**
   * The number of tips kept when a tips list is longer than this. See the windowing in the private
   * initializeListItems.
   */
  private static final int TIPS_WINDOW = 60;
	
	/**
	 * Holds the application context, so this object does not keep any Activity passed to the
	 * constructor alive.
	 */
	private Context              context;
	/**
	 * Stays null until initialize assigns it, so the typed getters and getApplicationPrefSet
	 * depend on initialize having run.
	 */
	private SharedPreferences    applicationPrefSet;
	/**
	 * The three current entries are null until their setters run, and each setter stores a new
	 * Entry built from the argument rather than the argument itself.
	 */
	private SbdFeedParserHandlerForums.Entry         forumEntry;
	private SbdFeedParserHandlerPosts.Entry          postEntry;
	private SbdFeedParserHandlerPostDescription.Entry postDescriptionEntry;
	/**
	 * Each count becomes -1 when the state file lacks it, and the loops that use it then add
	 * nothing.
	 */
	private int                  prefSetCount       = 0;
	private int                  moduleCount        = 0;
	/**
	 * Holds the preference set names read from the state file, indexed in order. A missing indexed
	 * name is added as the getString default.
	 */
	private List<String> pnames             = new ArrayList<String>();
	/**
	 * Unlike pnames, each entry is the formatted MODULE_PREFS_SET_NAME_FORMAT string itself, and
	 * that string is used directly as a preference file name.
	 */
	private List<String> modulePnames       = new ArrayList<String>();
	/**
	 * Keyed by module set name. Only modules of type Glossary or Tips get an entry, so other names
	 * map to nothing.
	 */
	private Map<String, SbdContentParserHandlerTipsGlossary.ListItem[]> moduleListItems = new HashMap<String, SbdContentParserHandlerTipsGlossary.ListItem[]>(); 
	private boolean              mIsForumUserLoggedIn        = false;
	private String               mForumUserLoginId           = null;
	
	// default values for setting keys
	public static final float    DEFAULT_TAB_TITLE_TEXT_SIZE  = 14f;
	
	/**
	 * Only stores the context and does no parsing. initialize must be called before the settings
	 * are usable.
	 */
	public SbdSettings(Context context) {
		this.context        = context.getApplicationContext();
	}
	
	public void initialize() {
		// The parse result is cached in its own preferences file. The OK marker must hold exactly
		// OK_MAGIC for the cache to count as complete. Any other value, including the -1 default on
		// first launch, makes the Settings plist be parsed again.
		final SharedPreferences prefs = context.getSharedPreferences(SbdContentParserHandlerSettings.PARSED_SETTINGS_STATE, Context.MODE_PRIVATE);
		int prefsOK = prefs.getInt(SbdContentParserHandlerSettings.OK, -1);
		
		// Parses only when the marker read from the state file differs from OK_MAGIC.
		if (prefsOK != SbdContentParserHandlerSettings.OK_MAGIC) {
			Log.i(LOGTAG, "initializing Settings preferences...");
			SbdContentParserHandlerSettings parserHandler = new SbdContentParserHandlerSettings(context);
			SbdContentParser parser = new SbdContentParser(context, SETTINGS_CONTENT_PATH, parserHandler);
			// The parse call returns nothing here. Success is judged only by reading the marker
			// again from the same state file afterwards.
			parser.parse();
			
			// update prefsOK
			prefsOK = prefs.getInt(SbdContentParserHandlerSettings.OK, -1);
		}
				
		// A failure is only logged. Initialization carries on with whatever counts and names the
		// state file holds, and missing counts leave the name lists empty.
		if (prefsOK != SbdContentParserHandlerSettings.OK_MAGIC) {
			Log.e(LOGTAG, "initializing Settings preferences FAILED ("+prefsOK+")");	
		} else {
			Log.i(LOGTAG, "initializing Settings preferences SUCCESS ("+prefsOK+")");
		}
		
		// A count of 3 reads three names, stored under the keys made from PREF_SET_NAME_KEY_FORMAT
		// with indices 0, 1 and 2.
		prefSetCount       = prefs.getInt(SbdContentParserHandlerSettings.PREF_SET_COUNT, -1);
		// Clearing first lets initialize be called again without duplicating names.
		pnames.clear();
		for (int i = 0; i < prefSetCount; ++i) {
			String pnameKey = String.format(SbdContentParserHandlerSettings.PREF_SET_NAME_KEY_FORMAT, i);
			String pname = prefs.getString(pnameKey, "");
			pnames.add(pname);
		}
		
		// The module names are produced from the index alone; the state file supplies only how
		// many there are.
		moduleCount        = prefs.getInt(SbdContentParserHandlerSettings.MODULE_COUNT, -1);
		modulePnames.clear();
		for (int i = 0; i < moduleCount; ++i) {
			String modulePnameKey = String.format(SbdContentParserHandlerSettings.MODULE_PREFS_SET_NAME_FORMAT, i);
			modulePnames.add(modulePnameKey);
		}
		
		// getSharedPreferences opens or creates the named file, so applicationPrefSet is not null
		// once this line has run.
		applicationPrefSet = getPrefSet(APPLICATION_PREF_SET_NAME);
		
		Log.i(LOGTAG, "prisadex ads="+applicationPrefSet.getBoolean(PRISADEX_ADS_KEY, false)+" slotname="+applicationPrefSet.getString(PRISADEX_SLOTNAME_KEY, ""));
		
		// parse the list items of the Glossary and Tips modules
		initializeListItems();
        
        // load forum login state
        mIsForumUserLoggedIn = applicationPrefSet.getBoolean(FORUM_LOGGED_IN, false);
        // Both login fields are taken from the Application set, which must therefore be open
        // before this point.
        mForumUserLoginId = applicationPrefSet.getString(FORUM_LOGIN_ID, "0");
	}
	
	/**
	 * Rebuilds the module list items from scratch. For each module set it reads the type and the
	 * name of its main setting set, then reads that set's content file name. Each Glossary or Tips
	 * content file is parsed and stored under the module's set name. It relies on modulePnames, so
	 * before initialize has run it finds no modules.
	 */
	public void initializeListItems() {
		// Clearing drops the items of any module that is no longer Glossary or Tips when this is
		// called again.
		moduleListItems.clear();
		
		// find Glossary and Tips modules and parse their contents files so listviews in those modules can be populated
		for (String modulePname : modulePnames) {
			// The module set name from modulePnames is opened directly as a preference file.
			SharedPreferences sp = context.getSharedPreferences(modulePname, Context.MODE_PRIVATE);
			String mainSettingPname = sp.getString(SbdSettings.MAIN_SETTING_NAME_KEY, "");
			String type = sp.getString(SbdSettings.TYPE_KEY, "");
			
			// Modules of any other type are skipped and get no map entry, so list lookups for them
			// find nothing.
			if (type.equals(SbdSettings.GLOSSARY_TYPE) || type.equals(SbdSettings.TIPS_TYPE)) {
				// The main setting set is reached by indirection: its name is a value in the
				// module set, and the content file name is read from it.
				SharedPreferences msp = context.getSharedPreferences(mainSettingPname, Context.MODE_PRIVATE);
				String moduleContentPname = msp.getString(SbdSettings.CONTENT_FILE_NAME_KEY, "");
				
				// The asset path is the content root joined with the module's content file name.
				SbdContentParserHandlerTipsGlossary.ListItem[] listItems = initializeListItems(SbdSettings.CONTENT_ROOT_PATH + "/" + moduleContentPname, type);
				moduleListItems.put(modulePname, listItems);
			}
		}
	}

  /**
   * Parses one Tips or Glossary content file into an array. Glossary items keep the order the
   * parser returns. Tips are first cut to a window of at most TIPS_WINDOW items ending at today's
   * day of year, then reversed so today's tip comes first.
   */
  private SbdContentParserHandlerTipsGlossary.ListItem[] initializeListItems(String assetPath, String type) {
    // The explicit check below enforces the same rule whether or not Java assertions are enabled.
    assert(type.equals(SbdSettings.GLOSSARY_TYPE) || type.equals(SbdSettings.TIPS_TYPE));

    if (!type.equals(SbdSettings.GLOSSARY_TYPE) && !type.equals(SbdSettings.TIPS_TYPE)) {
      throw new IllegalArgumentException(type);
    }

    // The parser handler is told which of the two formats to expect.
    boolean isGlossary = type.equals(SbdSettings.GLOSSARY_TYPE);
    SbdContentParserHandlerTipsGlossary parserHandler = new SbdContentParserHandlerTipsGlossary(isGlossary);
    SbdContentParser parser = new SbdContentParser(context, assetPath, parserHandler);

    parser.parse();
    // The handler's collected items are read only after parse has returned.
    List<SbdContentParserHandlerTipsGlossary.ListItem> tempListItems = parserHandler.getListItems();
    Log.e("TESTING", "listItemsSize1="+tempListItems.size());
    // Only tips are windowed and reversed; glossary items pass straight through to the array.
    if(!isGlossary) {
      // Lists of TIPS_WINDOW items or fewer skip the window and are only reversed.
      if (tempListItems.size() > TIPS_WINDOW) {
        // DAY_OF_YEAR runs from 1, so day is the exclusive end index of the window. Today's item
        // is at index day - 1; days past the end of a shorter list take its last item.
        int day = Math.min(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), tempListItems.size());
        List<SbdContentParserHandlerTipsGlossary.ListItem> tempListItems2 =
                new ArrayList<SbdContentParserHandlerTipsGlossary.ListItem>(TIPS_WINDOW);
        // With 100 items on day 80, subList(20, 80) takes items 20 to 79, 60 in all, with today's
        // item 79 last. With 61 items on day 200, day is capped at 61 and subList(1, 61) is taken.
        if (day > TIPS_WINDOW) {
          tempListItems2.addAll(tempListItems.subList(day - TIPS_WINDOW, day));
        } else {
          // When day is 60 or less, this takes items 0 to day - 1, which is fewer than 60 unless
          // day is exactly 60.
          tempListItems2.addAll(tempListItems.subList(0, day));
        }
        // Runs only when day is below TIPS_WINDOW. Because the list is longer than TIPS_WINDOW and
        // day is at least 1, start is always above zero.
        if (tempListItems2.size() < TIPS_WINDOW) {
          // wrap around to the end of the list to fill the window
          int start = tempListItems.size() - (TIPS_WINDOW - day);
          int end = tempListItems.size();
          // With 100 items on day 30, start is 100 - 30 = 70, so items 70 to 99 are inserted in
          // front of items 0 to 29. The window stays in day order ending at today before it is
          // reversed.
          tempListItems2.addAll(0, tempListItems.subList(start, end));
        }
        tempListItems = tempListItems2;
      }
      // Reversal puts today's item first, followed by the earlier days, and then the items that
      // wrapped from the end of the list.
      Collections.reverse(tempListItems);
      Log.e("TESTING", "listItemsSize2="+tempListItems.size());
    }
    // The array is sized to the final list, so the caller sees exactly the windowed or full item
    // count.
    SbdContentParserHandlerTipsGlossary.ListItem[] listItems = new SbdContentParserHandlerTipsGlossary.ListItem[tempListItems.size()];
    tempListItems.toArray(listItems);

    return listItems;
  }

    /**
     * Returns a read-only view, not a snapshot, so a later initialize that clears and refills
     * pnames shows through it.
     */
    public List<String> getPrefSetNames() {
		return Collections.unmodifiableList(pnames);
	}
	
	/**
	 * The same view behaviour as getPrefSetNames applies here to the module names.
	 */
	public List<String> getModulePrefSetNames() {
		return Collections.unmodifiableList(modulePnames);
	}
	
	/**
	 * Any name opens a preference file, even one the plist never defined; an unknown name gives an
	 * empty set rather than an error.
	 */
	public SharedPreferences getPrefSet(String prefSetName) {
		return context.getSharedPreferences(prefSetName, Context.MODE_PRIVATE);
	}
	
	public SharedPreferences getApplicationPrefSet() {
		return applicationPrefSet;
	}
	
	/**
	 * Turns a bad index into an IllegalArgumentException whose message is the index. Asking for
	 * index 5 with three modules throws "5".
	 */
	public String getModulePrefSetName(int moduleIndex) {
		try {
			return modulePnames.get(moduleIndex);
		} catch (final IndexOutOfBoundsException ex) {
			throw new IllegalArgumentException(String.valueOf(moduleIndex));
		}
	}
	
	/**
	 * This does the same as getPrefSet; the separate name only marks the argument as a module set
	 * name.
	 */
	public SharedPreferences getModulePrefSet(String modulePrefSetName) {
		return context.getSharedPreferences(modulePrefSetName, Context.MODE_PRIVATE);
	}
	
	/**
	 * Follows one step of indirection: the value stored under key in the module set is opened as
	 * another set's name. Passing MAIN_SETTING_NAME_KEY reaches the same main setting set that
	 * initializeListItems opens by hand.
	 */
	public SharedPreferences getModulePrefSet(String modulePrefSetName, String key) {
		SharedPreferences modulePrefSet = getModulePrefSet(modulePrefSetName);
		String mainPrefSetName = modulePrefSet.getString(key, "");
		return context.getSharedPreferences(mainPrefSetName, Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns null for modules that are not Glossary or Tips, and for any name before initialize
	 * has built the map.
	 */
	public SbdContentParserHandlerTipsGlossary.ListItem[] getListItemsForModule(String modulePrefSetName) {
		return moduleListItems.get(modulePrefSetName);
	}
	
	/**
	 * Array index errors are caught because ArrayIndexOutOfBoundsException is a subclass of
	 * IndexOutOfBoundsException. They are rethrown with the module name and index. A module with
	 * no list items raises a NullPointerException instead, which is not converted.
	 */
	public SbdContentParserHandlerTipsGlossary.ListItem getListItemForModule(String modulePrefSetName, int itemIndex) {
		try {
			return getListItemsForModule(modulePrefSetName)[itemIndex];
		} catch (IndexOutOfBoundsException ex) {
			throw new IllegalArgumentException(modulePrefSetName + ' ' + itemIndex);
		}
	}
	
	/**
	 * The resource map file is keyed by the decimal text of the id. Id 42 reads the entry "42" and
	 * returns Data/images/ followed by the stored file name.
	 */
	public String getAssetFilepathForResourceId(int resid) {
		SharedPreferences prefs = context.getSharedPreferences(SbdContentParserHandlerSettings.RESOURCE_MAP, Context.MODE_PRIVATE);
		return IMAGES_PATH + "/" + prefs.getString(String.valueOf(resid), "");
	}
	
	/**
	 * The stored entry is built from the argument with the Entry constructor. This getter and the
	 * two pairs below return that stored object itself, or null if nothing was set.
	 */
	public void setCurrentForumEntry(SbdFeedParserHandlerForums.Entry entry) {
		forumEntry = new SbdFeedParserHandlerForums.Entry(entry);
	}
	
	public SbdFeedParserHandlerForums.Entry getCurrentForumEntry() {
		return forumEntry;
	}
	
	/**
	 * Follows the same pattern as the forum entry, for the currently selected post.
	 */
	public void setCurrentPostEntry(SbdFeedParserHandlerPosts.Entry entry) {
		postEntry = new SbdFeedParserHandlerPosts.Entry(entry);
	}
	
	public SbdFeedParserHandlerPosts.Entry getCurrentPostEntry() {
		return postEntry;
	}
	
	/**
	 * Follows the same pattern again, for the current post's description.
	 */
	public void setCurrentPostDescriptionEntry(SbdFeedParserHandlerPostDescription.Entry entry) {
		postDescriptionEntry = new SbdFeedParserHandlerPostDescription.Entry(entry);
	}
	
	public SbdFeedParserHandlerPostDescription.Entry getCurrentPostDescriptionEntry() {
		return postDescriptionEntry;
	}
	
	/**
	 * Walks three levels: the module's items, one item, then that item's subcategories. Index
	 * errors at either array level become an IllegalArgumentException naming all three arguments.
	 * A module without items, or an item whose getSubcategories returns null, raises a
	 * NullPointerException instead.
	 */
	public SbdContentParserHandlerTipsGlossary.ListItem getSubcategoryListItemForModule(String modulePrefSetName, int itemIndex, int subcategoryItemIndex) {
		try {
			final SbdContentParserHandlerTipsGlossary.ListItem[] listItems = moduleListItems.get(modulePrefSetName);
			final SbdContentParserHandlerTipsGlossary.ListItem listItem = listItems[itemIndex];
			final SbdContentParserHandlerTipsGlossary.ListItem[] subcategoryListItems = listItem.getSubcategories();
			return subcategoryListItems[subcategoryItemIndex];
		} catch (IndexOutOfBoundsException ex) {
			throw new IllegalArgumentException(modulePrefSetName + ' ' + itemIndex + ' ' + subcategoryItemIndex);	
		}
	}
	
    /**
     * Reads from the module set only if it contains the key. If the key is absent, or the read
     * throws (for example the ClassCastException SharedPreferences raises when the stored type
     * differs), the same key is read from the Application set with defValue. An exception from
     * that second read is not caught.
     */
    public boolean getBoolean(SharedPreferences modulePrefSet, String key, boolean defValue) {
        try {
            if (modulePrefSet.contains(key)) {
                return modulePrefSet.getBoolean(key, defValue);
            }
        } catch (Exception ex) {
            Log.e(SouthBeachDietApplication.LOGTAG, String.format("Failed to get boolean value %s", key), ex);
        }

        return getApplicationPrefSet().getBoolean(key, defValue);
    }

    /**
     * Uses the same module-first fallback as getBoolean, for float values such as font sizes. A
     * key stored as an int in the module set makes getFloat throw, so the Application value is
     * used.
     */
    public float getFloat(SharedPreferences modulePrefSet, String key, float defValue) {
        try {
            if (modulePrefSet.contains(key)) {
                return modulePrefSet.getFloat(key, defValue);
            }
        } catch (Exception ex) {
            Log.e(SouthBeachDietApplication.LOGTAG, String.format("Failed to get float value %s", key), ex);
        }

        return getApplicationPrefSet().getFloat(key, defValue);
    }

    /**
     * Uses the same fallback rule as getBoolean, for int values.
     */
    public int getInt(SharedPreferences modulePrefSet, String key, int defValue) {
        try {
            if (modulePrefSet.contains(key)) {
                return modulePrefSet.getInt(key, defValue);
            }
        } catch (Exception ex) {
            Log.e(SouthBeachDietApplication.LOGTAG, String.format("Failed to get int value %s", key), ex);
        }

        return getApplicationPrefSet().getInt(key, defValue);
    }

    /**
     * Uses the same fallback rule for strings. When neither set has the key, the result is
     * defValue.
     */
    public String getString(SharedPreferences modulePrefSet, String key, String defValue) {
        try {
            if (modulePrefSet.contains(key)) {
                return modulePrefSet.getString(key, defValue);
            }
        } catch (Exception ex) {
            Log.e(SouthBeachDietApplication.LOGTAG, String.format("Failed to get string value %s", key), ex);
        }

        return getApplicationPrefSet().getString(key, defValue);
    }
    
    /**
     * Reflects the value loaded by initialize or set since then. The setters below change only
     * this field, not the stored preference.
     */
    public boolean isUserLoggedIn() {
        return mIsForumUserLoggedIn;
    }
    
    /**
     * Not persisted: the next initialize reloads the flag from the Application set.
     */
    public void setUserLoggedIn() {
		mIsForumUserLoggedIn = true;
	}
    
    public String getForumUserLoginId() {
    	return mForumUserLoginId;
    }
    
    /**
     * Replaces only the in-memory id. Passing null makes getForumUserLoginId return null until
     * initialize reloads the stored value.
     */
    public void setForumUserLoginId(String id) {
    	mForumUserLoginId = id;
    }
    
    /**
     * Also in memory only, like setUserLoggedIn.
     */
    public void setUserNotLoggedIn() {
    	mIsForumUserLoggedIn = false;
    }

}
