/*
 * Sends receipt text to a paired Bluetooth printer, driven by intents that carry a type and a dno
 * extra. A PringContent intent prints the dno extra itself. A CheckDno intent fetches the order
 * through RequestManager, formats it with receipt and prints the result. Printing runs on a fresh
 * thread that finds the printer by the name saved in blueInfo, opens an RFCOMM socket, writes GBK
 * bytes and closes the socket. Each failure shown here ends in a toast rather than an exception.
 */
package com.gh.print;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import bean.OrderPrintBean;

import com.google.gson.Gson;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.UUID;

import myapp.MyApp;

import org.json.JSONObject;

import util.RequestManager;
import util.ToastUtil;

//蓝牙小票打印:PringContent直接打印dno中的文字,CheckDno按订单号取订单再打印
public class BluetoothPrintService extends Service {
    private final static String TAG = "BluetoothPrintService";
    /**
     * Standard Serial Port Profile UUID; the printer must offer this service record for connect to
     * succeed.
     */
    private final static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String type = intent.getStringExtra("type");
        String dno = intent.getStringExtra("dno");
        // A missing type, or any type other than these two, does nothing.
        if ("PringContent".equals(type)) {
            print(dno);
        } else if ("CheckDno".equals(type)) {
            checkDno(dno);
        }
        // START_NOT_STICKY means a killed service is not recreated just to repeat a print.
        return START_NOT_STICKY;
    }

    private void checkDno(String dno) {
        SharedPreferences pre = getSharedPreferences("userInfo", MODE_PRIVATE);
        // The order number goes into the query string as is. RequestManager appends uid and pwd
        // URL-encoded, after an & because this URL already holds a ?.
        String url = ((MyApp) getApplication()).getWebConfig() + "/index.php?ctrl=app&action=apporderinfo&dno=" + dno + "&datatype=json";
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("uid", pre.getString("account", ""));
        paramsMap.put("pwd", pre.getString("pass", ""));
        RequestManager.getInstance(this).requestAsyn(url, 0, paramsMap, new RequestManager.ReqCallBack() {
            @Override
            public void onReqSuccess(Object result) {
                // This runs on the main thread, where RequestManager posts its callbacks; the
                // Bluetooth work stays off it because print starts its own thread.
                try {
                    JSONObject json = new JSONObject(result.toString());
                    // The server marks success with the string "false" in error. getString throws
                    // on a missing field, which lands in the catch below.
                    if (json.getString("error").equals("false")) {
                        // The same body is parsed twice: org.json for the status, Gson for the
                        // order under msg. A parse failure or a null det list throws and is caught
                        // below.
                        print(receipt(new Gson().fromJson(result.toString(), OrderPrintBean.class).msg));
                    } else {
                        ToastUtil.showToastByThread(BluetoothPrintService.this, "订单打印失败:" + json.getString("msg"));
                    }
                } catch (Exception e) {
                    ToastUtil.showToastByThread(BluetoothPrintService.this, "订单数据获取失败");
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                Log.e(TAG, errorMsg);
                ToastUtil.showToastByThread(BluetoothPrintService.this, "订单数据获取失败");
            }
        });
    }

    /**
     * Builds the receipt as plain lines: shop name and a separator, order number and time, one
     * line per item as name xcount, two spaces and cost, then a separator, the total, buyer,
     * address and remark. For example an item A with count 1 and cost 26.00 gives "A x1  26.00".
     * The four trailing newlines end every receipt, and PrintTest reads until it sees them.
     */
    private String receipt(OrderPrintBean.MsgBean order) {
        StringBuilder text = new StringBuilder();
        text.append(order.shopname).append("\n--------------------------------\n");
        text.append("订单号:").append(order.dno).append("\n下单时间:").append(order.addtime).append("\n\n");
        for (OrderPrintBean.DetBean goods : order.det) {
            text.append(goods.goodsname).append(" x").append(goods.goodscount).append("  ").append(goods.goodscost).append("\n");
        }
        text.append("--------------------------------\n合计:").append(order.allcost).append("\n");
        text.append(order.buyername).append(" ").append(order.buyerphone).append("\n").append(order.buyeraddress).append("\n");
        text.append("备注:").append(order.content).append("\n\n\n\n");
        return text.toString();
    }

    //写到blueInfo中保存的已配对打印机(串口RFCOMM,GBK编码)
    private void print(final String text) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An empty saved name matches only a device whose reported name is also empty, so
                // it normally ends in the not-found toast.
                String name = getSharedPreferences("blueInfo", MODE_PRIVATE).getString("name", "");
                try {
                    // getDefaultAdapter returns null on hardware without Bluetooth; the resulting
                    // exception is caught below and shown as a print failure.
                    for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                        // The first bonded device whose name equals the saved one is used;
                        // name.equals also copes with a device whose name is null.
                        if (name.equals(device.getName())) {
                            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                            // connect blocks until the printer answers, which is why print runs on
                            // its own thread.
                            socket.connect();
                            OutputStream out = socket.getOutputStream();
                            // GBK turns the Chinese text into the double-byte form written to the
                            // printer.
                            out.write(text.getBytes("GBK"));
                            out.flush();
                            socket.close();
                            // Returning here skips the not-found toast after a successful write.
                            return;
                        }
                    }
                    ToastUtil.showToastByThread(BluetoothPrintService.this, "未找到蓝牙打印机:" + name);
                } catch (Exception e) {
                    ToastUtil.showToastByThread(BluetoothPrintService.this, "打印失败:" + e.getMessage());
                }
            }
        }).start();
    }
}
