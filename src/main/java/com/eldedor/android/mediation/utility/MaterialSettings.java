/*
 * Keeps the mediation module's persisted settings as flat key-value entries in a
 * MultiProcessSharedPreference, so each setter makes one put and each getter one get with a fixed
 * default. Settings that vary per mediation space or per switch id get their key from getKey,
 * which appends that number to a base name. Switch timestamps, the trans-back string and the app
 * version codes each use one global key instead. Nothing is cached in this object, so every call
 * goes to the store. Because the store swallows its own errors, a failed write shows up later only
 * as the default on read.
 */
package com.eldedor.android.mediation.utility;

import android.content.Context;

import com.eldedor.android.mediation.api.IMaterialSettings;

public class MaterialSettings implements IMaterialSettings {

	/**
	 * Backing store used by every accessor; it is assigned once in the constructor and never
	 * replaced in this class.
	 */
	private MultiProcessSharedPreference mSharedPreference;

	public MaterialSettings(Context context) {
		mSharedPreference = new MultiProcessSharedPreference(context);
	}

	/**
	 * Base key names, several of which getKey joins to a mediation space or switch id, so the
	 * stored key looks like AUTO_CACHE_ENABLED_4.
	 */
	private static final String AUTO_CACHE_ENABLED = "AUTO_CACHE_ENABLED";
	private static final String LAST_APP_VERSION_CODE = "LAST_APP_VERSION_CODE";
	private static final String CURRENT_APP_VERSION_CODE = "CURRENT_APP_VERSION_CODE";

	private static final String SWITCH_CONFIG = "SWITCH_CONFIG";
	private static final String SWITCH_CONFIG_UPDATE_TIME = "SWITCH_CONFIG_UPDATE_TIME";
	private static final String SWITCH_TRANS_BACK = "SWITCH_TRANS_BACK";

	/**
	 * The trailing underscore is part of the prefix because these two are joined to the space by
	 * plain concatenation rather than getKey, which gives the same shape: space 7 yields
	 * FUNCTION_CONFIG_7.
	 */
	private static final String FUNCTION_CONFIG = "FUNCTION_CONFIG_";
	private static final String FUNCTION_CONFIG_BACKUP = "FUNCTION_CONFIG_BACKUP_";

	private static final String ADVERTISE_CONFIG_V4 = "ADVERTISE_CONFIG_V4";
	private static final String ADVERTISE_CONFIG_V4_BACKUP = "ADVERTISE_CONFIG_V4_BACKUP";

	private static final String FUNCTION_CONFIG_UPDATE_TIME = "FUNCTION_CONFIG_UPDATE_TIME";
	private static final String FUNCTION_CONFIG_LAST_REQUEST_TIME = "FUNCTION_CONFIG_LAST_REQUEST_TIME";
	private static final String FUNCTION_CONFIG_REQUEST_TIMES = "FUNCTION_CONFIG_REQUEST_TIMES";

	/**
	 * setAutoCacheEnabled never writes NONE, which is only the read default, so callers can tell a
	 * space that was never set from one that was switched off.
	 */
	public static final int AUTO_CACHE_NONE = 0;
	public static final int AUTO_CACHE_OFF = 1;
	public static final int AUTO_CACHE_ON = 2;

	/**
	 * SWITCH_UNKNOWN is the read default for an absent key, while setSwitch stores whatever int it
	 * is given without checking it against these values.
	 */
	public static final int SWITCH_UNKNOWN = 0;
	public static final int SWITCH_UNSET = 1;
	public static final int SWITCH_OFF = 2;
	public static final int SWITCH_ON = 3;

	@Override
	public void setMediationConfig(int mediationSpace, String groups) {
		// Key is ADVERTISE_CONFIG_V4_<space>, and the groups string is stored as given.
		mSharedPreference.putString(getKey(ADVERTISE_CONFIG_V4, mediationSpace), groups);
	}

	@Override
	public String getMediationConfig(int mediationSpace) {
		// Returns null when nothing has been saved for this space or when the read failed.
		return mSharedPreference.getString(getKey(ADVERTISE_CONFIG_V4, mediationSpace), null);
	}

	@Override
	public void setBackupMediationConfig(int mediationSpace, String priority) {
		// The backup lives under its own key, ADVERTISE_CONFIG_V4_BACKUP_<space>, so writing the
		// main config never overwrites it.
		mSharedPreference.putString(getKey(ADVERTISE_CONFIG_V4_BACKUP, mediationSpace), priority);
	}

	@Override
	public String getBackupMediationConfig(int mediationSpace) {
		return mSharedPreference.getString(getKey(ADVERTISE_CONFIG_V4_BACKUP, mediationSpace), null);
	}


	@Override
	public void setAutoCacheEnabled(int mediationSpace, boolean b) {
		// The boolean maps to ON (2) or OFF (1) and never to 0, so a stored value always differs
		// from the unset default.
		mSharedPreference.putInt(getKey(AUTO_CACHE_ENABLED, mediationSpace), b ? AUTO_CACHE_ON : AUTO_CACHE_OFF);
	}

	@Override
	public int getAutoCacheStatus(int mediationSpace) {
		// Yields AUTO_CACHE_NONE (0) for a space that has never been set, for example space 9 with
		// no AUTO_CACHE_ENABLED_9 entry.
		return mSharedPreference.getInt(getKey(AUTO_CACHE_ENABLED, mediationSpace), AUTO_CACHE_NONE);
	}

	@Override
	public void setFunctionConfig(int mediationSpace, String s) {
		mSharedPreference.putString(FUNCTION_CONFIG + mediationSpace, s);
	}

	@Override
	public String getFunctionConfig(int mediationSpace) {
		return mSharedPreference.getString(FUNCTION_CONFIG + mediationSpace, null);
	}
	
	@Override
	public void setBackupFunctionConfig(int mediationSpace, String s){
		mSharedPreference.putString(FUNCTION_CONFIG_BACKUP + mediationSpace, s);
	}
	
	@Override
	public String getBackupFunctionConfig(int mediationSpace){
		return mSharedPreference.getString(FUNCTION_CONFIG_BACKUP + mediationSpace, null);
	}

	@Override
	public void setSwitch(int swi, int state) {
		// Keyed by switch id rather than by mediation space, so switch 3 is stored under
		// SWITCH_CONFIG_3.
		mSharedPreference.putInt(getKey(SWITCH_CONFIG, swi), state);
	}

	@Override
	public int getSwitch(int swi) {
		return mSharedPreference.getInt(getKey(SWITCH_CONFIG, swi), SWITCH_UNKNOWN);
	}

	@Override
	public void setSwitchTransBack(String s) {
		// One global value, not split per space.
		mSharedPreference.putString(SWITCH_TRANS_BACK, s);
	}

	@Override
	public String getSwitchTransBack() {
		return mSharedPreference.getString(SWITCH_TRANS_BACK, null);
	}

	@Override
	public void setLastSwitchConfigUpdateTime(long t) {
		mSharedPreference.putLong(SWITCH_CONFIG_UPDATE_TIME, t);
	}

	@Override
	public long getLastSwitchConfigUpdateTime() {
		// 0L means no time has been recorded, and every timestamp getter below uses the same
		// default.
		return mSharedPreference.getLong(SWITCH_CONFIG_UPDATE_TIME, 0L);
	}

	@Override
	public void setFunctionConfigUpdateTime(int mediationSpace, long t) {
		mSharedPreference.putLong(getKey(FUNCTION_CONFIG_UPDATE_TIME, mediationSpace), t);
	}

	@Override
	public long getFunctionConfigUpdateTime(int mediationSpace) {
		return mSharedPreference.getLong(getKey(FUNCTION_CONFIG_UPDATE_TIME, mediationSpace), 0L);
	}
	
	@Override
	public void setFunctionConfigLastRequestTime(int mediationSpace, long t) {
		mSharedPreference.putLong(getKey(FUNCTION_CONFIG_LAST_REQUEST_TIME, mediationSpace), t);
	}

	@Override
	public long getFunctionConfigLastRequestTime(int mediationSpace) {
		return mSharedPreference.getLong(getKey(FUNCTION_CONFIG_LAST_REQUEST_TIME, mediationSpace), 0L);
	}
	
	@Override
	public void setFunctionConfigRequestTimes(int mediationSpace, int t) {
		// This class only stores the count the caller passes, and it reads as 0 when absent, so
		// any incrementing is left to the caller.
		mSharedPreference.putInt(getKey(FUNCTION_CONFIG_REQUEST_TIMES, mediationSpace), t);
	}

	@Override
	public int getFunctionConfigRequestTimes(int mediationSpace) {
		return mSharedPreference.getInt(getKey(FUNCTION_CONFIG_REQUEST_TIMES, mediationSpace), 0);
	}

	@Override
	public String getCurrentVersionCode() {
		// Both version codes are plain strings under global keys and read as null until first
		// written.
		return mSharedPreference.getString(CURRENT_APP_VERSION_CODE, null);
	}

	@Override
	public void setCurrentVersionCode(String versionCode) {
		mSharedPreference.putString(CURRENT_APP_VERSION_CODE, versionCode);
	}


	@Override
	public String getLastVersionCode() {
		return mSharedPreference.getString(LAST_APP_VERSION_CODE, null);
	}

	@Override
	public void setLastVersionCode(String code) {
		mSharedPreference.putString(LAST_APP_VERSION_CODE, code);
	}

	/**
	 * Global keys for the switch config timestamps, each holding one long.
	 */
	private static final String SWITCH_CONFIG_UPDATE_SERVER_TIMESTAMP = "SWITCH_CONFIG_UPDATE_SERVER_TIMESTAMP";
	private static final String SWITCH_CONFIG_VERSION_TIMESTAMP = "SWITCH_CONFIG_VERSION_TIMESTAMP";
	private static final String SWITCH_CONFIG_CONFIG_TIMESTAMP = "SWITCH_CONFIG_CONFIG_TIMESTAMP";
	
	/**
	 * Base names for per-space timestamps; getKey appends the space number to each.
	 */
	private static final String FUNCTION_CONFIG_UPDATE_SERVER_TIMESTAMP = "FUNCTION_CONFIG_UPDATE_SERVER_TIMESTAMP";
	private static final String FUNCTION_CONFIG_VERSION_TIMESTAMP = "FUNCTION_CONFIG_VERSION_TIMESTAMP";
	private static final String FUNCTION_CONFIG_CONFIG_TIMESTAMP = "FUNCTION_CONFIG_CONFIG_TIMESTAMP";
	
	private static final String MEDIATION_CONFIG_UPDATE_SERVER_TIMESTAMP = "MEDIATION_CONFIG_UPDATE_SERVER_TIMESTAMP";
	private static final String MEDIATION_CONFIG_VERSION_TIMESTAMP = "MEDIATION_CONFIG_VERSION_TIMESTAMP";
	private static final String MEDIATION_CONFIG_CONFIG_TIMESTAMP = "MEDIATION_CONFIG_CONFIG_TIMESTAMP";
		
	@Override
	public void setSwitchConfigUpdateServerTimestamp(long timestamp) {
		mSharedPreference.putLong(SWITCH_CONFIG_UPDATE_SERVER_TIMESTAMP, timestamp);
	}

	@Override
	public long getSwitchConfigUpdateServerTimestamp() {
		return mSharedPreference.getLong(SWITCH_CONFIG_UPDATE_SERVER_TIMESTAMP, 0L);
	}

	
	@Override
	public void setSwitchConfigVersionTimestamp(long timestamp) {
		mSharedPreference.putLong(SWITCH_CONFIG_VERSION_TIMESTAMP , timestamp);
	}

	@Override
	public long getSwitchConfigVersionTimestamp() {
		return mSharedPreference.getLong(SWITCH_CONFIG_VERSION_TIMESTAMP , 0L);
	}

	
	@Override
	public void setSwitchConfigConfigTimestamp(long timestamp) {
		mSharedPreference.putLong(SWITCH_CONFIG_CONFIG_TIMESTAMP , timestamp);
	}

	@Override
	public long getSwitchConfigConfigTimestamp() {
		return mSharedPreference.getLong(SWITCH_CONFIG_CONFIG_TIMESTAMP, 0L);
	}

	
	@Override
	public void setFunctionConfigUpdateServerTimestamp(int mediationSpace, long timestamp) {
		// The space before the comma has no effect, so both write and read use
		// FUNCTION_CONFIG_UPDATE_SERVER_TIMESTAMP_<space>.
		mSharedPreference.putLong(getKey(FUNCTION_CONFIG_UPDATE_SERVER_TIMESTAMP , mediationSpace), timestamp);
	}

	@Override
	public long getFunctionConfigUpdateServerTimestamp(int mediationSpace) {
		return mSharedPreference.getLong(getKey(FUNCTION_CONFIG_UPDATE_SERVER_TIMESTAMP, mediationSpace), 0L);
	}

	
	@Override
	public void setFunctionConfigVersionTimestamp(int mediationSpace, long timestamp) {
		mSharedPreference.putLong(getKey(FUNCTION_CONFIG_VERSION_TIMESTAMP , mediationSpace), timestamp);
	}

	@Override
	public long getFunctionConfigVersionTimestamp(int mediationSpace) {
		return mSharedPreference.getLong(getKey(FUNCTION_CONFIG_VERSION_TIMESTAMP, mediationSpace), 0L);
	}

	
	@Override
	public void setFunctionConfigConfigTimestamp(int mediationSpace, long timestamp) {
		mSharedPreference.putLong(getKey(FUNCTION_CONFIG_CONFIG_TIMESTAMP , mediationSpace), timestamp);
	}

	@Override
	public long getFunctionConfigConfigTimestamp(int mediationSpace) {
		return mSharedPreference.getLong(getKey(FUNCTION_CONFIG_CONFIG_TIMESTAMP, mediationSpace), 0L);
	}

	
	@Override
	public void setMediationConfigUpdateServerTimestamp(int mediationSpace, long timestamp) {
		mSharedPreference.putLong(getKey(MEDIATION_CONFIG_UPDATE_SERVER_TIMESTAMP , mediationSpace), timestamp);
	}

	@Override
	public long getMediationConfigUpdateServerTimestamp(int mediationSpace) {
		return mSharedPreference.getLong(getKey(MEDIATION_CONFIG_UPDATE_SERVER_TIMESTAMP, mediationSpace), 0L);
	}

	
	@Override
	public void setMediationConfigVersionTimestamp(int mediationSpace, long timestamp) {
		mSharedPreference.putLong(getKey(MEDIATION_CONFIG_VERSION_TIMESTAMP , mediationSpace), timestamp);
	}

	@Override
	public long getMediationConfigVersionTimestamp(int mediationSpace) {
		return mSharedPreference.getLong(getKey(MEDIATION_CONFIG_VERSION_TIMESTAMP, mediationSpace), 0L);
	}

	
	@Override
	public void setMediationConfigConfigTimestamp(int mediationSpace, long timestamp) {
		mSharedPreference.putLong(getKey(MEDIATION_CONFIG_CONFIG_TIMESTAMP , mediationSpace), timestamp);
	}

	@Override
	public long getMediationConfigConfigTimestamp(int mediationSpace) {
		return mSharedPreference.getLong(getKey(MEDIATION_CONFIG_CONFIG_TIMESTAMP, mediationSpace), 0L);
	}

	/**
	 * Builds a store key by appending an underscore and each category's toString to the base name,
	 * in order. For example, getKey("SWITCH_CONFIG", 2) gives SWITCH_CONFIG_2, categories 1 and 5
	 * would give name_1_5, and with no categories the name comes back unchanged. The int arguments
	 * used here are autoboxed, so a category is never null for these callers.
	 */
	private String getKey(String name, Object... categories) {
		String ret = name;
		for(Object category: categories) {
			ret = ret.concat("_").concat(category.toString());
		}
		return ret;
	}
}
