/*
 * Base activity that hands subclasses the application object and the account and password saved at
 * login.
 */
package com.zennetix.sj;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import myapp.MyApp;

public class BaseActivity extends Activity {
	protected MyApp myApp;
	protected String account;
	protected String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses must call super.onCreate before using these fields; both strings are empty
		// until a login has been saved.
		myApp = (MyApp) getApplication();
		//登陆时保存的帐号和密码
		SharedPreferences pre = getSharedPreferences("userInfo", MODE_PRIVATE);
		account = pre.getString("account", "");
		password = pre.getString("pass", "");
	}
}
