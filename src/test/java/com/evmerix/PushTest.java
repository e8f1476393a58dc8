/*
 * Drives the Firebase messaging service directly under Robolectric. Each test builds the service
 * after Host.start() and feeds it either a RemoteMessage or a new token. It then checks what
 * landed in the shadow NotificationManager, in the log, or in StubServer's recorded tokens. Token
 * sends are awaited by polling ShadowLog through Host.waitFor, and a last test reads the job
 * service's manifest entry and calls its two callbacks.
 */
package com.evmerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.evmerix.activities.SplashScreenActivity;
import com.evmerix.stubserver.StubServer;
import com.evmerix.web.firebase.FirebaseJobService;
import com.evmerix.web.firebase.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push messages and the scheduled job service. */
@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	private MyFirebaseMessagingService service;
	private NotificationManager manager;
	/**
	 * Shadow of manager: it records each notification the service posts so the tests can read them
	 * back.
	 */
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception
	{
		Host.start();
		service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
		// Fetched from the same application the service runs in, so the shadow sees what the
		// service posts.
		manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		notifications = shadowOf(manager);
	}

	/**
	 * Builds a message with a sender and an edition extra. A null title leaves out the gcm.n.*
	 * keys that RemoteMessage reads as its notification part, so the message carries data only.
	 */
	private static RemoteMessage message(String title, String body)
	{
		Bundle bundle = new Bundle();
		bundle.putString("from", "sender");
		bundle.putString("edition", "D1001");
		if (title != null) {
			bundle.putString("gcm.n.e", "1");
			bundle.putString("gcm.n.title", title);
			bundle.putString("gcm.n.body", body);
		}
		return new RemoteMessage(bundle);
	}

	/**
	 * True when any captured log line equals message exactly; it serves as a Host.waitFor
	 * condition.
	 */
	private static boolean logged(String message)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.msg.equals(message))
				return true;
		return false;
	}

	@Test
	public void messageShowsNotificationThatOpensTheApp() throws Exception
	{
		service.onMessageReceived(message("New edition", "Wall Systems 2024 is out"));
		List<Notification> posted = notifications.getAllNotifications();
		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		assertEquals("New edition", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Wall Systems 2024 is out", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.ic_stat_ic_notification, notification.getSmallIcon().getResId());
		assertNotNull(notification.getLargeIcon());
		assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
		// The content PendingIntent's saved intent must target the splash activity, so tapping the
		// notification enters the app through its launcher screen.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SplashScreenActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void messageWithoutNotificationPostsNothing()
	{
		service.onMessageReceived(message(null, null));
		assertEquals(0, notifications.size());
	}

	@Test
	public void newTokenGoesToTheServer() throws Exception
	{
		service.onNewToken("tok-1:APA91b");
		// The token is sent asynchronously, so the test polls the log for the success line rather
		// than checking right after onNewToken.
		assertTrue(Host.waitFor(() -> logged("Application sent push notification token")));
		assertEquals(List.of("tok-1:APA91b"), StubServer.TOKENS);
	}

	@Test
	public void tokenSendFailureIsReported() throws Exception
	{
		// With the registration named in StubServer.FAIL, that request fails, so the service must
		// log the failure and no token is recorded.
		StubServer.FAIL.add("register_push_token");
		service.onNewToken("tok-2");
		assertTrue(Host.waitFor(() -> logged("Application failed to send push notification token")));
		assertTrue(StubServer.TOKENS.isEmpty());
	}

	@Test
	public void jobServiceIsDeclaredAndAnswers() throws Exception
	{
		ServiceInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.getServiceInfo(new android.content.ComponentName(RuntimeEnvironment.getApplication(), FirebaseJobService.class), 0);
		// The job service must be declared in the manifest with the BIND_JOB_SERVICE permission,
		// which the system job scheduler requires in order to bind it.
		assertEquals("android.permission.BIND_JOB_SERVICE", info.permission);
		FirebaseJobService job = Robolectric.buildService(FirebaseJobService.class).create().get();
		JobParameters params = null;
		// Both callbacks answer false even with null parameters: no work is left running and the
		// job is not rescheduled.
		assertFalse(job.onStartJob(params));
		assertFalse(job.onStopJob(params));
	}
}
