package com.zalvovan.metaworld;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.singular.unitybridge.SingularUnityBridge;
import com.unity3d.player.UnityPlayer;
import com.zalvovan.unity.NMUnityPlayerActivity;

import nmss.app.NmssSa;

/**
 * Static methods below act through This, the live instance set in onCreate and cleared in
 * onDestroy; until onCreate runs, and after onDestroy, This is null.
 */
public class MetaWorldActivity extends NMUnityPlayerActivity {

	public static final String TAG = "MetaWorld";

	// --- NmssSa
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		This = this;

		// NmssSa is initialised before super.onCreate, so it is set up before the
		// UnityPlayerActivity base class runs its own creation.
		NmssSa.getInstObj().init(this, null);
		super.onCreate(savedInstanceState);

		// Activity.getDisplay and Display.Mode physical sizes need API 30, so below that the
		// refresh-rate change is skipped entirely.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
			return;

		Log.v("MetaWorldLog", "onCreate => 1");

		Window window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		Display d = this.getDisplay();
		Display.Mode[] modes = d.getSupportedModes();

		float m_refreshRate = 0.0f;
		int m_PhysicalHeight = -1;
		int m_PhysicalWidth = -1;
		// If no mode matches preferredDisplayModeId, the -1 sizes and 0 Hz rate stay, the 70 Hz
		// test below fails and the window keeps its mode.
		for (Display.Mode m : modes) {
			if (lp.preferredDisplayModeId == m.getModeId()) {
				m_PhysicalHeight = m.getPhysicalHeight();
				m_PhysicalWidth = m.getPhysicalWidth();
				m_refreshRate = m.getRefreshRate();
			}
		}

		Log.v("MetaWorldLog", "m.getPhysicalHeight() => " + m_PhysicalHeight);
		Log.v("MetaWorldLog", "m.getPhysicalWidth() => " + m_PhysicalWidth);
		Log.v("MetaWorldLog", "m.getRefreshRate() => " + m_refreshRate);

		// On a high refresh rate mode, switch to a ~60 Hz mode with the same resolution
		if (70.0f <= m_refreshRate) {
			int targetMode = -1;
			float targetRefreshRate = 0.0f;
			int targetPhysicalHeight = -1;
			int targetPhysicalWidth = -1;
			for (Display.Mode m : modes) {
				// Only a mode with the same resolution counts; if several fall within 59 to 61 Hz,
				// the last one listed wins. Example: 1080x2400 at 120 Hz moves to 1080x2400 at 60
				// Hz if that mode exists.
				if (m_PhysicalHeight == m.getPhysicalHeight() && m_PhysicalWidth == m.getPhysicalWidth() && 59.0f <= m.getRefreshRate() && m.getRefreshRate() <= 61.0f) {
					targetMode = m.getModeId();
					targetPhysicalHeight = m.getPhysicalHeight();
					targetPhysicalWidth = m.getPhysicalWidth();
					targetRefreshRate = m.getRefreshRate();
				}
			}

			// targetMode stays -1 when no such mode exists, and the window keeps its current mode.
			if (0 <= targetMode) {
				Log.v("MetaWorldLog", "targetPhysicalHeight => " + targetPhysicalHeight);
				Log.v("MetaWorldLog", "targetPhysicalWidth => " + targetPhysicalWidth);
				Log.v("MetaWorldLog", "targetRefreshRate => " + targetRefreshRate);
				Log.v("MetaWorldLog", "targetMode => " + targetMode);
				lp.preferredDisplayModeId = targetMode;
				window.setAttributes(lp);
			}
		}
	}

	// --- NmssSa
	@Override
	protected void onPause() {
		NmssSa.getInstObj().onPause();
		super.onPause();
	}

	// --- NmssSa
	@Override
	protected void onResume() {
		NmssSa.getInstObj().onResume();
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		//SINGULAR
		SingularUnityBridge.onNewIntent(intent);

	}

	@Override
	protected void onDestroy() {
		// The notification is cancelled before This is cleared, because StopDownloadNotification
		// reads This.
		StopDownloadNotification();
		This = null;
		super.onDestroy();
	}

	public static void NmssSa_Run(String obj) {
		NmssSa.getInstObj().run(obj);
	}

	public static String NmssSa_CertValue(String key) {
		return NmssSa.getInstObj().getCertValue(key);
	}

	public static void NmssSa_Detect() {
		NmssSa.getInstObj().detectApkIntgError(true, true);
	}

	// ------------------------------------
	// DownloadNotification
	private static MetaWorldActivity This;
	/**
	 * One fixed id, so each notify replaces the previous download notification instead of adding
	 * another.
	 */
	private static int DownloadNotificationId = Integer.MAX_VALUE;
	private static Notification.Builder DownloadNotificationBuilder;

	// ------------------------------------
	// DownloadNotification
	public static void RunDownloadNotification(String title, String description) {
		// Any earlier notification is cancelled and its builder dropped before a new one is built.
		StopDownloadNotification();

		Intent intent = new Intent(This, MetaWorldActivity.class);
		// With SINGLE_TOP, a tap reuses the activity when it is already on top and delivers the
		// intent through onNewIntent.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is used there.
		PendingIntent pendingIntent = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?
				PendingIntent.getActivity(This, 0, intent, PendingIntent.FLAG_IMMUTABLE) :
				PendingIntent.getActivity(This, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Channels exist from API 26. Low importance, no vibration and setOnlyAlertOnce keep the
		// repeated progress updates from alerting each time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "Download Notification";
			NotificationChannel notiChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW);
			notiChannel.enableVibration(false);
			NotificationManager mNotificationManager =
					(NotificationManager) This.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.createNotificationChannel(notiChannel);
			DownloadNotificationBuilder = new Notification.Builder(This, channelId);
			DownloadNotificationBuilder.setOnlyAlertOnce(true);
		} else {
			DownloadNotificationBuilder = new Notification.Builder(This);
			DownloadNotificationBuilder.setVibrate(null);
		}
		DownloadNotificationBuilder.setContentTitle(title);
		DownloadNotificationBuilder.setContentText(description);
		DownloadNotificationBuilder.setContentIntent(pendingIntent);
		DownloadNotificationBuilder.setSmallIcon(com.unity3d.player.R.drawable.push_icon);
		DownloadNotificationBuilder.setAutoCancel(true);

		// Shows the notification at once with progress 0 of 100.
		DoDownloadNotification(0, 100);
	}

	/**
	 * Does nothing when no notification is running. Once progress reaches max, the notification is
	 * removed rather than shown full: 99 of 100 is shown, 100 of 100 cancels it. A max of 0 or
	 * below also cancels.
	 */
	public static void DoDownloadNotification(int progress, int max) {
		if (null == DownloadNotificationBuilder)
			return;

		if (max > progress) {
			DownloadNotificationBuilder.setProgress(max, progress, false);
			NotificationManager NM = (NotificationManager) This.getSystemService(Context.NOTIFICATION_SERVICE);
			NM.notify(DownloadNotificationId, DownloadNotificationBuilder.build());
		} else {
			StopDownloadNotification();
		}
	}

	public static void StopDownloadNotification() {
		NotificationManager NM = (NotificationManager) This.getSystemService(Context.NOTIFICATION_SERVICE);
		NM.cancel(DownloadNotificationId);
		DownloadNotificationBuilder = null;
	}

	// ------------------------------------
	// ScreenResolution
	boolean resizedcallbackadded = false;

	@Override
	public void onWindowFocusChanged(boolean focus) {
		super.onWindowFocusChanged(focus);

		// The flag means each activity adds the listener only once, on its first focus gain.
		if (false == focus || true == resizedcallbackadded)
			return;

		View contentView = this.getWindow().getDecorView();
		if (null == contentView)
			return;

		resizedcallbackadded = true;
		contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Sends only when the bounds change, as "width;height". Example: left 0, right
				// 1080, top 0, bottom 2400 gives "1080;2400".
				if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
					UnityPlayer.UnitySendMessage("ScreenResolution", "ReceiveDeviceResolutionChange", "" + (right - left) + ";" + (bottom - top));
				}
			}
		});
	}
}
