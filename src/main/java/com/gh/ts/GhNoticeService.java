/*
 * Keeps one socket connection to the push server and turns each line it receives into a
 * com.gh.ts.getmessage broadcast inside this package. A receiver registered in onCreate takes two
 * kinds of request. A login request opens a fresh connection for the given uid, and a sound
 * request plays one of three raw resources. Connecting happens on a new thread, and the shared
 * socket field is swapped under the service lock, so a new login closes the previous connection.
 * onDestroy unregisters the receiver and closes the socket, which ends the reading thread.
 */
package com.gh.ts;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import com.zennetix.sj.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import org.json.JSONObject;

//推送服务:保持与推送服务器的连接,把收到的消息转成广播com.gh.ts.getmessage
public class GhNoticeService extends Service {
    private final static String TAG = "GhNoticeService";
    /**
     * Binding returns this Messenger's binder; its Handler adds no message handling of its own.
     */
    private final Messenger messenger = new Messenger(new Handler());
    /**
     * Holds only the newest connection; it is read and replaced under the service monitor, in
     * close and in the block inside connect.
     */
    private Socket socket;

    /**
     * Listens for the action packageName + "receiver.for.ts"; the type extra picks the work, and
     * unknown types are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("type");
            if ("login".equals(type)) {
                connect(intent.getStringExtra("useruid"));
            } else if ("receiptmusic".equals(type)) {
                play(R.raw.receipt);
            } else if ("paymusic".equals(type)) {
                play(R.raw.wave);
            } else if ("refundMusic".equals(type)) {
                play(R.raw.refund);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(receiver, new IntentFilter(getPackageName() + "receiver.for.ts"));
        // Reconnects on service start with the uid saved at login; with no saved uid the service
        // waits for a login broadcast.
        String uid = getSharedPreferences("userInfo", MODE_PRIVATE).getString("uid", "");
        if (!uid.equals("")) {
            connect(uid);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        // Closing the socket makes a blocked readLine in the reading thread throw, ending that
        // thread.
        close();
    }

    /**
     * Synchronized so that closing and replacing the socket in connect cannot interleave;
     * exceptions from close are only printed.
     */
    private synchronized void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //登录推送通道,逐行读取推送消息
    private void connect(final String uid) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The ghtskey meta-data value is sent as the key; if the meta-data is missing
                    // this throws, and the attempt ends with only a log.
                    String key = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("ghtskey");
                    // ts_address must be host:port; a value with no colon makes address[1] throw,
                    // which the catch below logs.
                    String[] address = getString(R.string.ts_address).split(":");
                    // The socket opens outside the lock, so a slow connect never holds up close.
                    Socket mySocket = new Socket(address[0], Integer.parseInt(address[1]));
                    synchronized (GhNoticeService.this) {
                        // Closing the previous socket makes its thread's readLine fail, so only
                        // the newest connection keeps reading.
                        close();
                        socket = mySocket;
                    }
                    OutputStream out = mySocket.getOutputStream();
                    // The handshake is one JSON object holding uid and key, ended by a newline and
                    // sent as UTF-8.
                    out.write((new JSONObject().put("uid", uid).put("key", key) + "\n").getBytes("UTF-8"));
                    out.flush();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(mySocket.getInputStream(), "UTF-8"));
                    // The server sends one JSON object per line; readLine returns null when the
                    // server closes, and the thread then ends without a log.
                    for (String line; (line = reader.readLine()) != null; ) {
                        // A line that is not JSON, or lacks userid or message, throws and stops
                        // reading this connection.
                        JSONObject json = new JSONObject(line);
                        Intent intent = new Intent("com.gh.ts.getmessage");
                        // setPackage keeps the broadcast inside this app.
                        intent.setPackage(getPackageName());
                        intent.putExtra("userid", json.getString("userid"));
                        intent.putExtra("message", json.getString("message"));
                        sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "推送连接断开:" + e);
                }
            }
        }).start();
    }

    private void play(int raw) {
        Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + raw);
        MediaPlayer.create(this, uri).start();
    }
}
