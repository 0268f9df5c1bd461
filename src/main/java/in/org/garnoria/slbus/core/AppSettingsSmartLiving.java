/*
 * Wraps the key-value accessors inherited from AppSettings in typed static getters and setters,
 * each tied to a fixed key, so callers never handle key strings. Each getter supplies its own
 * default when the key is unset. Most strings default to "", while the password, dname, device
 * name, group image, geo tag and application data default to null. Application data goes under one
 * of two keys, chosen by isCloudLogin at each call, so a read sees a write only if both happen in
 * the same login mode.
 */
package in.org.garnoria.slbus.core;

import android.util.Log;

import com.garnoria.apps.core.AppSettings;

import org.json.JSONObject;

public class AppSettingsSmartLiving extends AppSettings {
	/**
	 * These are the storage keys. If a string here is renamed, values already saved under the old
	 * key are no longer read by these getters.
	 */
	private static final String MAC_ADDR = "mac_addr";
	private static final String USER_PASSWORD = "USER_PASSWORD";
	private static final String USER_NAME = "USER_NAME";
	private static final String DTYPE = "dtype";
	private static final String DNAME = "dname";
	private static final String SNAME = "sname";
	private static final String FW_VER = "fw_ver";
	private static final String DEVICE_NAME = "device_name";
	private static final String DIRECT_LOGIN = "directLogin";
	private static final String APPLICATION_DATA_OBJ = "application_data_obj";
	private static final String PER_UNIT_PRICE = "per_unit_price";
	private static final String GEO_TAG = "geo_tag";
	private static final String PSRNO = "psrno";
	private static final String LOG_INFO = "log_info";
	private static final String APPLICATION_DATA_OBJ_FOR_CLOUD_LOGIN = "application_data_obj_for_cloud_login";
	private static final String CONFIGURED_EMAIL = "app_email";
	private static final String LICENSED = "licensed";
	private static final String FIREBASE_USER_ID = "UserId";
	private static final String MEMBERSHIP_INFORMATION = "membershipInfo";
	private static final String MEMBER_INFORMATION = "memberInfo";
	private static final String FTFS_VERSION = "ftfsver";
	private static final String CUST_ID = "customerId";

	public static void setDirectLogin(Boolean isDirectLogin) {
		setBoolean(DIRECT_LOGIN, isDirectLogin);
	}
	public static Boolean getDirectLogin() {
		return getBoolean(DIRECT_LOGIN, false);
	}

	/**
	 * Joins the two parts with an underscore, so ("7", "abc") is stored as "7_abc".
	 * getMemberInformation returns the joined form. Splitting it back is ambiguous if MemId itself
	 * contains "_".
	 */
	public static void setMemberInformation(String MemId,String AuthAccessToken) {
		setString(MEMBER_INFORMATION, MemId +"_"+ AuthAccessToken);
	}
	public static String  getMemberInformation() {
		return getString(MEMBER_INFORMATION,"");
	}

	/**
	 * Stores the object's JSON text. A null argument throws NullPointerException before anything
	 * is written.
	 */
	public static void setMembershipInformation(JSONObject msgHeaderDataObj) {
		setString(MEMBERSHIP_INFORMATION, msgHeaderDataObj.toString());
	}
	public static String  getMembershipInformation() {
		return getString(MEMBERSHIP_INFORMATION,"");
	}

	public static String  getFirebaseUserId() {
		return getString(FIREBASE_USER_ID,"");
	}
	public static void setFirebaseUserId(String FirebaseUserId) {
		setString(FIREBASE_USER_ID, FirebaseUserId);
	}

	public static String  getLicensedInfo() {
		return getString(LICENSED,"-");
	}

	/**
	 * Only the exact, case-sensitive text "legal" counts as verified. An unset value reads as "-",
	 * which gives false.
	 */
	public static boolean isApplicationVerified() {
		String INFO = getString(LICENSED,"-");
		if(INFO.equals("legal")) {
			return true;
		}
		return false;
	}
	public static void setLicensedInfo(String Info) {
		Log.d("LVLCheckerCallBack", "setting licenssing "+Info);
		setString(LICENSED, Info);
	}
	public static String  getConfiguredEmail() {
		return getString(CONFIGURED_EMAIL,"");
	}
	public static boolean isEmailSelected() {
		String email = getString(CONFIGURED_EMAIL,"");
		// An empty stored email counts the same as no email.
		if(email==null || email.equals("")) {
			return false;
		}
		return true;
	}
	public static void setEmailSelection(String EmailId) {
		setString(CONFIGURED_EMAIL, EmailId);
	}
	/**
	 * True once setLogInfo has stored non-empty text.
	 */
	public static boolean isInfoLogged() {
		String info = getString(LOG_INFO,"");
		if(info==null || info.equals("")) {
			return false;
		}
		return true;
	}
	public static String getFtfsVersion(){
		return getString(FTFS_VERSION,"");
	}
	public static void setFtfsVersion(String ftfs) {
		setString(FTFS_VERSION, ftfs);
	}
	public static void setLogInfo(String info) {
		setString(LOG_INFO, info);
	}
	public static String  getPsrno(){
		// An unset serial reads as "Invalid Device", not "", so a caller that checks for an empty
		// string will not detect that the value is missing.
		return getString(PSRNO,"Invalid Device");
	}

	public static void setPsrno(String psrno) {
		setString(PSRNO, psrno);
	}
	public static String  getDtype(){
		return getString(DTYPE,"");
	}

	public static void setDtype(String dtype) {
		setString(DTYPE, dtype);
	}

	public static void setSname(String sname) {
		setString(SNAME, sname);
	}
	public static String  getSname(){
		return getString(SNAME,"undefined");
	}
	public static String getUserName() {
		return getString(USER_NAME,"");
	}
	public static void setUserName(String userName) {
		setString(USER_NAME,userName);
	}
	public static String getUserPassword() {
		// Defaults to null, unlike getUserName's "", so callers must null-check the result.
		return getString(USER_PASSWORD,null);
	}
	public static void setUserPassword(String userPassword) {
		setString(USER_PASSWORD,userPassword);
	}
	public static String getDname() {
		return getString(DNAME,null);
	}
	public static void setDname(String dname) {
		setString(DNAME,dname);
	}
	public static String getFwVar() {
		// Returns "0.0.00000000" when no firmware version has been stored.
		return getString(FW_VER,"0.0.00000000");
	}
	public static void setFwVar(String fwvar) {
		setString(FW_VER,fwvar);
	}
	public static String getDeviceName() {
		return getString(DEVICE_NAME,null);
	}
	public static void setDeviceName(String deviceName) {
		setString(DEVICE_NAME,deviceName);
	}
	/**
	 * The group id is used as the key exactly as given, with no prefix. An id equal to one of the
	 * keys above, for example "dtype", would overwrite that setting, and getGroupImage would read
	 * it back.
	 */
	public static void setGroupImage(String groupId,String Imgdata) {
		setString(groupId,Imgdata);
	}
	public static String getGroupImage(String groupId) {
		return getString(groupId,null);
	}
	/**
	 * isCloudLogin is checked on every call. Data written in one login mode is therefore not
	 * visible after a switch to the other mode, and the other mode's key is left untouched.
	 */
	public static String getApplicationData() {
		if(isCloudLogin()) {
			return getString(APPLICATION_DATA_OBJ_FOR_CLOUD_LOGIN,null);
		}
		return getString(APPLICATION_DATA_OBJ,null);
	}
	public static void setApplicationData(String frmtd_applicationdata) {
		if(isCloudLogin()) {
			setString(APPLICATION_DATA_OBJ_FOR_CLOUD_LOGIN,frmtd_applicationdata);
		}else
		{
			setString(APPLICATION_DATA_OBJ,frmtd_applicationdata);
		}
	}
	public static float getPerUnitaPrice() {
		// Returns 5 when no price has been stored.
		return getFloat(PER_UNIT_PRICE,5f);
	}
	public static void setPerUnitaPrice(float per_unit_price) {
		setFloat(PER_UNIT_PRICE,per_unit_price);
	}

	public static String getGeoTagData() {
		return getString(GEO_TAG,null);
	}
	public static void setGeoTagData(String geoString) {
		setString(GEO_TAG,geoString);
	}

	public static void setCustId(String cust_Id){
		setString(CUST_ID, cust_Id);
	}

	public static String getCustId() {
		return getString(CUST_ID,"");
	}

}
