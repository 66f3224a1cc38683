package im.mera.meraim_android.Classes;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Handle getting a new token for the GCM service. Runs when a new token is issued.
 */
public class wm_GcmInstanceIDListenerService extends InstanceIDListenerService	{
	/**
	 * A token refresh is handed to the registration service, which fetches the new token and
	 * stores it only if it changed.
	 */
	@Override
	public void onTokenRefresh()	{
		Intent intent = new Intent(this, wm_GcmRegistrationIntentService.class);
		startService(intent);
	}
}
