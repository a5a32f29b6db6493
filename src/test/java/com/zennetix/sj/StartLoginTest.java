/*
 * Robolectric tests of app start and login against the local platform server. start saves an
 * account, launches MainActivity, checks that it starts GhNoticeService, waits until MainActivity
 * finishes and returns the activity in front. That activity must be the index for an accepted
 * account and the login screen otherwise. Login tests check what is saved to preferences, the
 * broadcast that tells GhNoticeService the uid, and the toast shown on refusal. The last test
 * covers denied phone permissions.
 */
package com.zennetix.sj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import com.gh.ts.GhNoticeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class StartLoginTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void platform() throws Exception {
		PlatformServer.start();
	}

	// the screen in front once the platform has answered the start's account check
	private Activity start(String account, String pass) throws Exception {
		// The account check at start uses these saved values; empty strings stand for no account.
		app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("account", account).putString("pass", pass).commit();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first service started must be GhNoticeService.
		assertEquals(GhNoticeService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// MainActivity finishes once the platform has answered, so the test waits for that rather
		// than a fixed delay.
		assertTrue(Phone.idleUntil(main::isFinishing));
		return Phone.front();
	}

	@Test
	public void startWithoutAccountOpensLogin() throws Exception {
		assertTrue(start("", "") instanceof LoginActivity);
	}

	@Test
	public void startWithAcceptedAccountOpensIndexAndBackEndsTheApp() throws Exception {
		IndexActivity index = (IndexActivity) start("shop1", "12&34+56");
		// Back on the index screen must finish it, ending the app.
		index.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(Phone.idleUntil(index::isFinishing));
	}

	@Test
	public void startWithRefusedAccountOpensLogin() throws Exception {
		assertTrue(start("shop1", "wrong") instanceof LoginActivity);
	}

	@Test
	public void withPlatformOutOfReachStartOpensLoginAndLoginSaysSo() throws Exception {
		PlatformServer.stop();
		// An unreachable platform sends start to the login screen, as a refused account does.
		assertTrue(start("shop1", "12&34+56") instanceof LoginActivity);
		Phone.login("shop1", "12&34+56");
		assertEquals("数据获取失败,将检查网络连接或者联系客服", ShadowToast.getTextOfLatestToast());
		// After the failed login, the latest dialog must no longer be showing.
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void loginWithGoodShopSavesItTellsThePushServiceAndOpensIndex() throws Exception {
		Phone.login("shop1", "12&34+56");
		SharedPreferences user = app.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		assertEquals("101", user.getString("uid", ""));
		assertEquals("shop1", user.getString("account", ""));
		// logininfo keeps the name with a space on each side, as stored.
		assertEquals(" shop1 ", app.getSharedPreferences("logininfo", Context.MODE_PRIVATE).getString("name", ""));
		// The first broadcast is the login request for GhNoticeService's receiver, carrying the
		// uid the platform returned.
		Intent push = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(app.getPackageName() + "receiver.for.ts", push.getAction());
		assertEquals("login", push.getStringExtra("type"));
		assertEquals("101", push.getStringExtra("useruid"));
		assertTrue(Phone.front() instanceof IndexActivity);
	}

	@Test
	public void loginRefusedShowsWhy() throws Exception {
		assertTrue(!Phone.login("shop1", "654321").isFinishing());
		assertEquals("登陆失败:帐号或密码错误", ShadowToast.getTextOfLatestToast());
		// A refused login saves no uid, so GhNoticeService would not connect on its next start.
		assertEquals("", app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("uid", ""));
	}

	@Test
	public void loginOfMemberNotShopIsRefused() throws Exception {
		assertTrue(!Phone.login("buyer1", "123456").isFinishing());
		// An account that exists but is not a shop is refused with its own message.
		assertEquals("登陆失败:登陆帐号不是商家会员", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deniedPhonePermissionShowsHelpLeadingToSettings() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Phone.idleUntil(main::isFinishing));
		// Request code 10 with both permissions denied must open the help dialog.
		main.onRequestPermissionsResult(10, new String[] {"a", "b"}, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("帮助", shadowOf(help).getTitle());
		// The positive button must lead to the application details settings screen.
		help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}
}
