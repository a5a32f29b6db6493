/*
 * Application object holding the shared list of open activities, the server base URL from
 * resources and a binding of GhNoticeService to itself. The ServiceConnection does nothing; the
 * binding alone, with BIND_AUTO_CREATE, creates the service and keeps it running while bound.
 */
package myapp;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.gh.ts.GhNoticeService;
import com.zennetix.sj.MainActivity;
import com.zennetix.sj.R;

import java.util.ArrayList;

public class MyApp extends Application {
	private static MainActivity mainActivity;
	private ArrayList<Activity> activityList = new ArrayList<Activity>();

	//应用自己绑定推送服务,主界面关闭后服务不断开
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};

	public static void setMainActivity(MainActivity activity) {
		mainActivity = activity;
	}

	public ArrayList<Activity> getActivity() {
		return activityList;
	}

	public String getWebConfig() {
		return getString(R.string.web_config);
	}

	public void allowBindService() {
		bindService(new Intent(this, GhNoticeService.class), conn, BIND_AUTO_CREATE);
	}
}
