/*
 * Rewrites the received intent itself to target GcmIntentService, keeping its action and extras,
 * and starts that service wakefully.
 */
package syronor.execreate.alvastiapremium.kemcosupportlibraly;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands them to GcmIntentService, holding a wake lock until the service
 * calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The component is built from the receiving context's package, so the service must belong
		// to the same app.
		ComponentName comp = new ComponentName(context.getPackageName(),
				GcmIntentService.class.getName());
		startWakefulService(context, intent.setComponent(comp));
	}
}
