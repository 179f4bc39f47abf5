/*
 * Singleton that records which on-screen keys, pressed in which order, stand for which pieces of a
 * password. saveKeyMapping writes the mapping string to preferences and reloads it. getPassword
 * later rebuilds a password from a key sequence using the loaded map. So loadKeyMapping or
 * saveKeyMapping must run before a lookup can find any piece.
 */
package jp.co.branotec.c1Browser;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.branotec.c1Browser.tools.PreferenceUtil;
import jp.co.branotec.c1Browser.tools.StringUtil;

/**
 * フリックパスワードのキー割り当てを管理する.<br>
 * pref_key_flick_password_mapping に「キー名+順番:パスワード断片」を","区切りで保存する（例 "あ1:tte,か2:ess"）。
 */
public class FlickKeyManager {

	/**
	 * 唯一のシングルトンオブジェクト
	 */
	private static final FlickKeyManager singleton = new FlickKeyManager();

	public static FlickKeyManager getInstance() {
		return singleton;
	}

	/**
	 * キー割り当て（未登録ならnull）
	 */
	private Map<String, String> mapping = null;

	private FlickKeyManager() {
	}

	/**
	 * 保存されたキー割り当てを読み込む
	 *
	 * @param context
	 */
	public void loadKeyMapping(Context context) {
		String value = PreferenceUtil.getStringValue(context, R.string.pref_key_flick_password_mapping, null);
		mapping = StringUtil.parseMapping(value);
	}

	/**
	 * フリックパスワードが登録済みか
	 */
	public boolean isPasswordSet() {
		return mapping != null && !mapping.isEmpty();
	}

	/**
	 * 登録されているキーの数
	 */
	public int getKeyCount() {
		return mapping == null ? 0 : mapping.size();
	}

	/**
	 * 押したキーとパスワード断片の割り当てを保存する
	 *
	 * @param context
	 * @param keys 押したキー（順番）
	 * @param parts パスワード断片
	 */
	public void saveKeyMapping(Context context, List<String> keys, List<String> parts) {
		Map<String, String> data = new HashMap<String, String>();
		data.put(context.getString(R.string.pref_key_flick_password_mapping),
				StringUtil.createMappingString(toMappingKeys(keys), parts));
		PreferenceUtil.savePreference(context, data);
		// Reloading keeps the in-memory map in step with what was just written.
		loadKeyMapping(context);
	}

	/**
	 * 押したキーからパスワードを組み立てる.<br>
	 * 割り当てのないキーはキー名のまま入れる（誤ったパスワードとしてサーバーで失敗になる）。
	 *
	 * @param keys 押したキー（順番）
	 * @return パスワード
	 */
	public String getPassword(List<String> keys) {
		List<String> mappingKeys = toMappingKeys(keys);
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < mappingKeys.size(); i++) {
			String part = mapping == null ? null : mapping.get(mappingKeys.get(i));
			// A position with no stored piece contributes the key name itself, so a sequence
			// longer than the mapping still yields a string.
			buf.append(part != null ? part : keys.get(i));
		}
		return buf.toString();
	}

	// キー名に順番（1から）を付ける
	private static List<String> toMappingKeys(List<String> keys) {
		List<String> ret = new ArrayList<String>();
		for (int i = 0; i < keys.size(); i++) {
			// The position is appended from 1, so ["あ","か","あ"] becomes ["あ1","か2","あ3"] and the
			// same key at different positions maps separately.
			ret.add(keys.get(i) + (i + 1));
		}
		return ret;
	}
}
