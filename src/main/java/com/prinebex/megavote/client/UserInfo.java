/*
 * Holds the user's session values in one shared instance and writes each change through to
 * Preferences under a "prefs_" key. init loads the cached fields and must run first; until then
 * the getters return empty strings, 0 or false. The refresh token has no field and is read from
 * Preferences on each call.
 */
package com.prinebex.megavote.client;

import com.prinebex.megavote.utils.Preferences;
import com.prinebex.megavote.utils.PullService;

public class UserInfo {
	private static UserInfo mInstance = new UserInfo();
	
	private String mToken = "";		// Access Token
	private String mAccount = "";
	private String mUuid = "";
	private int mPoints = 0;
	private boolean mNotificationEnable = false;
	
	private UserInfo()
	{
	}

	public static UserInfo getInstance()
	{
		return mInstance;
	}
	
	public void init()
	{
		// Each cast assumes the stored value has the same type as its default; otherwise a
		// ClassCastException is thrown.
		mToken = (String) Preferences.getValue("prefs_token", "");
		mAccount = (String) Preferences.getValue("prefs_account", "");
		mUuid = (String) Preferences.getValue("prefs_uuid", "");
		mPoints = (Integer) Preferences.getValue("prefs_points", 0);
		mNotificationEnable = (Boolean) Preferences.getValue("prefs_notification_enable", false);

	}
	
	public String getToken() { return mToken; }
	public void setToken(String s) 
	{ 
		mToken = s; 
		Preferences.setValue("prefs_token", mToken);
	}

	public void setRefreshToken(String s) {
		Preferences.setValue("prefs_refresh_token", s);
	}
	
	public String getRefreshToken()
	{
		String refreshToken = (String) Preferences.getValue("prefs_refresh_token", "");
		// A null stored value becomes an empty string, so callers always get a String.
		return refreshToken == null ? "" : refreshToken;
	}

	public String getAccount() { return mAccount; }
	public void setAccount(String s) 
	{ 
		mAccount = s; 
		Preferences.setValue("prefs_account", mAccount);
	}

	public String getUuid() { return mUuid; }
	public void setUuid(String s)
	{
		mUuid = s;
		Preferences.setValue("prefs_uuid", mUuid);
	}
	
	public int getPoints() { return mPoints; }
	public void setPoints(int i)
	{
		mPoints = i;
		Preferences.setValue("prefs_points", mPoints);
	}

	public boolean isNotificationEnable() { return mNotificationEnable; }
	public void setNotificationEnabled(boolean b)  
	{ 
		// The field and the preference change under a lock shared with PullService, so code
		// synchronized on the same lock sees both updated together.
		synchronized (PullService.LOCK_PREFS_NOTIFICATION_ENABLE) {
			mNotificationEnable = b; 
			Preferences.setValue("prefs_notification_enable", b);
		}
	}

	public void clear()
	{
		// Points and the notification flag are left as they are.
		setToken("");
		setAccount("");
		setRefreshToken("");
		setUuid("");
	}
}
