/*
 * Hands each received broadcast to InstallTrackingService by starting it with a copy of the
 * broadcast's extras, so the referrer handling runs on the service's worker thread.
 */
package com.teltatia.narrate.app.dao.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltatia.internal.LogUtil;

public class InstallTrackingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent inte) {

		LogUtil.log("InstallTrackingReceiver", "onReceive()"); //$NON-NLS-1$

		Intent intent = new Intent(context, InstallTrackingService.class);
		intent.putExtras(inte);
		context.startService(intent);
	}
}
