/*
 * Handles Firebase Cloud Messaging for the app. A changed token and an explicit refresh both end
 * in sendRegistrationToServer, which posts the token through APIRegisterPushToken and only logs
 * the outcome. Incoming messages that carry a notification payload become a local notification
 * that opens SplashScreenActivity. On Android O and above, the channel named in the builder is
 * created just before posting, so the builder and the channel must use the same id string.
 */
package com.evmerix.web.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.evmerix.R;
import com.evmerix.activities.SplashScreenActivity;
import com.evmerix.core.AppConstants;
import com.evmerix.web.APIRegisterPushToken;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
	private static final String TAG = "MyFirebaseMsgService";

	/**
	 * Firebase calls this when the registration token changes; the new token is forwarded to the
	 * server at once, and nothing retries it if that request fails.
	 */
	@Override
	public void onNewToken(String token)
	{
		Log.d(TAG, "Refreshed token: " + token);
		sendRegistrationToServer(token);
	}

	/**
	 * Can be called from anywhere to re-send the current token; the token lookup is asynchronous,
	 * so the upload happens later in the completion listener and this method returns immediately.
	 */
	public static void refreshTokenOnServer()
	{
		// Get the current FCM registration token.
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>()
				{
					@Override
					public void onComplete(@NonNull Task<String> task)
					{
						if (!task.isSuccessful())
						{
							Log.w(TAG, "Fetching FCM registration token failed", task.getException());
							return;
						}

						// Get new FCM registration token
						String token = task.getResult();

						// A null result is not sent, but the log line below runs either way.
						if(token != null)
							sendRegistrationToServer(token);

						AppConstants.longInfo("Application sent push notification token" + token);
					}
				});
	}

	private static void sendRegistrationToServer(String registrationToken)
	{
		// Success and failure are only logged, so no caller learns the outcome.
		new APIRegisterPushToken().executeAPI(registrationToken, new APIRegisterPushToken().new GetRegisterPushTokenListener()
		{
			@Override
			protected void onSuccess()
			{
				AppConstants.longInfo("Application sent push notification token");
			}

			@Override
			protected void onFailure()
			{
				AppConstants.longInfo("Application failed to send push notification token");
			}
		});
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		// Check if message contains a notification payload.
		RemoteMessage.Notification notification = remoteMessage.getNotification();
		// Data-only messages have no notification payload and are dropped here.
		if (notification != null)
		{
			Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
			sendNotification(notification, remoteMessage.getData());
		}
	}

	private void sendNotification(RemoteMessage.Notification notification, Map<String, String> data)
	{

		Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);

		Intent intent = new Intent(this, SplashScreenActivity.class);

		// CLEAR_TOP removes any activities above SplashScreenActivity if it is already in the
		// task, so tapping the notification starts again from the splash screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_ONE_SHOT lets this PendingIntent be sent only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "unique_channel_id")
				.setContentTitle(notification.getTitle())
				.setContentText(notification.getBody())
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent)
				.setContentInfo(notification.getTitle())
				.setLargeIcon(icon)
				.setSmallIcon(R.drawable.ic_stat_ic_notification)

				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setPriority(4)
				.setLights(Color.RED, 1000, 300)
				.setDefaults(Notification.DEFAULT_VIBRATE);

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		/*Setting up Notification channels for android O and above*/
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Must match the channel id given to the builder above, or the notification would
			// target a channel that does not exist.
			String channelId = "unique_channel_id";
			CharSequence channelName = "Northwind";
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
			notificationChannel.setShowBadge(true);
			notificationChannel.canShowBadge();
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(ContextCompat.getColor(this,R.color.bg_Grey));
			notificationChannel.enableVibration(true);
			notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});

			// Creating a channel whose id already exists does not change its importance, lights or
			// vibration, so edits to these settings do not reach existing installs.
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The fixed id 0 makes each new message replace the notification already shown instead of
		// stacking.
		notificationManager.notify(0, notificationBuilder.build());
	}

	private void scheduleJob()
	{
	}
}
