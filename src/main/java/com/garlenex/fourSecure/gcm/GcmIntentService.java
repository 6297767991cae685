/*
 * Turns each incoming GCM push into a system notification and, for doorbell calls, opens a call
 * screen. onHandleIntent sorts pushes by message type: send-error, deleted and normal messages all
 * go to sendNotification, while empty extras or unknown types only call
 * startForegroundWithoutMessage. sendNotification reads fields from the extras, builds a
 * notification whose tap opens login or, for doorbell pushes, the main screen, and picks a sound
 * from cid_type. It then posts or withholds the notification based on a flavor setting, the
 * category and isAppOnForeground. mNotificationManager is fetched again in each path before it is
 * used.
 */
package com.garlenex.fourSecure.gcm;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.garlenex.fourSecure.MainActivity;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.login.LoginActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;

/**
 *	GCM Intent Service. Receive GCM forwarded from GcmBroadcastReceiver.
 */

public class GcmIntentService extends IntentService {
    /**
     * Category value that marks a doorbell push; it is compared against the "category" extra.
     */
    public static final String PUSH_TYPE_DOORDELL = "VDP";
    /**
     * Category used when the push's "category" extra is missing or empty.
     */
    public static final String PUSH_TYPE_NOTIFICATION = "NOTIFICATION";

	/**
	 * ID for the foreground-service notification; posted notifications use a time-based ID
	 * instead.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// An empty bundle leaves nothing to show, so only the foreground requirement is met before
		// returning.
		if (extras.isEmpty()) {  // has effect of unparcelling Bundle
			startForegroundWithoutMessage();
			return;
		}
		
		// Send errors and deletions take the same path as normal messages, so their extras are
		// read as if they held title and message fields.
		if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			sendNotification(extras);
		}
		else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			sendNotification(extras);
		}
		else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            String imgUrl = intent.getStringExtra("img_url");

			sendNotification(extras);
			
			LogUtils.INSTANCE.i("climax.4secure", "[GCM] Received: " + extras.toString());
		}
		else {
			// Unknown message types still go foreground, for the same reason as empty extras.
			startForegroundWithoutMessage();
		}
	}

	// GcmBroadcastReceiver starts this service with startForegroundService() on Android 8+,
	// so it goes foreground also for a push that shows no notification.
	private void startForegroundWithoutMessage() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
			// Creating a channel whose ID already exists does not add a second one, so repeated
			// pushes can repeat this call.
			mNotificationManager.createNotificationChannel(new NotificationChannel("my_channel_01", getResources().getString(R.string.v2_cid_1753),
					NotificationManager.IMPORTANCE_HIGH));
			// A notification with only an icon and channel is enough to satisfy the foreground
			// start.
			startForeground(NOTIFICATION_ID, new Notification.Builder(this).setSmallIcon(R.drawable.icon_about).setChannelId("my_channel_01").build());
		}
	}

	@SuppressWarnings("ResourceType")
    private void sendNotification(Bundle extras) {
		mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

		// Any key may be absent; getString then returns null and the builder receives null title
		// or text.
		String title = extras.getString("title");
		String category = extras.getString("category");

        // After this fallback, category is never null, so the equals and contains calls below
        // cannot throw.
        if (category == null || category.equals("")) {
            category = PUSH_TYPE_NOTIFICATION;
        }
		String messageID = extras.getString("google.message_id");
		String area = extras.getString("area");
		String zone = extras.getString("zone");
		String msg = extras.getString("message");
        String name = extras.getString("device_name");
        String user_id = extras.getString("user_id");
		String mac = extras.getString("mac");
        String imgUrl = extras.getString("img_url");
		
		// Integer.parseInt throws NumberFormatException for both null and non-numeric text, so
		// cid_type stays -1 in those cases and later gets the default sound.
		int cid_type = -1;
		try {
			cid_type = Integer.parseInt(extras.getString("cid_type"));
		}catch (NumberFormatException ex) {}

		LogUtils.INSTANCE.d("climax.4secure", "[GCM] title=" + title + ",msg=" + msg + ",cid=" + cid_type);

		Notification.Builder mBuilder = new Notification.Builder(this);
							
		// Both branches build the same notification, but only API 26+ creates the channel and sets
		// the channel ID, which that level needs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("my_channel_01", getResources().getString(R.string.v2_cid_1753),
					NotificationManager.IMPORTANCE_HIGH);
			mNotificationManager.createNotificationChannel(channel);

            // Tapping opens login in a fresh task, clearing the app's existing task.
            Intent alarmIntent = LoginActivity.Companion.newIntent(this);
            alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Request code 0 with FLAG_UPDATE_CURRENT makes each push overwrite the extras of the
            // same pending intent.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setSmallIcon(R.drawable.icon_about)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(title)
                    .setStyle(new Notification.BigTextStyle().bigText(msg))
                    .setChannelId("my_channel_01")
                    .setContentText(msg)
                    .setContentIntent(contentIntent);
        } else {
            Intent alarmIntent = LoginActivity.Companion.newIntent(this);
            alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setSmallIcon(R.drawable.icon_about)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(title)
                    .setStyle(new Notification.BigTextStyle().bigText(msg))
                    .setContentText(msg)
                    .setContentIntent(contentIntent);
        }

        // handle push intent
		if (category.equals(PUSH_TYPE_DOORDELL)) {
			// Doorbell pushes replace the tap target with the main screen and the push fields; mac
			// and img_url are not passed here.
			Intent intent = MainActivity.Companion.newIntentForNotificationReceived(this);
			intent.putExtra("push_title", title);
			intent.putExtra("area", area);
			intent.putExtra("zone", zone);
			intent.putExtra("category", category);
			intent.putExtra("google.message_id", messageID);
			intent.putExtra("device_name", name);
			intent.putExtra("user_id", user_id);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(contentIntent);
		}

		Notification noti = mBuilder.build();
		// Auto-cancel removes the notification once it is tapped.
		noti.flags |= Notification.FLAG_AUTO_CANCEL;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The service goes foreground with this notification before the sound and defaults
            // below are set on it.
            startForeground(1, noti);
        }
		// Example: cid_type 1 plays notification2; 2 plays doorbell with vibration, but only for
		// the doorbell category; any other value, including -1, uses the default sound.
		switch (cid_type) {
		case 1:
			noti.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" 
					+ getPackageName() + "/" + R.raw.notification2);
			break;
		case 2:
			if (category.equals(PUSH_TYPE_DOORDELL)) {
				noti.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
						+ getPackageName() + "/" + R.raw.doorbell);
				noti.defaults |= Notification.DEFAULT_VIBRATE;
			}
			
			break;
		default:
			noti.defaults |= Notification.DEFAULT_SOUND;
			break;
		}
		
		// The cast keeps only the low 32 bits of the time, which may be negative, giving each push
		// its own ID so later ones do not replace earlier ones.
		int requestID = (int)System.currentTimeMillis();
		
		// for a doorbell call, bring up IncomingDoorbellActivity right away
		if (cid_type == 2) {

            // contains matches any category that includes the doorbell value, not only an exact
            // match.
            if (category.contains(PUSH_TYPE_DOORDELL)) {

                Intent intent = IncomingDoorbellActivity.newIntent(getApplicationContext());
                // NEW_TASK is required to start an activity from a service context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("push_title", title);
                intent.putExtra("area", area);
                intent.putExtra("zone", zone);
                intent.putExtra("category", category);
                intent.putExtra("google.message_id", messageID);
                intent.putExtra("device_name", name);
                intent.putExtra("mac", mac);
                intent.putExtra("user_id", user_id);
                // The image URL is passed only when it is present and non-empty.
                if (imgUrl != null && !imgUrl.equals("")) {
                    intent.putExtra("img_url", imgUrl);
                }
                startActivity(intent);
            }
        }

		// When this flavor switch is on, a non-doorbell push is posted only while the app is not
		// in the foreground; every other case goes to the else branch and shows nothing.
		if (FlavorFactory.getFlavorInstance().isStopNotifyInForeground()) {
			if (!category.contains(PUSH_TYPE_DOORDELL) && !isAppOnForeground(getApplicationContext(), getApplicationContext().getPackageName())) {
				try {
					// Failures are logged and not rethrown, so the service still finishes
					// normally.
					mNotificationManager.notify(requestID, noti);
				} catch (SecurityException ex) {
					Helper.logExecptionStackTrace(ex);
				} catch (Exception ex) {
					Helper.logExecptionStackTrace(ex);
				}
			} else {
				// This removes the foreground notification and its channel, so nothing from this
				// push stays visible.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					stopForeground(true);  // a channel that a foreground service uses can't be deleted
					mNotificationManager.deleteNotificationChannel("my_channel_01");
				}
				mNotificationManager.cancel(requestID);
			}
		} else {
			// With the switch off, every non-doorbell push is posted whatever the app's state;
			// doorbell pushes show only the call screen here.
			if (!category.contains(PUSH_TYPE_DOORDELL)) {
				try {
					mNotificationManager.notify(requestID, noti);
				} catch (SecurityException ex) {
					Helper.logExecptionStackTrace(ex);
				} catch (Exception ex) {
					Helper.logExecptionStackTrace(ex);
				}
			}
		}
	}
	
	/**
	 * Returns true only when a process named exactly as the package has IMPORTANCE_FOREGROUND. A
	 * null process list counts as not in the foreground, and processes named with a ":" suffix do
	 * not match.
	 */
	private boolean isAppOnForeground(Context context, String appPackageName) {
	    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

	    if (appProcesses == null)
	        return false;

	    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND 
	        && appProcess.processName.equals(appPackageName)) 
	            return true;
	    }
	    return false;
	}
}
