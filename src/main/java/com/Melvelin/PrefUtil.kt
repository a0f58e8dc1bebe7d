/*
 * Persists user, ad-count and timer values in the app's default SharedPreferences through
 * companion getter/setter pairs, each bound to one private key. Setters use apply(), so later
 * reads in the same process see the value at once while the disk write finishes in the background.
 * Unset keys yield fixed fallbacks: "-1" for id, hash and name, empty for extra names, 0 for
 * counts and times, false for flags, and 1 for amount and coefficient. The amount moved from a
 * float key to a string-encoded double, and getAmount migrates it on first read.
 */
package com.Melvelin

import android.content.Context
import androidx.preference.PreferenceManager

class PrefUtil {

    companion object {

    /**
     * These key strings are what is stored on the device, so changing a value orphans data already
     * saved under the old one.
     */
    private const val ID = "ucoin.network.tech.example.UserId.datasdasf"
    private const val HASH_ID = "ucoin.network.tech.example.hash.datasdasfdsf"
    private const val amount_ID = "ucoin.network.tech.timer.backgrounded_amo_timesfdsahtrwe"
    private const val doubleAMOUNT_ID = "ucoin.network.tech.timer.backgrounded_amo_timesfdsahtrwedouble"
    private const val counter_ID = "ucoin.network.tech.timer.backgroundedssssddds_timesfdsahtrwe"
    private const val PASSWORD_ID = "ucoin.network.tech.timer.backgroundedssssddds_timesfdsahtrwePASSWORD"
    private const val NAME_ID = "ucoin.network.tech.example.name.datasasdfdsafdsaftr"
    private const val COUNT_BOOL_ID  = "ucoin.network.tech.example.boolads.datasdasfdsf"
    private const val NAME_EXTRA_ID = "ucoin.network.tech.example.name.datasasdfdsafdsaftr.extranames"
    private const val coefficient_ID = "ucoin.network.tech.timer.backgrioioioioioiooundedCOEFFICIENt_timesfdsahtrwe"
    private const val PREVIOUS_TIMER_LENGTH_SECONDS_ID = "ucoin.network.tech.previous_timer_lengsgtrwfrewqsfddfe"


    private const val ERROR_COUNT_ID = "ucoin.network.tech.example.errorcount"

    private const val TIMER_STATE_ID = "ucoin.network.tech.my_timer_stateshtregfdsafdsa"

    /**
     * Ignores both the context and anything stored, returning the constant 1380.
     */
    fun getTimerLength(context: Context): Int {
        return 1380
    }

    /**
     * Returns 0 until setPreviousTimerLengthSeconds has written a value.
     */
    fun getPreviousTimerLengthSeconds(context: Context): Long {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        return preferences.getLong(PREVIOUS_TIMER_LENGTH_SECONDS_ID, 0)
    }

    fun setPreviousTimerLengthSeconds(seconds: Long, context: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putLong(PREVIOUS_TIMER_LENGTH_SECONDS_ID, seconds)
        editor.apply()
    }

    /**
     * State is kept as the enum ordinal. Reordering or inserting constants in MainPage.TimerState
     * changes what saved numbers mean, and an unset key maps to the first constant.
     */
    fun getTimerState(context: Context): MainPage.TimerState {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val ordinal = preferences.getInt(TIMER_STATE_ID, 0)
        return MainPage.TimerState.values()[ordinal]
    }

    /**
     * Must write the same ordinal encoding that getTimerState decodes.
     */
    fun setTimerState(state: MainPage.TimerState, context: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        val ordinal = state.ordinal
        editor.putInt(TIMER_STATE_ID, ordinal)
        editor.apply()
    }

    private const val PREVIOUS_TIMER_LENGTH_SECONDS_REMAINING_ID = "ucoin.network.tech.previous_timer_leng_SECONDSssasdfsafreqw"

    /**
     * A stored 0 and an unset key both read as 0, so callers cannot tell them apart.
     */
    fun getSecondsRemaining(context: Context): Long {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        return preferences.getLong(PREVIOUS_TIMER_LENGTH_SECONDS_REMAINING_ID, 0)
    }

    fun setSecondsRemaining(seconds: Long, context: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putLong(PREVIOUS_TIMER_LENGTH_SECONDS_REMAINING_ID, seconds)
        editor.apply()
    }

    private const val ALARM_SET_TIME_ID = "ucoin.network.tech.timer.backgrounded_timestypicotomeposertakovouzacatecnickouchybuudelamkurvadrat"

    /**
     * Returns 0 when no alarm time has been stored.
     */
    fun getAlarmSetTime(context: Context): Long {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        return preferences.getLong(ALARM_SET_TIME_ID, 0)
    }

    fun setAlarmSetTime(time: Long, context: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putLong(ALARM_SET_TIME_ID, time)
        editor.apply()
    }

    fun getHash(context: Context): String {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // With a non-null default, an unset hash reads as "-1", so callers compare against that
        // marker rather than null.
        return preferences.getString(HASH_ID, "-1")!!
    }

    fun setHash(hash: String, context: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(HASH_ID, hash)
        editor.apply()
    }

    fun getUserId(context: Context): String {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // An unset user id reads as "-1", the same marker getHash and getName use.
        return preferences.getString(ID, "-1")!!
    }

    fun setUserId(id: String, context: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(ID, id)
        editor.apply()
    }


    /**
     * Reads false until setCountBoolAds stores true.
     */
    fun getCountBoolAds(context: Context): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        return preferences.getBoolean(COUNT_BOOL_ID, false)
    }

    fun setCountBoolAds(bool: Boolean, context: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putBoolean(COUNT_BOOL_ID, bool)
        editor.apply()
    }



    fun getName(context: Context): String {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        return preferences.getString(NAME_ID, "-1")!!
    }

    fun setName(name: String, context: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(NAME_ID, name)
        editor.apply()
    }

    /**
     * The extra names live as a single string. Any separator or structure inside it is up to the
     * callers.
     */
    fun getExtraNames(context: Context): String {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        return preferences.getString(NAME_EXTRA_ID, "")!!
    }

    fun setExtraNames(name: String, context: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(NAME_EXTRA_ID, name)
        editor.apply()
    }

    fun getAmount(context: Context): Double {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // SharedPreferences has no double type, so the amount is stored as text to keep full
        // double precision.
        val stringDouble = preferences.getString(doubleAMOUNT_ID, null)
        // Only an unset string key falls back to the float key; a stored 0.0 stays 0.0.
        if(stringDouble == null){
            // Legacy path: the old float key, defaulting to 1f, is widened to Double. For example,
            // 0.1f becomes 0.10000000149011612. Writing it back through setAmount makes the next
            // call take the string path, and the float key is left untouched.
            val amounttemp = preferences.getFloat(amount_ID, 1f).toDouble();
            setAmount(amounttemp, context);
            return amounttemp
        }
        // An unparsable stored string falls back to 1.0. For example, "2.5" gives 2.5 but "abc"
        // gives 1.0.
        return stringDouble.toDoubleOrNull() ?: 1.0
    }
    fun setAmount(amount: Double, context: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(doubleAMOUNT_ID, amount.toString())
        editor.apply()
    }
    /**
     * Defaults to 1f, so a factor applied to an unset coefficient leaves values unchanged.
     */
    fun getCoefficient(context: Context): Float {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        return preferences.getFloat(coefficient_ID, 1f)
    }

    fun setCoefficient(coef: Float, context: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putFloat(coefficient_ID, coef)
        editor.apply()
    }


    /**
     * The ad counter starts at 0. Incrementing means reading here and then calling setCountAds
     * with the new value.
     */
    fun getCountAds(context: Context): Int {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        return preferences.getInt(counter_ID, 0)
    }

    fun setCountAds(count: Int, context: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putInt(counter_ID, count)
        editor.apply()
    }

    /**
     * Starts at 0. Like the ad counter, callers read, add and write back through setErrorCount.
     */
    fun getErrorCount(context: Context): Int {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        return preferences.getInt(ERROR_COUNT_ID, 0)
    }

    fun setErrorCount(count: Int, context: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putInt(ERROR_COUNT_ID, count)
        editor.apply()
    }

    /**
     * Stores only whether a password has been set, as a flag. No password text is kept under this
     * key.
     */
    fun getPassword(context: Context): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        return preferences.getBoolean(PASSWORD_ID, false)
    }

    fun setPassword(isSet: Boolean, context: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putBoolean(PASSWORD_ID, isSet)
        editor.apply()
    }

    }
}
