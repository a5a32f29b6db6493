/*
 * Static UI helpers: a click debounce, one shared progress dialog, and trimmed EditText text.
 */
package myclass;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.EditText;

public class Util {
	private static long lastClickTime;
	private static ProgressDialog dialog;

	//防止按钮连续点击
	public static synchronized boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		// Clicks within 800 ms of the last accepted one are refused without moving lastClickTime,
		// e.g. clicks at 0, 500 and 900 ms: 500 is refused, 900 accepted.
		if (0 < timeD && timeD < 800) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	public static void showDialog(Activity activity, String title, String message) {
		dismisDialog();
		dialog = ProgressDialog.show(activity, title, message);
	}

	public static void dismisDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}

	public static String EditTextStr(EditText editText) {
		return editText.getText().toString().trim();
	}
}
