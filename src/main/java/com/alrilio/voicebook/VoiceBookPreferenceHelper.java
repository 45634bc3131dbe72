/*
 * Wraps the "VoiceBookSharedData" preferences file with typed getters and setters, each tied to
 * one fixed key and its own default. Every setter commits at once, so a read right after a set
 * returns the new value. setPref swaps the store that all later calls use.
 */
package com.alrilio.voicebook;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to the "VoiceBookSharedData" file, the same file VoiceBookMainTabActivity reads.
 */
public class VoiceBookPreferenceHelper {
	private SharedPreferences pref;
	private Context context;

	public VoiceBookPreferenceHelper(Context context) {
		this.context = context;
		pref = context.getSharedPreferences("VoiceBookSharedData", Context.MODE_PRIVATE);
	}

	/**
	 * Returns 0 when the key has never been written.
	 */
	public int getBookstoreSwitchRepeatCount() {
		return pref.getInt("key_bookstore_switch_repeat", 0);
	}

	public String getLoginToken() {
		return pref.getString("key_token_implicit", null);
	}

	public SharedPreferences getPref() {
		return pref;
	}

	/**
	 * @return 获取公共Token，注意当未获取到Token时，返回Null
	 */
	public String getPublicToken() {
		return pref.getString("key_token_public", null);
	}

	/**
	 * -1 means no bookstore has been stored yet.
	 */
	public int getSelectedBookstore() {
		return pref.getInt("key_selected_bookstore", -1);
	}

	/**
	 * 获取天翼用户的ID
	 */
	public String getUserId() {
		return pref.getString("key_ty_user_id", null);
	}

	public boolean hasGuidedBookstore() {
		return pref.getBoolean("key_have_guided_bookstore", false);
	}

	/**
	 * Reads the stored count and commits it plus one, so on first use 0 becomes 1.
	 */
	public void increaseBookstoreSwitchRepeatCount() {
		setBookstoreSwitchRepeatCount(getBookstoreSwitchRepeatCount() + 1);
	}

	/**
	 * Same key that VoiceBookMainTabActivity clears when hciCheckAuth() returns 0 after a
	 * reconnect.
	 */
	public boolean isBasicAuthorization() {
		return pref.getBoolean("is_authorization_basic", false);
	}

	/**
	 * @return 启动语音合成引警是否播放提示音，默认为播放
	 */
	public boolean isStartVoiceTurnOn() {
		return pref.getBoolean("PublicityWords", true);
	}

	public void setBookstoreSwitchRepeatCount(int count) {
		pref.edit().putInt("key_bookstore_switch_repeat", count).commit();
	}

	public void setPref(SharedPreferences pref) {
		this.pref = pref;
	}

	public synchronized void setPublicToken(String token) {
		pref.edit().putString("key_token_public", token).commit();
	}

	public void setSelectedBookstore(int bookstore) {
		pref.edit().putInt("key_selected_bookstore", bookstore).commit();
	}

	/**
	 * @param startVoiceTurnOn
	 *            设置启动语音合成引警是否播放提示音
	 */
	public void setStartVoiceTurnOn(boolean startVoiceTurnOn) {
		pref.edit().putBoolean("PublicityWords", startVoiceTurnOn).commit();
	}
}
