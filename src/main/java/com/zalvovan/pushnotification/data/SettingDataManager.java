/*
 * Reads settings that another layer writes into a private SharedPreferences file, and exposes them
 * as strings, as booleans or bundled into a LogDefaultData object. Every read goes through
 * getString, which opens the preferences file by its fixed name on each call and falls back to an
 * empty string when a key is missing. Boolean flags are stored as text and count as true only when
 * the text equals "true", ignoring case. The class caches no values, so each call sees the current
 * contents of the file, and getInstance hands out one shared instance.
 */
package com.zalvovan.pushnotification.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvovan.pushnotification.util.DLog;

public class SettingDataManager {

	/**
	 * Lazily created by getInstance; it holds no state of its own, so the single instance only
	 * serves as a shared access point.
	 */
	private static SettingDataManager settingDataManager = null;
	/**
	 * Name of the preferences file; whatever writes these settings must use the same name for
	 * these reads to see its values.
	 */
	private static final String SHARED_NAME_NATIVE_SHARE = "cpp_native_shared";

	/**
	 * Key strings must match what the writer stores, case included, since SharedPreferences looks
	 * keys up exactly.
	 */
	private static final String KEY_GAME_CODE = "GameCode";
	private static final String KEY_PLAYER_ID = "PlayerID";
	private static final String KEY_PC_SEQ = "PCSeq";
	private static final String KEY_COUNTRY_CODE = "CountryCode";
	private static final String KEY_LANGUAGE_CODE = "LanguageCode";
	private static final String KEY_ALLOW_FOREGROUND_LOCAL_PUSH = "AllowForegroundLocalPush";
	private static final String KEY_ALLOW_FOREGROUND_NOTICE_PUSH = "AllowForegroundNoticePush";
	private static final String KEY_ALLOW_FOREGROUND_GAME_PUSH = "AllowForegroundGamePush";
	private static final String KEY_USE_LOG = "UseLog";

	private static final String KEY_SDK_VERSION = "SDKVersion";
	private static final String KEY_CHANNEL_TYPE = "ChannelType";
	private static final String KEY_CONNECT_IP = "ConnectIP";
	private static final String KEY_TRACKING_ID = "TID";
	private static final String KEY_GAME_VERSION = "GameVersion";
	private static final String KEY_IP = "IP";
	private static final String KEY_REGION = "Region";
	private static final String KEY_JOINED_COUNTRY_CODE = "JoinedCountryCode";
	private static final String KEY_WORLD_ID = "WorldID";
	private static final String KEY_CITY = "City";

	private static final String KEY_NM_MARKET = "Market";
	private static final String KEY_NM_SESSION_ID = "SessionID";
	private static final String KEY_NM_MOBILE_IP = "MobileIP";
	private static final String KEY_NM_CHANNEL_CODE = "ChannelCode";
	private static final String KEY_NM_CHANNEL_USER_ID = "ChannelUserID";
	private static final String KEY_LOG_URL = "LogURL";
	private static final String KEY_SECURE_LOG_URL = "SecureLogURL";
	private static final String KEY_RAM = "RAM";

	private SettingDataManager() {}

	/**
	 * Synchronized so that two threads calling at the same moment cannot each create a separate
	 * instance.
	 */
	public static synchronized SettingDataManager getInstance() {
		if (settingDataManager == null) {
			settingDataManager = new SettingDataManager();
		}

		return settingDataManager;
	}


	/**
	 * A missing key yields "", which is not "true", so the flag defaults to not allowed; "TRUE" or
	 * "True" both count as allowed.
	 */
	public boolean isAllowForegroundLocalPush(Context context) {
		String allow = getString(context, KEY_ALLOW_FOREGROUND_LOCAL_PUSH);

		return allow.equalsIgnoreCase("true");
	}

	public boolean isAllowForegroundNoticePush(Context context) {
		String allow = getString(context, KEY_ALLOW_FOREGROUND_NOTICE_PUSH);

		return allow.equalsIgnoreCase("true");
	}

	public boolean isAllowForegroundGamePush(Context context) {
		String allow = getString(context, KEY_ALLOW_FOREGROUND_GAME_PUSH);

		return allow.equalsIgnoreCase("true");
	}

	public String getGameCode(Context context) {
		return getString(context, KEY_GAME_CODE);
	}

	public String getPlayerId(Context context) {
		return getString(context, KEY_PLAYER_ID);
	}

	/**
	 * Only ever switches DLog.useLog on; a missing key or any value other than true leaves the
	 * current value untouched rather than setting it to false.
	 */
	public void setUseLog(Context context) {
		String useLog = getString(context, KEY_USE_LOG);
		if (useLog.equalsIgnoreCase("true")) {
			DLog.useLog = true;
		}
	}

	/**
	 * Builds a fresh object on each call with one preferences read per field, and a missing key
	 * leaves that field as an empty string.
	 */
	public LogDefaultData getLogDefaultData(Context context) {
		LogDefaultData logDefaultData = new LogDefaultData();

		logDefaultData.gameCode = getString(context, KEY_GAME_CODE);
		logDefaultData.playerId = getString(context, KEY_PLAYER_ID);
		logDefaultData.pcSeq = getString(context, KEY_PC_SEQ);
		logDefaultData.countryCode = getString(context, KEY_COUNTRY_CODE);
		logDefaultData.languageCode = getString(context, KEY_LANGUAGE_CODE);
		logDefaultData.sdkVersion = getString(context, KEY_SDK_VERSION);
		logDefaultData.channelType = getString(context, KEY_CHANNEL_TYPE);
		logDefaultData.connectIp = getString(context, KEY_CONNECT_IP);
		logDefaultData.trackingId = getString(context, KEY_TRACKING_ID);
		logDefaultData.gameVersion = getString(context, KEY_GAME_VERSION);
		logDefaultData.ip = getString(context, KEY_IP);
		logDefaultData.region = getString(context, KEY_REGION);
		logDefaultData.joinedCountryCode = getString(context, KEY_JOINED_COUNTRY_CODE);
		logDefaultData.worldId = getString(context, KEY_WORLD_ID);
		logDefaultData.city = getString(context, KEY_CITY);
		logDefaultData.nmMarket = getString(context, KEY_NM_MARKET);
		logDefaultData.nmSessionId = getString(context, KEY_NM_SESSION_ID);
		logDefaultData.nmMobileIp = getString(context, KEY_NM_MOBILE_IP);
		logDefaultData.nmChannelCode = getString(context, KEY_NM_CHANNEL_CODE);
		logDefaultData.nmChannelUserId = getString(context, KEY_NM_CHANNEL_USER_ID);
		logDefaultData.logUrl = getString(context, KEY_LOG_URL);
		logDefaultData.secureLogUrl = getString(context, KEY_SECURE_LOG_URL);
		logDefaultData.ram = getString(context, KEY_RAM);

		return logDefaultData;
	}

	private String getString(Context context, String key) {
		return getString(context, key, "");
	}

	/**
	 * SharedPreferences returns defaultValue when the key is absent, while a value stored under
	 * the key with a non-string type makes getString throw ClassCastException.
	 */
	private String getString(Context context, String key, String defaultValue) {
		return getPreferences(context).getString(key, defaultValue);
	}

	private SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(SHARED_NAME_NATIVE_SHARE, Context.MODE_PRIVATE);
	}
}
