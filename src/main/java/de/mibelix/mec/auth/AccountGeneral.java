/*
 * Constants shared across the mec account code: the account type and name, the two auth token
 * types with their labels, one shared ServerAuthenticate, and string keys for per-user settings
 * and sync state. Authenticator checks and labels token types with them and signs in again through
 * sServerAuthenticate, while ParseComServer reads its dev-server flag under one of these keys.
 * Every field is static final, so the class holds no changing state.
 */
package de.mibelix.mec.auth;

public class AccountGeneral {

	/**
	 * Account type id.
	 */
	public static final String ACCOUNT_TYPE = "de.mibelix.mec"; 	/**
	 * Account name
	 */
	public static final String ACCOUNT_NAME = "Mec";
	
	/**
	 * Auth token types
	 */
	public static final String AUTHTOKEN_TYPE_READ_ONLY = "Read only";
	/**
	 * getAuthTokenLabel returns this label for the read-only type and the full-access label for
	 * the other type; any other type comes back as the type followed by " (Label)", so "Sync"
	 * yields "Sync (Label)".
	 */
	public static final String AUTHTOKEN_TYPE_READ_ONLY_LABEL = "Read only access to an mec account";

	/**
	 * getAuthToken accepts only this type and the read-only type, compared with exact equals; any
	 * other string, even "full access" in lower case, gets a bundle whose error message is
	 * "invalid authTokenType".
	 */
	public static final String AUTHTOKEN_TYPE_FULL_ACCESS = "Full access";
	public static final String AUTHTOKEN_TYPE_FULL_ACCESS_LABEL = "Full access to an mec account";

    /**
     * Built once when the class is initialized and shared by every caller; ParseComServer has no
     * fields, so calls share no state through it. Its network calls block, so they must run off
     * the main thread.
     */
    public static final ServerAuthenticate sServerAuthenticate = new ParseComServer();
    
    /**
     * Key strings for per-user settings and sync data. A value is found only under its exact
     * string, so changing a string here leaves entries saved under the old one unread.
     */
    public static final String USERDATA_USER_OBJ_ID = "id";
    public static final String USERDATA_USER_OBJ_NAME = "name";
    public static final String USERDATA_USER_OBJ_USERNAME = "username";
    public static final String USERDATA_USER_OBJ_LASTSYNC = "lastSync";
    public static final String USERDATA_USER_OBJ_LASTSYNCOFFER = "lastSyncOffer";
    public static final String USERDATA_USER_OBJ_LASTSYNCROLLKARTE = "lastSyncRollkarte";
    public static final String USERDATA_USER_OBJ_DEVICE_TOKEN = "deviceToken";
    public static final String USERDATA_USER_OBJ_LAST_NOTICE_SYNC = "lastNoticeSync";
    public static final String USERDATA_USER_OBJ_FONTSIZE_BIG = "fontsizeBig";
    public static final String USERDATA_USER_OBJ_THEME_BW = "themeBW";
    public static final String USERDATA_USER_OBJ_NO_LOGOUT = "noLogout"; // nicht ausloggen
    public static final String USERDATA_USER_OBJ_MANDANTNAME = "mandantName";
    public static final String USERDATA_USER_OBJ_ACCOUNT_JSON = "accountJson";
    public static final String USERDATA_USER_OBJ_IS_LOGGED_IN = "isLoggedIn";
    public static final String USERDATA_USER_TAB = "tab";
    public static final String USERDATA_USER_OBJ_REMEMBER_ME = "rememberMe";
    public static final String USERDATA_USER_OBJ_REMEMBER_NAME = "rememberName";
    public static final String USERDATA_USER_OBJ_REMEMBER_PW = "rememberPw";
    public static final String USERDATA_USER_OBJ_SHOWRGPOSKK = "showrgposkk";
    public static final String USERDATA_USER_OBJ_SHOWRGPOSKK_SUM = "showrgposkk_sum";
    public static final String USERDATA_USER_OBJ_SHOWOFFER = "showoffer";
    /**
     * In User the field with this name is an Integer, as is past_sync_days, and status_config is a
     * String, while the other User fields named like these keys are Boolean.
     */
    public static final String USERDATA_USER_OBJ_EDITSTATUSDATE = "editstatusdate";
    public static final String USERDATA_USER_OBJ_SHOWOFFERTIMEOUT = "showoffertimeout";
    public static final String USERDATA_USER_OBJ_SHOWPUSIGNING = "showpusigning";
    public static final String USERDATA_USER_OBJ_SHOWSIGNING = "showsigning";
    public static final String USERDATA_USER_OBJ_SHOWBATCHSTATUS = "showbatchstatus";
    public static final String USERDATA_USER_OBJ_OPEN_HIDE_ADDRESS = "openHideAddress";
    public static final String USERDATA_USER_OBJ_GEO_TRACKING = "geo_tracking";
    public static final String USERDATA_USER_OBJ_GEO_STATUS = "geo_status";
    public static final String USERDATA_USER_OBJ_COURIER_TIME_TRACKING = "courier_time_tracking";
    public static final String USERDATA_USER_OBJ_PU_SCAN_DISPO = "pu_scan_dispo";
    public static final String USERDATA_USER_OBJ_OVERNIGHT_WORKFLOW = "overnightWorkflow";
    public static final String USERDATA_USER_OBJ_DATE_SWIPE = "dateSwipe";
    public static final String USERDATA_USER_OBJ_PHOTOS_DIALOG = "photosDialog";
    public static final String USERDATA_USER_OBJ_INSTANT_SCAN = "instantScan";
    /**
     * ParseComServer reads this as a boolean from the "mec_prefs" preferences, false when absent
     * or when no Context is passed, and hands it to MecServerAccessor.getBaseServerUrl to choose
     * the server for sign-in and password change.
     */
    public static final String USERDATA_USER_OBJ_API_DEV_SERVER = "apiDevServer";
    public static final String USERDATA_USER_OBJ_API_DEV_LOGIN_SERVER = "apiDevLoginServer";
    public static final String USERDATA_USER_OBJ_CURRENT_APP_VERSION = "currentAppVersion";
    public static final String USERDATA_USER_OBJ_NOTICES = "notices";
    public static final String USERDATA_USER_OBJ_PRIVACY_POLICY_ACCEPTED = "privacyPolicyAccepted";
    public static final String USERDATA_USER_OBJ_STATUS_CONFIG = "status_config";
    public static final String USERDATA_USER_OBJ_SIMPLEORDERTRANSFER = "simple_order_transfer";
    public static final String USERDATA_USER_OBJ_ADDRESS_SCAN_STATUS = "address_scan_status";
    public static final String USERDATA_USER_OBJ_DISPLAY_NO_PRICE = "display_no_price";
    public static final String USERDATA_USER_OBJ_PUSH = "push";
    public static final String USERDATA_USER_OBJ_SHOWEDITSCHECK = "showeditscheck";
    public static final String USERDATA_USER_OBJ_DISPO_MAP= "dispo_map";
    public static final String USERDATA_USER_OBJ_SHOWORDERTRANSFER= "showordertransfer";
    public static final String USERDATA_USER_OBJ_PAST_SYNC_DAYS= "past_sync_days";
    public static final String USERDATA_USER_OBJ_SHOW_STOP_DISTRICTS= "show_stop_districts";

    public static final String MANUAL_SYNC = "manual_sync";
}
