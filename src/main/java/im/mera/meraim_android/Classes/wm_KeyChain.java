/*
 * Stores credentials in private SharedPreferences files named after the service string. load
 * dispatches on three known names, and save writes every map entry as a string into the file for
 * the given service. del blanks entries with empty strings rather than removing them. The loaders
 * treat empty as absent, so blanked entries read back as missing.
 */
package im.mera.meraim_android.Classes;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class wm_KeyChain	{
	
	/**
	 * Each name serves as a SharedPreferences file name; KEY_IM_PASSWORD is also the key under
	 * which each file holds its password.
	 */
	static String IM_SERVICE			= "mera.im";
	static String KEY_IM_ACCOUNT		= "com.getwemail.ios.im_account";
	static String KEY_IM_PASSWORD		= "com.getwemail.ios.im_password";
	
	/**
	 * Unknown services return null. IM_SERVICE and KEY_IM_PASSWORD read only the password entry;
	 * KEY_IM_ACCOUNT reads the account fields and the password.
	 */
	public static Map<String,String> load(String service)	{
		if (service.equals(IM_SERVICE))  {
			return load_im_service(IM_SERVICE);
		} else if (service.equals(KEY_IM_ACCOUNT))  {
			return load_im_account_service(KEY_IM_ACCOUNT);
		} else if (service.equals(KEY_IM_PASSWORD)) {
			return load_im_service(KEY_IM_PASSWORD);
		} else	{
			return null;
		}
	}
	
	/**
	 * Accepts any service name, including ones load does not recognise. Each entry overwrites its
	 * key, and keys absent from data are left as they were.
	 */
	public static void save(String service, Map<String, String> data) {
		save_im_service(service, data);
	}
	
	public static void del(String service) {
		// Any name other than IM_SERVICE and KEY_IM_PASSWORD, unknown ones included, clears the
		// three OAuth fields and the password in the KEY_IM_ACCOUNT file.
		if (service.equals(IM_SERVICE))  {
			del_im(IM_SERVICE);
		} else if (service.equals(KEY_IM_PASSWORD)) {
			del_pw(KEY_IM_PASSWORD);
		} else {
			del_im_account(KEY_IM_ACCOUNT);
			del_pw(KEY_IM_ACCOUNT);
		}
	}
	
	private static Map<String,String> load_im_service(String service){
		SharedPreferences sharedPre = wm_Application.get_context().getSharedPreferences(service,  Context.MODE_PRIVATE);
		String password = sharedPre.getString(KEY_IM_PASSWORD, "");

		Map<String,String> map;
		// A missing password and an empty one both read as absent, so a blanked entry makes load
		// return null.
		if (wm_APICaller.is_empty(password))	{
			map = null;
		} else	{
			map = new HashMap<String,String>();
			if (!wm_APICaller.is_empty(password)) {
				map.put(KEY_IM_PASSWORD, password);
			}
		}
		return map;
	}
	
	private static Map<String,String> load_im_account_service(String service){
		SharedPreferences sharedPre = wm_Application.get_context().getSharedPreferences(service,  Context.MODE_PRIVATE);
		String r_token = sharedPre.getString("oauth_google_refresh_token", "");
		String email = sharedPre.getString("oauth_google_account", "");
		String password_md5 = sharedPre.getString("oauth_password_md5", "");
		String password = sharedPre.getString(KEY_IM_PASSWORD, "");

		Map<String,String> map;
		
		// Null only when all four are empty; otherwise the map carries only the non-empty fields,
		// so callers must check each key.
		if (wm_APICaller.is_empty(r_token) && wm_APICaller.is_empty(email) && wm_APICaller.is_empty(password_md5) && wm_APICaller.is_empty(password))	{
			map = null;
		} else	{
			map = new HashMap<String,String>();
			if (!wm_APICaller.is_empty(r_token)) {
				map.put("oauth_google_refresh_token", r_token);
			}
			if (!wm_APICaller.is_empty(email)) {
				map.put("oauth_google_account", email);
			}
			if (!wm_APICaller.is_empty(password_md5)) {
				map.put("oauth_password_md5", password_md5);
			}
			if (!wm_APICaller.is_empty(password)) {
				map.put(KEY_IM_PASSWORD, password);
			}
		}
		return map;
	}
	
	private static void save_im_service(String service, Map<String,String> data) {
		SharedPreferences sharedPre = wm_Application.get_context().getSharedPreferences(service,  Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPre.edit();
		Iterator<String> it = data.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			String value = data.get(key);
			
			editor.putString(key, value);
		}
		
		// commit writes before returning, so a load straight after sees the new values.
		editor.commit();
	}
	
	private static void del_im_account(String service) {
		SharedPreferences sharedPre = wm_Application.get_context().getSharedPreferences(service,  Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putString("oauth_google_refresh_token", "");
		editor.putString("oauth_google_account", "");
		editor.putString("oauth_password_md5", "");
		
		editor.commit();
	}
	
	private static void del_im(String service) {
		SharedPreferences sharedPre = wm_Application.get_context().getSharedPreferences(service,  Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putString(KEY_IM_PASSWORD, "");
		
		editor.commit();
	}
	
	private static void del_pw(String service) {
		SharedPreferences sharedPre = wm_Application.get_context().getSharedPreferences(service,  Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putString(KEY_IM_PASSWORD, "");
		
		editor.commit();
	}
	
}
