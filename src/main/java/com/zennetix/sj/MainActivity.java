/*
 * Acts as the launch gate. Unless the launch only brings an existing task forward, it registers
 * with MyApp, asks for exemption from battery optimization, starts and binds GhNoticeService,
 * reads the device id and posts the stored account and password to the appbaidu endpoint. The
 * callback forwards an arg1 code to the static Handler h, which opens LoginActivity (1) or
 * IndexActivity (2), shows a toast (4) or finishes all registered activities (25). The public
 * statics me, h and logList are shared across the class's instances.
 */
package com.zennetix.sj;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.gh.ts.GhNoticeService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import myapp.MyApp;

import org.json.JSONException;
import org.json.JSONObject;

import util.RequestManager;
import util.ToastUtil;

public class MainActivity extends BaseActivity {
	/**
	 * Set in onCreate only for an instance that passes the bring-to-front check.
	 */
	public static MainActivity me;
	/**
	 * Static, so whichever instance last ran onCreate owns the handler.
	 */
	public static Handler h = null;
	/**
	 * Messenger over the GhNoticeService binder, filled once binding completes.
	 */
	private Messenger mService = null;
	private String deviceId="";
	/**
	 * A copy-on-write list can be iterated while other threads append to it.
	 */
	public static List<String> logList = new CopyOnWriteArrayList<String>(); 

	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = new Messenger(service);
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * 判断app是否在手机的白名单中，即绿色省电模式
	 * @param activity
	 */
	public static void isIgnoreBatteryOption(Activity activity) {
		// The battery-optimization whitelist exists only from M on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		try {
			Intent intent = new Intent();
			String packageName = activity.getPackageName();
			PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
			// Shows the system prompt only when the app is not already exempt, using request code
			// 100. Exceptions, such as no activity handling the intent, are printed and then
			// ignored.
			if (!pm.isIgnoringBatteryOptimizations(packageName)) {
				intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				intent.setData(Uri.parse("package:" + packageName));
				activity.startActivityForResult(intent, 100);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("Activity:",getClass().getName());
		setContentView(R.layout.activity_main);
		// When the launch only brings an existing task forward, this new instance closes at once
		// and skips all setup, including binding.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
		}else{
			
			MyApp.setMainActivity(MainActivity.this);
			
			ArrayList<Activity> app_list= myApp.getActivity();
			app_list.add(this);
		
			isIgnoreBatteryOption(this);

			Intent intent1 = new Intent(); 		
			intent1.setClass(this, GhNoticeService.class);
			// The service is started and then bound; because it was started, it keeps running
			// after this activity unbinds in onDestroy.
			startService(intent1);
			
			Intent bindIntent = new Intent(getApplicationContext(),GhNoticeService.class); 
			bindIntent.setAction("GhNoticeService");
			bindService(bindIntent, conn, Context.BIND_AUTO_CREATE);
	
			Log.e("account",account + "  account");
			// With no stored account, the login screen opens right away, and setbaidutosiet below
			// still runs.
			if(account == null || account.equals("")){
				Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
				startActivity(loginIntent);
			}
			

			me = this;
			h = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					Intent intent = new Intent();
					switch (msg.arg1) {
					// 登陆与未登陆
					case 1:
						intent.setClass(MainActivity.this, LoginActivity.class);
						startActivity(intent);
						finish();
						break;
					case 2:
						intent.setClass(MainActivity.this, IndexActivity.class);
						startActivity(intent);
						finish();
						break;
					// 数据返回异常时提醒
					case 4:
						ToastUtil.showToastByThread(MainActivity.this, "数据获取失败,将检查网络连接或者联系客服");
						break;
					// Closes every activity in MyApp's list, then this one.
					case 25:
						ArrayList<Activity> app_list = ((MyApp) getApplication()).getActivity();
						if (app_list.size() > 0) {
							for (Activity activity : app_list) {
								if (null != activity) {
									activity.finish();
								}
							}
						}
						finish();
						break;
					}
				}
			};
			myApp.allowBindService();
			// Order matters: devicePermission sets deviceId before setbaidutosiet builds its URL.
			// If the permission is still pending, the URL carries an empty userid.
			devicePermission();
			setbaidutosiet();
		}
		
	}
	
	//点百度添加到网络
	public void setbaidutosiet(){
		// Example: error "true" gives arg1 1 and the login screen; error "false" gives arg1 2 and
		// IndexActivity; unparsable text gives 4 and only a toast.
		final String url=myApp.getWebConfig()+"/index.php?ctrl=app&action=appbaidu&userid="+deviceId+"&datatype=json";
		Log.e("baidu--url", url);
		HashMap<String, String> paramsMap =new HashMap<String, String>();
		paramsMap.put("uid", account);
		paramsMap.put("pwd", password);
		RequestManager.getInstance(this).requestAsyn(url, 0,paramsMap, new RequestManager.ReqCallBack() {
		@Override
		public void onReqSuccess(Object result) {
			Log.e("add--result",result.toString());
			String error;
			Message message = new  Message();
			try {
				JSONObject json=new JSONObject(result.toString());
				error=json.getString("error");
				if(error.equals("true")){
					message.arg1=1;
					h.sendMessage(message);
				}else{
					message.arg1=2;
					h.sendMessage(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				message.arg1=4;
				h.sendMessage(message);
			}
		}

		@Override
		public void onReqFailed(String errorMsg) {
			// A failed request leads to the login screen (1), whereas LoginActivity only shows a
			// toast in this case.
			Log.e("result", errorMsg);
			Message message = new  Message();
			message.arg1=1;
			h.sendMessage(message);
		}
	});
	}

	public void refreshLogInfo() {
		String AllLog = "";
		for (String log : logList) {
			AllLog += log + "\n\n";
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unbindService throws when this instance never bound, such as one closed by the
		// bring-to-front check; the exception is ignored.
		try {
			unbindService(conn);
		} catch (Exception e) {
		}
	}
	
	/**
	 * 检查用户手机相关权限
	 */
	public void devicePermission(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			// Any one of three missing permissions triggers a request for four, CALL_PHONE
			// included, under code 10.
			if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ) ||
				(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
				(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.READ_PHONE_STATE,Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE,Manifest.permission.WRITE_EXTERNAL_STORAGE},10);
			}else{
				TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
				deviceId = TelephonyMgr.getDeviceId();
			}
		}else{
			TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			deviceId = TelephonyMgr.getDeviceId();
		}
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Checks again on return from the settings page, so that a newly granted permission fills
		// deviceId.
		devicePermission();
	}
	/**
	 * 判断用户权限是否开启
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 10:
				// Needs at least two results and checks only the first (READ_PHONE_STATE); a
				// cancelled request's empty array also shows the dialog.
				if (grantResults.length > 1) {
					if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
						//用户不同意权限执行操作
						showPermissionDialog();
					} else{
						//用户同意权限执行操作
						TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
						deviceId = TelephonyMgr.getDeviceId();
					}
				} else {
					showPermissionDialog();
				}
				break;
			default:
				break;
		}
	}

	// 提示开启权限的对话框
	private void showPermissionDialog() {
		// The dialog cannot be cancelled: "退出" finishes this activity and "设置" opens the app's
		// settings page.
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle("帮助");
		builder.setMessage("当前应用需要读取本机识别码权限。请点击\"设置\"-打开权限。");
		builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 打开APP的详情设置
				startAppSettings();
			}
		});
		// 设置取消不可用
		builder.setCancelable(false);
		builder.show();
	}

	private void startAppSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + getPackageName()));
		startActivity(intent);
	}
}
