package com.elveza.goldaccountcentermobile

import android.content.SharedPreferences
import java.time.Instant
import java.util.Calendar

class GACMobileSettings(private val sharedPreferences: SharedPreferences) {
    /**
     * Tracks if the app has opened for the first time.
     */
    private var firstRun : Boolean
        get() = sharedPreferences.getBoolean("firstRun", true)
        set(value) = sharedPreferences.edit().putBoolean("firstRun", value).apply()

    /**
     * the BiometricOptIn value from shared preferences.
     * This value indicates if the Gold Account Center has been opted into Biometrics by user
     */
    private var bioOptIn : Boolean
        get() = sharedPreferences.getBoolean("", false)
        set(value) = sharedPreferences.edit().putBoolean("", value).apply()

    /**
     * the current accessToken for the user. Stored here after sign in for when the user opts in to Biometric authentication
     */
    private var userToken : String?
        get() = sharedPreferences.getString("token", "")
        set(value) = sharedPreferences.edit().putString("token", value).apply()

    /**
     * the date / time the token expires
     */
    private var tokenExpirationDate
        get() = sharedPreferences.getString("tokenExp", "")
        set(value) = sharedPreferences.edit().putString("tokenExp", value).apply()

    /**
     * the version of the API Gold Account Center mobile runs as
     */
    private var apiVersion
        get() = sharedPreferences.getString("apiVersion", "1")
        set(value) = sharedPreferences.edit().putString("apiVersion", value).apply()

    /**
     * indicates the last time a review was attempted for the in app review
     */
    private var lastReviewAttempt
        get() = sharedPreferences.getString("lastReviewAttempt", "")
        set(value) = sharedPreferences.edit().putString("lastReviewAttempt", value).apply()

    /**
     * indicates the last time the app was opened
     */
    private var lastOpenedDate
        get() = sharedPreferences.getString("lastOpenedDate", "")
        set(value) = sharedPreferences.edit().putString("lastOpenedDate", value).apply()

    /**
     * number of times the app has been opened
     */
    private var openCount : Int
        get()= sharedPreferences.getInt("openCount", 0)
        set(value) = sharedPreferences.edit().putInt("openCount", value).apply()

    var deviceID : String?
        get() = sharedPreferences.getString("deviceID", "")
        set(value) = sharedPreferences.edit().putString("deviceID", value).apply()

    /**
     * gets the existing API user token or an empty string if there is no user token or if the token has expired (accounts for a 10 min buffer prior to actual expiry)
     */
    fun getToken() : String?
    {
        try{
            if(apiVersion.isNullOrEmpty()){
                apiVersion = "1"
            }

            if(apiVersion == "1") {
                getTokenV1()
            }
            else {
                getTokenV2()
            }
        }
        catch (e: Exception)
        {
            userToken = ""
        }
        return userToken
    }

    fun updateLastReviewAttempt(lastAttempt: String){
        lastReviewAttempt = lastAttempt
    }

    fun retrieveLastReviewAttempt(): String?{
        return lastReviewAttempt
    }

    fun updateOpenCount(count: Int){
        openCount = count
    }

    fun retrieveOpenCount(): Int {
        return openCount
    }

    fun retrieveLastOpenedDate(): String?{
        return lastOpenedDate
    }

    fun updateLastOpenedDate(lastOpened: String){
        lastOpenedDate = lastOpened
    }

    fun runAsApiVersion(apiVersion: String?) {
        this.apiVersion = apiVersion
    }

    fun appsFirstRun(): Boolean{
        return if(firstRun){
            firstRun = false
            true
        } else{
            false
        }
    }

    /**
     * set the user token and expiration date
     * @param newToken the new token
     * @param newTokenExp the new expiration date
     */
    fun saveToken(newToken: String, newTokenExp: String)
    {
        userToken = newToken
        tokenExpirationDate = newTokenExp
    }

    /**
     * returns true if the user has Opted in to biometrics
     */
    fun biometricsOptedIn(): Boolean
    {
        return bioOptIn
    }

    /**
     * User has chosen to be opted in to biometrics authentication and this device is biometrics capable
     * @param option true if the user is choosing to opt in to biometrics
     */
    fun updateOptInToBiometrics(option: Boolean)
    {
        bioOptIn = option
        if(!bioOptIn)
        {
            userToken = ""
        }
    }

    /**
     * gets the existing API user token or an empty string if there is no user token or if the token has expired (accounts for a 10 min buffer prior to actual expiry
     */
    private fun getTokenV1() : String?
    {
        val now = Calendar.getInstance().time
        val expiry = Instant.parse(tokenExpirationDate)
        val nowPlusTenMin = now.time + 600000
        if (nowPlusTenMin > expiry.toEpochMilli())
        {
            userToken = ""
        }
        return userToken
    }

    /**
     * gets the existing API v2 user token or an empty string if there is no user token or if the token has expired
     */
    private fun getTokenV2() : String?
    {
        val now = Calendar.getInstance().toInstant()
        val expiry = Instant.parse(tokenExpirationDate).toEpochMilli()
        if (expiry < now.toEpochMilli())
        {
            return getTokenV1()
        }
        return userToken
    }
}
