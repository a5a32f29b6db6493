/*
 * Robolectric tests for push notices. Before each test the local platform server starts,
 * GhNoticeService is created and the app is reported as a cached background process. Notices
 * arrive either as an HTTP push to the platform after a login or through Phone.notice. The tests
 * check the posted notification, the sound played, or the spoken and shown text when the app is in
 * front.
 */
package com.zennetix.sj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.gh.ts.GhNoticeService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void platform() throws Exception {
		PlatformServer.start();
		Robolectric.buildService(GhNoticeService.class).create();
		// Gives every data source empty media info, so ShadowMediaPlayer accepts whatever sound
		// resource the service plays.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// The app starts in the background; a test that needs it in front raises the importance
		// itself.
		appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
	}

	private void appIn(int importance) {
		// Reports a single process, this package, with the given importance.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 0, null);
		process.importance = importance;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	/**
	 * POSTs the message body to the platform's push endpoint for one uid and returns the reply
	 * text.
	 */
	private static String push(String uid, String message) throws Exception {
		HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + PlatformServer.WEB_PORT + "/push?uid=" + uid).openConnection();
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write(message.getBytes("UTF-8"));
		}
		return new String(post.getInputStream().readAllBytes(), "UTF-8");
	}

	private Notification posted() {
		return shadowOf(notifications).getAllNotifications().get(0);
	}

	@Test
	public void newOrderPushedAfterLoginEndsAsNotification() throws Exception {
		// The login broadcast makes GhNoticeService connect on its own thread, so the push is
		// repeated until the reply carries error false.
		Phone.login("shop1", "12&34+56");
		final String message = "{\"title\":\"新订单\",\"content\":\"下单提醒:订单2026121800001\",\"task_extra\":\"dno:2026121800001\"}";
		assertTrue(Phone.idleUntil(() -> push("101", message).contains("\"error\":\"false\"")));
		assertTrue(Phone.idleUntil(() -> shadowOf(notifications).size() > 0));
		assertEquals("新订单", posted().extras.getString(Notification.EXTRA_TITLE));
		assertEquals("下单提醒:订单2026121800001", posted().extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void messageWithAnotherKeyPostsNothing() throws Exception {
		// A notice signed with a key other than Phone.key() must post no notification.
		Phone.notice("another-key", "新订单", "下单提醒:订单2026121800001", "dno:2026121800001");
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void refundInBackgroundPlaysTheRefundSound() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<>();
		// Collects each shadow player as it is created, so the test can check which sound was
		// played and that it started.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Phone.notice(Phone.key(), "退款", "退款订单:订单2026121800001", "dno:2026121800001");
		assertEquals("退款", posted().extras.getString(Notification.EXTRA_TITLE));
		// The expected URI is built the same way as in GhNoticeService.play.
		assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.refund)), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}

	@Test
	public void withSpeechAndAppInFrontTheContentIsSpokenAndShown() throws Exception {
		// The test turns speech on by saving ghtsmusic as 1 before the index screen is set up.
		app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("ghtsmusic", "1").commit();
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		Phone.notice(Phone.key(), "新订单", "下单提醒:订单2026121800002", "dno:2026121800002");
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The test fires onInit with SUCCESS by hand before reading the spoken text.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("下单提醒:订单2026121800002", shadowOf(tts).getLastSpokenText());
		// Title and content appear on the index screen separated by a newline.
		assertTrue(((TextView) index.findViewById(R.id.text_notice)).getText().toString().contains("新订单\n下单提醒:订单2026121800002"));
	}

	@Test
	public void platformNoticePostsNotification() throws Exception {
		// A notice with an empty extra still posts a notification under its title.
		Phone.notice(Phone.key(), "管理员通知", "明天店铺休息", "");
		assertEquals("管理员通知", posted().extras.getString(Notification.EXTRA_TITLE));
	}
}
