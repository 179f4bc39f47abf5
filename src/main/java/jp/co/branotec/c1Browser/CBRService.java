/*
 * Started service whose only job is to bring the running BizReisen activity back to the front.
 */
package jp.co.branotec.c1Browser;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * ブラウザ画面（BizReisen）を最前面に戻すサービス.<br>
 * BizReisen.front()から起動される。BizReisenのonNewIntentでBizreisenForceRestartが解除される。
 */
public class CBRService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent front = new Intent(this, BizReisen.class);
		// NEW_TASK is needed to start an activity from a service context, and REORDER_TO_FRONT
		// moves an existing instance forward instead of stacking a new one.
		front.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(front);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
