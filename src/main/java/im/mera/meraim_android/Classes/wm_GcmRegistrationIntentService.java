/*
 * Fetches the GCM token on the service's worker thread and saves it under "device_token" when it
 * differs from the stored one. If an account uuid is set, it then calls put_badge_count.
 */
package im.mera.meraim_android.Classes;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import im.mera.meraim_android.IMArch.wm_IMAccount;
import im.mera.meraim_android.R;

/*
 * Fetches the GCM device token and stores it when it has changed.
 */
public class wm_GcmRegistrationIntentService extends IntentService	{
	
	public wm_GcmRegistrationIntentService() 	{
		super("wm_GcmRegistrationIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		try	{
			InstanceID instanceID = InstanceID.getInstance(this);
			String token = instanceID.getToken(this.getString(R.string.gcm_defaultSenderId), "GCM", null);
			String old_token = wm_MailStore.shared_store().load_info("", "device_token");
			
			// A null token, or one equal to the stored token, skips both the save and the badge
			// call.
			if (token != null && !token.equals(old_token))	{
				wm_MailStore.shared_store().save_info("", token, "device_token");
				
				if (! wm_APICaller.is_empty(wm_IMAccount.shared_account().uuid))	{
					wm_APICaller.shared_caller().put_badge_count(null);
				}
			}
		} catch (Exception e) {
		}
	}
}
