/*
 * Persists the app's user session values, location fields, AWS region, bucket and pool settings,
 * feature toggles, media format flags and license state in one private SharedPreferences file,
 * behind a single lazily created instance. Callers get it through instance(context). Each property
 * getter reads straight from SharedPreferences with a fixed default, and each setter writes
 * through one shared Editor and commits synchronously. Keys come from the private companion
 * constants, apart from two bare literals, so the stored key string, not the property name, is
 * what ties a value to its saved data.
 */
package com.cyvazo.capture.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

/**
 * Silences the lint check that flags edit() calls with no following commit() or apply(); here the
 * editor is created once as a field, and every setter commits it.
 */
@SuppressLint("CommitPrefEdits")
class MyPreferences private constructor(context: Context) {

    /**
     * Changing PREFS_NAME opens a different, empty file, so every
     * previously stored value would read back as its default.
     */
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * One Editor is shared by all setters for the life of the instance. Each setter adds one entry
     * and calls commit(), which writes on the calling thread and returns a Boolean that is not
     * checked here.
     */
    private val edit: SharedPreferences.Editor = sharedPreferences.edit()

    //FCM
    var deviceFcmId : String
        get() = sharedPreferences.getString("deviceId_FCM","")
        set(value) {
            // This key is a bare literal without the CyvaZo_ prefix used by the companion
            // constants; getter and setter must keep the identical spelling.
            edit.putString("deviceId_FCM", value).commit()
        }

    /**
     * Unlike every other toggle this defaults to true, so a fresh install reads notifications as
     * on until false is stored; its key is another bare literal outside the companion constants.
     */
    var notificationStatus:Boolean
    get(){
        return sharedPreferences.getBoolean("notificationsStatus",true)
    }
    set(status){
        edit.putBoolean("notificationsStatus",status).commit()
    }

    /**
     * String getters return the stored value, or an empty string when the key was never written;
     * setters take a non-null String, so this class never stores null.
     */
    var userAuthToken : String
        get() = sharedPreferences.getString(PREF_AUTH_TOKEN, "")
        set(value){
            edit.putString(PREF_AUTH_TOKEN, value).commit()
        }

    var userId: String
        get() = sharedPreferences.getString(PREF_USER_ID, "")
        set(value){
            edit.putString(PREF_USER_ID, value).commit()
        }

    var userFirstName: String
        get() = sharedPreferences.getString(PREF_USER_FIRST_NAME, "")
        set(value) {
            edit.putString(PREF_USER_FIRST_NAME, value).commit()
        }

    var userUserName: String
        get() = sharedPreferences.getString(PREF_USER_USERNAME, "")
        set(value) {
            edit.putString(PREF_USER_USERNAME, value).commit()
        }

    var userEmailId: String
        get() = sharedPreferences.getString(PREF_USER_EMAIL_ID, "")
        set(value) {
            edit.putString(PREF_USER_EMAIL_ID, value).commit()
        }
    var userLastName: String
        get() = sharedPreferences.getString(PREF_USER_LAST_NAME, "")
        set(value) {
            edit.putString(PREF_USER_LAST_NAME, value).commit()
        }

    var userMobileNumber: String
        get() = sharedPreferences.getString(PREF_USER_MOBILE_NUMBER, "")
        set(value) {
            edit.putString(PREF_USER_MOBILE_NUMBER, value).commit()
        }

    /**
     * The fc_ location fields, fc_lat and fc_lng included, are kept as strings, so any numeric use
     * needs parsing by the caller, and an unwritten coordinate reads as an empty string rather
     * than zero.
     */
    var fc_region: String
        get() = sharedPreferences.getString(PREF_FC_REGION, "")
        set(value) {
            edit.putString(PREF_FC_REGION, value).commit()
        }

    var fc_lat: String
        get() = sharedPreferences.getString(PREF_FC_LAT, "")
        set(value) {
            edit.putString(PREF_FC_LAT, value).commit()
        }
    var fc_lng: String
        get() = sharedPreferences.getString(PREF_FC_LNG, "")
        set(value) {
            edit.putString(PREF_FC_LNG, value).commit()
        }

    /**
     * country_Code and fc_cCode use separate keys, so writing one leaves the other unchanged.
     */
    var country_Code: String
        get() = sharedPreferences.getString(PREF_COUNTRY_CODE, "")
        set(value) {
            edit.putString(PREF_COUNTRY_CODE, value).commit()
        }

    var fc_cCode: String
        get() = sharedPreferences.getString(PREF_FC_C_CODE, "")
        set(value) {
            edit.putString(PREF_FC_C_CODE, value).commit()
        }

    var fc_countryName: String
        get() = sharedPreferences.getString(PREF_FC_COUNTRY_NAME, "")
        set(value) {
            edit.putString(PREF_FC_COUNTRY_NAME, value).commit()
        }

    var fc_cityName: String
        get() = sharedPreferences.getString(PREF_FC_CITY_NAME, "")
        set(value) {
            edit.putString(PREF_FC_CITY_NAME, value).commit()
        }

    var fc_stateName: String
        get() = sharedPreferences.getString(PREF_FC_STATE_NAME, "")
        set(value) {
            edit.putString(PREF_FC_STATE_NAME, value).commit()
        }

    var userProfileImage: String
        get() = sharedPreferences.getString(PREF_USER_PROFILE_IMAGE, "")
        set(value) {
            edit.putString(PREF_USER_PROFILE_IMAGE, value).commit()
        }

    /**
     * Exposed as companyLogo but keyed by PREF_ORGANIZATION_LOGO, whose stored string is
     * "CyvaZo_companyLogo".
     */
    var companyLogo: String
        get() = sharedPreferences.getString(PREF_ORGANIZATION_LOGO, "")
        set(value) {
            edit.putString(PREF_ORGANIZATION_LOGO, value).commit()
        }
    /**
     * server_time is stored as text exactly as given; nothing in this class parses it.
     */
    var server_time: String
        get() = sharedPreferences.getString(PREF_SERVER_TIME, "")
        set(value) {
            edit.putString(PREF_SERVER_TIME, value).commit()
        }

    /**
     * The three AWS values are written independently, each with its own commit, so a read between
     * two of these setter calls can see a mix of old and new values.
     */
    var awsRegion: String
        get() = sharedPreferences.getString(PREF_AWS_REGION, "")
        set(value) {
            edit.putString(PREF_AWS_REGION, value).commit()
        }

    var awsBucketName: String
        get() = sharedPreferences.getString(PREF_AWS_BUCKET_NAME, "")
        set(value) {
            edit.putString(PREF_AWS_BUCKET_NAME, value).commit()
        }

    var awsPoolId: String
        get() = sharedPreferences.getString(PREF_AWS_POOL_ID, "")
        set(value) {
            edit.putString(PREF_AWS_POOL_ID, value).commit()
        }

    /**
     * Boolean toggles from here on default to false when unset, so each feature reads as off until
     * true has been committed.
     */
    var cameraToggle: Boolean
        get() = sharedPreferences.getBoolean(PREF_CAMERA_TOGGLE, false)
        set(value){
            edit.putBoolean(PREF_CAMERA_TOGGLE,value).commit()
        }
    var callRestrictToggle: Boolean
        get() = sharedPreferences.getBoolean(PREF_CALL_RESTRICT_TOGGLE, false)
        set(value){
            edit.putBoolean(PREF_CALL_RESTRICT_TOGGLE,value).commit()
        }
    /**
     * The property name and its constant name differ, but the stored key string is
     * "CyvaZo_lanvaRelKey"; renaming either identifier keeps the saved value, while editing the
     * string loses it.
     */
    var lanvaRelKey: String
        get() = sharedPreferences.getString(PREF_NANO_COSMOS_KEY, "")
        set(value){
            edit.putString(PREF_NANO_COSMOS_KEY, value).commit()
        }
    var googleMapsApiKey: String
        get() = sharedPreferences.getString(PREF_GOOGLE_API_KEY, "")
        set(value){
            edit.putString(PREF_GOOGLE_API_KEY, value).commit()
        }

    var enableUpload : Boolean
        get() = sharedPreferences.getBoolean(PREF_UPLOAD_TOGGLE, false)
        set(value){
            edit.putBoolean(PREF_UPLOAD_TOGGLE,value).commit()
        }
    var enableRTMP : Boolean
        get() = sharedPreferences.getBoolean(PREF_RTMP_TOGGLE, false)
        set(value){
            edit.putBoolean(PREF_RTMP_TOGGLE,value).commit()
        }
    var enableBroadCast : Boolean
        get() = sharedPreferences.getBoolean(PREF_BROADCAST_TOGGLE, false)
        set(value){
            edit.putBoolean(PREF_BROADCAST_TOGGLE,value).commit()
        }
    var enableTracking : Boolean
        get() = sharedPreferences.getBoolean(PREF_TRACKING_TOGGLE, false)
        set(value){
            edit.putBoolean(PREF_TRACKING_TOGGLE,value).commit()
        }
    /**
     * Each media format flag has its own key, and A_MP3 and V_MP3 are distinct entries, so setting
     * one never changes the other.
     */
    var gif : Boolean
        get() = sharedPreferences.getBoolean(PREF_GIF, false)
        set(value) {
            edit.putBoolean(PREF_GIF, value).commit()
        }
    var jpeg : Boolean
        get() = sharedPreferences.getBoolean(PREF_JPEG, false)
        set(value) {
            edit.putBoolean(PREF_JPEG, value).commit()
        }
    var jpg : Boolean
        get() = sharedPreferences.getBoolean(PREF_JPG, false)
        set(value) {
            edit.putBoolean(PREF_JPG, value).commit()
        }
    var png : Boolean
        get() = sharedPreferences.getBoolean(PREF_PNG, false)
        set(value) {
            edit.putBoolean(PREF_PNG, value).commit()
        }
    var A_MP3 : Boolean
        get() = sharedPreferences.getBoolean(PREF_A_MP3, false)
        set(value) {
            edit.putBoolean(PREF_A_MP3, value).commit()
        }
    var WMA : Boolean
        get() = sharedPreferences.getBoolean(PREF_WMA, false)
        set(value) {
            edit.putBoolean(PREF_WMA, value).commit()
        }
    var WAV : Boolean
        get() = sharedPreferences.getBoolean(PREF_WAV, false)
        set(value) {
            edit.putBoolean(PREF_WAV, value).commit()
        }
    var MP4 : Boolean
        get() = sharedPreferences.getBoolean(PREF_MP4, false)
        set(value) {
            edit.putBoolean(PREF_MP4, value).commit()
        }
    var AIFF : Boolean
        get() = sharedPreferences.getBoolean(PREF_AIFF, false)
        set(value) {
            edit.putBoolean(PREF_AIFF, value).commit()
        }
    var OGG : Boolean
        get() = sharedPreferences.getBoolean(PREF_OGG, false)
        set(value) {
            edit.putBoolean(PREF_OGG, value).commit()
        }
    var V_MP3 : Boolean
        get() = sharedPreferences.getBoolean(PREF_V_MP3, false)
        set(value) {
            edit.putBoolean(PREF_V_MP3, value).commit()
        }
    var MOV : Boolean
        get() = sharedPreferences.getBoolean(PREF_MOV, false)
        set(value) {
            edit.putBoolean(PREF_MOV, value).commit()
        }
    var WMV : Boolean
        get() = sharedPreferences.getBoolean(PREF_WMV, false)
        set(value) {
            edit.putBoolean(PREF_WMV, value).commit()
        }
    var FLV : Boolean
        get() = sharedPreferences.getBoolean(PREF_FLV, false)
        set(value) {
            edit.putBoolean(PREF_FLV, value).commit()
        }
    var AVI : Boolean
        get() = sharedPreferences.getBoolean(PREF_AVI, false)
        set(value) {
            edit.putBoolean(PREF_AVI, value).commit()
        }
    /**
     * Backed by PREF_EXP_DATE but holds only a Boolean; the Long passed as expiryDate is stored
     * separately under PREF_EXPIRES_ON.
     */
    var licenseAboutToExpire: Boolean
        get() = sharedPreferences.getBoolean(PREF_EXP_DATE, false)
        set(value) {
            edit.putBoolean(PREF_EXP_DATE, value).commit()
        }
    /**
     * Returns 0L when nothing was stored, so 0 means no expiry has been saved; the unit of the
     * Long is whatever its writer used.
     */
    var expiresOn: Long
        get() = sharedPreferences.getLong(PREF_EXPIRES_ON, 0L)
        set(expiryDate) {
            edit.putLong(PREF_EXPIRES_ON, expiryDate).commit()
        }


    /**
     * The key strings below are the on-disk identifiers and are case-sensitive, as in
     * "CyvaZo_userUserName" next to "CyvaZo_UserId". Changing the spelling or case of any one
     * makes its property read back its default.
     */
    companion object {

        private val PREFS_NAME = "Cyvazo_Enterprise_Social"

        private val PREF_AUTH_TOKEN = "CyvaZo_User_Auth_Token"
        private val PREF_USER_ID = "CyvaZo_UserId"
        private val PREF_USER_FIRST_NAME = "CyvaZo_UserFirstName"
        private val PREF_USER_USERNAME = "CyvaZo_userUserName"
        private val PREF_USER_EMAIL_ID = "CyvaZo_UserEmailId"
        private val PREF_USER_LAST_NAME = "CyvaZo_UserLastName"
        private val PREF_USER_MOBILE_NUMBER = "CyvaZo_UserMobileNumber"
        private val PREF_FC_REGION = "CyvaZo_fc_region"
        private val PREF_FC_LAT = "CyvaZo_fc_lat"
        private val PREF_FC_LNG = "CyvaZo_fc_lng"
        private val PREF_COUNTRY_CODE = "CyvaZo_country_Code"
        private val PREF_FC_C_CODE = "CyvaZo_fc_cCode"
        private val PREF_FC_COUNTRY_NAME = "CyvaZo_fc_countryName"
        private val PREF_FC_CITY_NAME = "CyvaZo_fc_cityName"
        private val PREF_FC_STATE_NAME = "CyvaZo_fc_stateName"
        private val PREF_USER_PROFILE_IMAGE = "CyvaZo_UserProfileImage"
        private val PREF_ORGANIZATION_LOGO = "CyvaZo_companyLogo"
        private val PREF_SERVER_TIME = "CyvaZo_server_time"
        private val PREF_AWS_REGION = "CyvaZo_awsRegion"
        private val PREF_AWS_BUCKET_NAME = "CyvaZo_awsBucketName"
        private val PREF_AWS_POOL_ID = "CyvaZo_awsPoolId"
        private val PREF_CAMERA_TOGGLE = "CyvaZo_cameraToggle"
        private val PREF_CALL_RESTRICT_TOGGLE = "CyvaZo_callRestrictToggle"
        private val PREF_NANO_COSMOS_KEY = "CyvaZo_lanvaRelKey"
        private val PREF_GOOGLE_API_KEY = "CyvaZo_googleMapsApiKey"

        private val PREF_UPLOAD_TOGGLE = "CyvaZo_enableUpload"
        private val PREF_RTMP_TOGGLE = "CyvaZo_enableRTMP"
        private val PREF_BROADCAST_TOGGLE = "CyvaZo_enableBroadCast"
        private val PREF_TRACKING_TOGGLE = "CyvaZo_enableTracking"

        private val PREF_GIF = "CyvaZo_gif"
        private val PREF_JPEG = "CyvaZo_jpeg"
        private val PREF_JPG = "CyvaZo_jpg"
        private val PREF_PNG = "CyvaZo_png"
        private val PREF_A_MP3 = "CyvaZo_A_MP3"
        private val PREF_WMA = "CyvaZo_WMA"
        private val PREF_WAV = "CyvaZo_WAV"
        private val PREF_MP4 = "CyvaZo_MP4"
        private val PREF_AIFF = "CyvaZo_AIFF"
        private val PREF_OGG = "CyvaZo_OGG"
        private val PREF_V_MP3 = "CyvaZo_V_MP3"
        private val PREF_MOV = "CyvaZo_MOV"
        private val PREF_WMV = "CyvaZo_WMV"
        private val PREF_FLV = "CyvaZo_FLV"
        private val PREF_AVI = "CyvaZo_AVI"

        private val PREF_EXP_DATE = "CyvaZo_licenseAboutToExpire"
        private val PREF_EXPIRES_ON = "CyvaZo_expiresOn"

        /**
         * Holds the single instance for the life of the process once created; it is never reset to
         * null.
         */
        private var sharedInstance: MyPreferences? = null

        /**
         * Returns the cached instance, building it on the first call; the context passed to any
         * later call is ignored.
         */
        fun instance(context: Context): MyPreferences {
            if (sharedInstance == null) {
                sharedInstance = MyPreferences(context)
            }
            // The branch above assigns sharedInstance whenever it is null, and nothing clears it,
            // so the non-null assertion holds here.
            return sharedInstance!!
        }
    }

}
