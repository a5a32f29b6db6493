package com.zennetix.sj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// What a phone does around the app under Robolectric: runs the main thread until something happens,
// opens the screen the app started last and reads a screen's texts.
public class Phone {
	public static boolean idleUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	// the screen that the app started last (other apps' screens, such as the battery settings, are passed over)
	public static Activity front() throws Exception {
		Intent front = null;
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			if (front == null && intent.getComponent() != null) {
				front = intent;
			}
		}
		return front == null ? null : Robolectric.buildActivity(Class.forName(front.getComponent().getClassName()).asSubclass(Activity.class), front).setup().get();
	}

	public static LoginActivity login(String name, String pass) throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.editText)).setText(" " + name + " ");
		((EditText) login.findViewById(R.id.editText2)).setText(pass);
		Thread.sleep(800); // a click well after any before it: quick second clicks are ignored
		login.findViewById(R.id.button1).performClick();
		if (!idleUntil(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null)) {
			throw new AssertionError("the platform did not answer");
		}
		return login;
	}

	// a push message as GhNoticeService hands it on, with the channel key given
	public static void notice(String key, String title, String content, String taskExtra) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String message = new JSONObject().put("title", title).put("content", content).put("task_extra", taskExtra).toString();
		app.sendBroadcast(new Intent("com.gh.ts.getmessage").setPackage(app.getPackageName()).putExtra("userid", key).putExtra("message", message));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String key() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("ghtskey");
	}

	public static String screen(View view) {
		if (view instanceof ViewGroup) {
			String texts = "";
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts += screen(((ViewGroup) view).getChildAt(i));
			}
			return texts;
		}
		if (view instanceof EditText) {
			return "[" + ((EditText) view).getText() + " | " + ((EditText) view).getHint() + "]\n";
		}
		return view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
	}
}
