/*
 * Shows a login form prefilled from the "logininfo" preferences, highlights whichever field the
 * user touches, and on button press posts the user name and password, plus the device id, to the
 * server's applogin endpoint. The request callback parses the JSON reply, saves the account
 * details to "userInfo" and reports the outcome to Handler h through arg1: 1 for rejected, 2 for
 * accepted, 4 for bad data or a failed request. On 2, h broadcasts the login and opens
 * IndexActivity. deviceId is filled by devicePermission or by the permission result, so login uses
 * whatever value exists at click time, possibly empty.
 */
package com.zennetix.sj;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import myapp.MyApp;

import myclass.Util;

import org.json.JSONException;
import org.json.JSONObject;

import util.RequestManager;

public class LoginActivity extends BaseActivity {
	public Context mcontext;
	/**
	 * Receives results from the request callback; arg1 selects the case.
	 */
	public Handler h=null;
	private EditText nameEditText=null;
	private EditText passEditText=null;
	private MyApp myApp=null;
	private LinearLayout LayoutName,Layoutpassword;
	private ImageView imageName,imagePass;
	private View nameView,passView;
	/**
	 * Last submitted user name, set in login() and saved as "account" on success.
	 */
	private String name="";
	/**
	 * Appended as the userid query parameter in login(); stays empty until READ_PHONE_STATE is
	 * granted.
	 */
	private String deviceId="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Only sets deviceId or starts a permission request; it does not touch the views looked up
		// below.
		devicePermission();
		mcontext=this;
		nameEditText=(EditText) findViewById(R.id.editText);
		passEditText=(EditText) findViewById(R.id.editText2);
		//设计登陆界面的效果
		LayoutName=(LinearLayout) findViewById(R.id.linear_name);
		Layoutpassword=(LinearLayout) findViewById(R.id.linear_pass);
		imageName=(ImageView) findViewById(R.id.image_name);
		imagePass=(ImageView) findViewById(R.id.image_pass);
		nameView=findViewById(R.id.view_name);
		passView=findViewById(R.id.view_pass);

		//设置登陆界面初始的登陆信息
		SharedPreferences shared = getSharedPreferences("logininfo", MODE_PRIVATE);
		String ename = shared.getString("name", "");
		String pass = shared.getString("pass","");
		nameEditText.setText(ename);
		nameEditText.setSelection(ename.length());//光标移到文本尾部
		passEditText.setText(pass);
		passEditText.setSelection(pass.length());

		// The name field starts highlighted, as if already selected.
		LayoutName.setBackgroundResource(R.drawable.login_border);
		imageName.setImageResource(R.drawable.login_name_red);
		nameView.setBackgroundColor(ContextCompat.getColor(mcontext,R.color.select));
		nameEditText.setOnTouchListener(new View.OnTouchListener() {
				// Counts every touch event, not only taps. The first event leaves the styling
				// alone; from the second on, initState grays both fields and this one is
				// highlighted. Returning false lets the EditText still handle focus and the
				// cursor.
				int flag=0; //判断点击次数，只有大于1的时候改变状态
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						flag++;
						if(flag!=0&&flag!=1){
							initState();
							LayoutName.setBackgroundResource(R.drawable.login_border);
							imageName.setImageResource(R.drawable.login_name_red);
							nameView.setBackgroundColor(ContextCompat.getColor(mcontext,R.color.select));
						}
						return false;
					}
		 });
		passEditText.setOnTouchListener(new View.OnTouchListener() {
			// Same counting as the name field, kept separately for this field.
			int flag=0; //判断点击次数，只有大于1的时候改变状态
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					flag++;
					if(flag!=0&&flag!=1){
						initState();
						Layoutpassword.setBackgroundResource(R.drawable.login_border);
						imagePass.setImageResource(R.drawable.login_password_red);
						passView.setBackgroundColor(ContextCompat.getColor(mcontext,R.color.select));
					}
					return false;
				}
		 });
		myApp=(MyApp) getApplicationContext();
		ArrayList<Activity> app_list= myApp.getActivity();
		// Registering here lets the Back handler and MainActivity's case 25 finish this screen
		// along with the others.
		app_list.add(this);

		h = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.arg1){
					//返回失败数据
					case 1:
						// msg.obj carries the server's msg text or the non-merchant notice set in
						// login().
						Toast.makeText(LoginActivity.this, "登陆失败:"+msg.obj.toString(), Toast.LENGTH_SHORT).show();
						break;
					//登陆成功
					case 2:
						
						SharedPreferences pre = getSharedPreferences("userInfo", MODE_PRIVATE);
						String uid=pre.getString("uid", "");
						String username=pre.getString("username","");
						pre.getString("shopid", "");
						
						// The action is the package name with "receiver.for.ts" appended directly;
						// it announces the uid and username that login() just stored.
						Intent socketIntent=new Intent();
						socketIntent.setAction(LoginActivity.this.getPackageName() + "receiver.for.ts");
						socketIntent.putExtra("type", "login");
						socketIntent.putExtra("useruid", uid);
						socketIntent.putExtra("username", username);
						sendBroadcast(socketIntent);
						
						Intent intent=new Intent(mcontext,IndexActivity.class);
						startActivity(intent);
						// Finishing drops the login screen from the back stack, so Back from
						// IndexActivity does not return here.
						finish();
						break;
					//解析JSON数据时异常的提醒
					case 4:
						Toast.makeText(LoginActivity.this, "数据获取失败,将检查网络连接或者联系客服", Toast.LENGTH_SHORT).show();
						break;
				}
			}
		};
	
	    //网络登录的接口
		Button btn=(Button) findViewById(R.id.button1);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Repeated presses are filtered so that only one request goes out; every branch of
				// the callback closes the progress dialog.
				if(!Util.isFastDoubleClick()){
					Util.showDialog(LoginActivity.this, "请稍后", "正在登录请稍后...");
					login();
				}
			}
		});
	}
	
	
	//网络登录
	private void login(){
		name=Util.EditTextStr(nameEditText);
		// Both fields are read at click time; pwd is final so that the callback can store it.
		final String pwd=Util.EditTextStr(passEditText);
		// deviceId goes into the query string, while uname and pwd travel in paramsMap.
		final String url=myApp.getWebConfig()+"/index.php?ctrl=app&action=applogin&showtype=shop&userid="+deviceId+"&datatype=json";
		Log.e("gt---json--url",url);
		HashMap<String, String> paramsMap =new HashMap<String, String>();
		paramsMap.put("uname", name);
		paramsMap.put("pwd", pwd);
		RequestManager.getInstance(LoginActivity.this).requestAsyn(url, 0,paramsMap, new RequestManager.ReqCallBack() {
			@Override
			public void onReqSuccess(Object result) {
				Log.e("gt--json", result.toString());
				String error;
				Message message = new  Message();
				try {
					JSONObject json=new JSONObject(result.toString());
					error=json.getString("error");
					// Trace: {"error":"true","msg":"x"} gives arg1 1 with obj "x".
					// {"error":"false","msg":{"group":"3",...}} stores the account and gives arg1
					// 2. Any other group gives arg1 1 with the non-merchant notice.
					if(error.equals("true")){
						Util.dismisDialog();
						message.obj=json.getString("msg");
						message.arg1=1;
						h.sendMessage(message);
					}else{
						json=json.getJSONObject("msg");
						if(!json.getString("group").equals("3")){
							Util.dismisDialog();
							message.obj="登陆帐号不是商家会员";
							message.arg1=1;
							h.sendMessage(message);
						}else{
							SharedPreferences pre = getSharedPreferences("userInfo", MODE_PRIVATE);
							// Each key is committed separately. A missing key such as shoptype
							// throws JSONException and ends in the catch with arg1 4, while keys
							// committed before it stay saved.
							pre.edit().putString("uid",json.getString("uid")).commit();
							pre.edit().putString("username",json.getString("username")).commit();
							pre.edit().putString("shoptype",json.getString("shoptype")).commit();
							pre.edit().putString("pass",pwd).commit();
							pre.edit().putString("account", name).commit();
							pre.edit().putString("ghtsmusic",json.getString("ghtsmusic")).commit();
							// "logininfo" feeds the prefill in onCreate; "userInfo" is read by
							// case 2 of h.
							SharedPreferences preU = getSharedPreferences("logininfo", MODE_PRIVATE);
							preU.edit().putString("name", nameEditText.getText().toString()).commit();
							preU.edit().putString("pass", passEditText.getText().toString()).commit();
							message.arg1=2;
							Util.dismisDialog();
							h.sendMessage(message);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message.arg1=4;
					Util.dismisDialog();
					h.sendMessage(message);
				}
			}

			@Override
			public void onReqFailed(String errorMsg) {
				Log.e("result", errorMsg);
				Util.dismisDialog();
				Message message = new  Message();
				message.arg1=4;
				h.sendMessage(message);
			}
		});
	}
	



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first Back event starts the shutdown; repeats from a held key fall through to
		// return false.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			ArrayList<Activity> app_list= ((MyApp) getApplication()).getActivity();
			if(app_list.size()>0){
				// Finishes every registered activity and then ends the process; System.exit runs
				// directly when the list is empty.
				for (Activity activity : app_list) {
					if(null != activity){
						activity.finish();
					}
				}
				
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			System.exit(0);
			return false;
		}
		return false;
	}
	
	/**
	 * Returns both fields to the gray unselected look; the touch listeners then highlight the
	 * touched field.
	 */
	private void initState(){
			LayoutName.setBackgroundResource(R.drawable.login_border_not_select);
			imageName.setImageResource(R.drawable.login_name_gray);
			nameView.setBackgroundColor(Color.parseColor("#999999"));
			Layoutpassword.setBackgroundResource(R.drawable.login_border_not_select);
			imagePass.setImageResource(R.drawable.login_password_gray);
			passView.setBackgroundColor(Color.parseColor("#999999"));
	}
	
	/**
	 * 检查用户手机相关权限
	 */
	public void devicePermission(){
		// Below Android M, permissions are granted at install, so the id is read directly. From M
		// on, only READ_PHONE_STATE is checked, while three permissions are requested under code
		// 10, which onRequestPermissionsResult answers.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.READ_PHONE_STATE,Manifest.permission.CALL_PHONE,Manifest.permission.WRITE_EXTERNAL_STORAGE},10);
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
		// Checks again on return, for example from the settings page opened by startAppSettings,
		// so that a permission granted there fills deviceId.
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
				// The result needs at least two entries, and only the first (READ_PHONE_STATE) is
				// checked. An empty array from a cancelled request also shows the dialog.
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
		// The dialog cannot be cancelled, so the user must either leave through finish or open
		// settings.
		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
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
		// Opens this package's system details page, where its permissions can be switched on.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + getPackageName()));
		startActivity(intent);
	}

}
