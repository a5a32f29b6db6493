/*
 * Screen shown after login: notices posted to the static handlerCallBack with arg1 77, 88 or 99
 * and a JSON obj are appended as title and content, and a button lets the user pick a paired
 * printer, whose name and flag 1 go into blueInfo for BluetoothPrintService. Back is sent to
 * MainActivity's handler as arg1 25.
 */
package com.zennetix.sj;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IndexActivity extends BaseActivity {
	/**
	 * Reassigned on each onCreate, so messages reach the most recently created screen.
	 */
	public static Handler handlerCallBack = null;
	private TextView noticeText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index);
		myApp.getActivity().add(this);
		noticeText = (TextView) findViewById(R.id.text_notice);
		handlerCallBack = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.arg1) {
				// 77自动接单,88新订单,99退款
				case 77:
				case 88:
				case 99:
					try {
						// A JSON missing title or content is only logged; nothing is appended.
						JSONObject json = new JSONObject(msg.obj.toString());
						noticeText.append(json.getString("title") + "\n" + json.getString("content") + "\n\n");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		};
		findViewById(R.id.button_printer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choosePrinter();
			}
		});
	}

	//选择已配对的蓝牙打印机,开启自动打印
	private void choosePrinter() {
		final ArrayList<String> names = new ArrayList<String>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter the list stays empty and the dialog shows only its title.
		if (adapter != null) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				names.add(device.getName());
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(IndexActivity.this);
		builder.setTitle(names.isEmpty() ? "没有已配对的蓝牙设备" : "选择打印机");
		builder.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes the captured names list; commit writes before returning.
				getSharedPreferences("blueInfo", MODE_PRIVATE).edit().putString("name", names.get(which)).putString("flag", "1").commit();
			}
		});
		builder.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Message message = new Message();
			message.arg1 = 25;
			MainActivity.h.sendMessage(message);
			// Consumes Back, so this activity does not finish on its own.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
