/*
 * Holds localized strings loaded from JSON assets in which each key maps to an object of language
 * codes to text. Entries are stored as the file name without its extension, a slash and the key,
 * and stringFromKey returns "" for an unknown key.
 */
package com.telvator.bfglib;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class bfgStrings {

	private static HashMap<String, String> g_stringMap = new HashMap<String, String>();

	public static void loadStrings(String stringFile) {
		JSONObject langObject = bfgUtils.readJsonFromAsset(stringFile);
		String devicelang = bfgUtils.getDeviceLanguage();

		int extensionPosition = stringFile.lastIndexOf(".");

		if (extensionPosition != -1)
			stringFile = stringFile.substring(0, extensionPosition);

		if (langObject != null) {

			Iterator<String> iterKeys = langObject.keys();
			String key = null;
			String value = "";

			while (iterKeys.hasNext()) {

				key = iterKeys.next();

				value = "";

				try {
					JSONObject stringObj = langObject.getJSONObject(key);

					// getDeviceLanguage returns "en", so in practice English is read; if that
					// entry is also missing, getString throws and the value stays "".
					if (!stringObj.isNull(devicelang))
						value = stringObj.getString(devicelang);
					else {
						value = stringObj.getString("en");
					}
				} catch (JSONException e) {
				}

				// For example, key "newsletter_body" in "bfglib.json" becomes
				// "bfglib/newsletter_body"; a later load using the same file name replaces it.
				key = stringFile + "/" + key;
				g_stringMap.put(key, value);
			}
		}
	}

	public static String stringFromKey(String key) {
		String ret = "";

		try {
			ret = g_stringMap.get(key);
		} catch (Exception e) {
		}

		if (ret == null)
			ret = "";

		return ret;
	}

}
