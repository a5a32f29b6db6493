/*
 * Receives push broadcasts, accepts only those whose userid extra matches the "ghtskey" manifest
 * metadata, and turns the JSON "message" payload into alerts. onReceive routes on substrings of
 * the payload's content and on its title to three handlers with the same shape, for auto-accepted
 * orders, refunds and new orders. Each handler may start BluetoothPrintService to print, then
 * either raises a notification with a bundled raw sound or speaks the content with
 * SpeechSynthesizer, chosen by the "ghtsmusic" preference. When isAppOnForeground is true they
 * also post the raw JSON to IndexActivity.handlerCallBack; otherwise they use the notification or
 * a package-scoped broadcast to sound the alert. onReceive must run first on each delivery because
 * it sets mycontext, through which the handlers read preferences.
 */
package com.gh.ts;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import bean.OrderPrintBean;

import com.zennetix.sj.IndexActivity;
import com.zennetix.sj.R;
import com.gh.print.BluetoothPrintService;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.sunflower.FlowerCollector;

import java.util.List;

import myapp.MyApp;

import org.json.JSONObject;

import util.ToastUtil;

//接收推送信息处理器
public class GhReceiverDo extends BroadcastReceiver {
    /**
     * Synthesizer for spoken alerts; each handler replaces it with a fresh instance before
     * checking whether speech will be used at all, so it holds only the one created for the latest
     * message.
     */
    private SpeechSynthesizer mTts;
    private MyApp myApp;
    /**
     * Context of the current onReceive call; the three handlers read the "userInfo" preferences
     * through this field rather than their own context parameter, so they depend on onReceive
     * having set it.
     */
    private Context mycontext;
    /**
     * Order number last cut from task_extra for printing; it persists across calls, but each use
     * assigns it just before sending it to the print service.
     */
    private String dno = "";
    private OrderPrintBean.MsgBean printBean = new OrderPrintBean.MsgBean();
    private final static String TAG = "GhReceiverDo";
    /**
     * Values of msg.what for the handler below: 0 shows msg.obj as a toast and 2 shows a fixed
     * network-delay toast; 1 has no case there.
     */
    private final static int PRINT = 1;//有可以打印
    private final static int ERROR = 0;//网络异常
    private final static int NETWORK_ERROR = 2;//网络异常

    /**
     * Built with only a callback, so the handler is bound to the looper of the thread that
     * constructs the receiver; any other what value falls through, and returning false lets the
     * Handler's own handleMessage run afterwards.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case ERROR:
                    // msg.obj is concatenated with "" so a null payload is shown as the text
                    // "null" instead of throwing.
                    ToastUtil.showToastByThread(mycontext, msg.obj + "");

                    break;
                case NETWORK_ERROR:
                    Toast.makeText(mycontext, "网络延迟,请联系平台或者稍后重试", Toast.LENGTH_SHORT).show();
                    break;
            }
            return false;
        }
    });

    /**
     * Only the action "com.gh.ts.getmessage" is processed; failures after the metadata lookup,
     * such as a missing extra or malformed JSON, are caught and only printed, so nothing is routed
     * for that message.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, intent.getAction());
        myApp = (MyApp) context.getApplicationContext();
        mycontext = context;
        //获取广播Action
        String checkbackstr = intent.getAction();
        // Initialises the speech SDK's global utility on every broadcast, before the action check,
        // so it has run before any handler creates a SpeechSynthesizer.
        SpeechUtility.createUtility(context, "appid=YOUR_APP_ID");
        if (checkbackstr.equals("com.gh.ts.getmessage")) {
            String checkuserid = "";
            try {
                // Reads the "ghtskey" value from the application's manifest metadata; if the
                // package lookup fails, checkuserid stays "" and the stack trace is printed.
                ApplicationInfo appInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA);
                checkuserid = appInfo.metaData.getString("ghtskey");
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }
            try {
                // A missing "userid" extra gives null, and the equals call below then throws
                // inside this try, so the message is dropped with only a printed stack trace.
                String userid = intent.getStringExtra("userid");
                Log.e("checkuser", userid + "_______________" + checkuserid);
                //校验通道合法性
                if (userid.equals(checkuserid)) {
                    //获取透传参数
                    String message = intent.getStringExtra("message");
                    // The "message" extra must be a JSON object with content and title fields; if
                    // either is missing, getString throws and the whole message is dropped here,
                    // before any handler runs.
                    JSONObject messageObject = new JSONObject(message);
                    String content = messageObject.getString("content");
                    String title = messageObject.getString("title");
                    // The checks are not exclusive: refund is tested on its own, auto-accept and
                    // order reminder form one if/else pair, and the title test is independent. For
                    // example, a payload titled 管理员通知 whose content contains 下单提醒 calls
                    // sendNewOrderNotification twice, once from each branch.
                    if (content.contains("退款订单")) {
                        //播放退单通知
                        sendRefundOrderNotification(context, message);
                    }
                    // If content contains both 自动接单 and 下单提醒, only the auto-accept handler runs,
                    // because the order-reminder test sits in the else branch.
                    if (content.contains("自动接单")) {
                        //播放接单通知
                        sendReceiptNotification(context, message);
                    } else if (content.contains("下单提醒")) {
                        //播放下单通知
                        sendNewOrderNotification(context, message);
                    }
                    // Admin messages go to the new-order handler whatever their content; inside it
                    // the matching title switches printing to the raw content instead of an order
                    // number.
                    if (title.equals("管理员通知")) {
                        //直接打印
                        sendNewOrderNotification(context, message);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 发送自动接单通知
     *
     * @param context
     */
    private void sendReceiptNotification(Context context, String jsonstr) {
        // Auto-accept flow: optional automatic printing by order number, then either a
        // notification with R.raw.receipt or spoken content. Any exception from parsing onward
        // lands in the catch block, which posts a fixed notification with the same sound instead.
        try {
            Log.e("获取信息", jsonstr + "  Receipt");
            JSONObject jsonObject = new JSONObject(jsonstr);
            //消息标题
            String title = jsonObject.getString("title");
            //消息内容
            String content = jsonObject.getString("content");
            // task_extra is required; getString throws if it is absent, which skips printing and
            // alerting and goes straight to the fixed notification in the catch block.
            String task_extra = jsonObject.getString("task_extra");
            /**
             * 自动打印
             */
            SharedPreferences blueInfo = context.getSharedPreferences("blueInfo", context.MODE_PRIVATE);
            // Auto-print is on only when the "blueInfo" preferences hold a non-empty printer name
            // and flag "1"; the defaults "0" and "" leave it off when nothing has been saved.
            if (blueInfo != null) {
                String flag = blueInfo.getString("flag", "0");
                String name = blueInfo.getString("name", "");
                if (!name.equals("") && flag.equals("1")) {
                    // The first four characters of task_extra are dropped and the rest is the
                    // order number. For example, a task_extra of "abcd1234" sends dno "1234",
                    // while a value of four characters or fewer sends nothing to print.
                    if (task_extra.length() > 4) {
                        dno = task_extra.substring(4);
                        Intent intentBlue = new Intent(context, BluetoothPrintService.class);
                        intentBlue.putExtra("type", "CheckDno");//确认打印
                        intentBlue.putExtra("dno", dno);
                        // The print service receives type "CheckDno" with the order number under
                        // "dno"; what it does with them is decided in that service.
                        context.startService(intentBlue);
                    }
                }
            }
            /**
             * 来新单
             */
            if (!content.equals("") && !content.equals("null")) {
                //1.创建SpeechSynthesizer对象, 第二个参数：本地合成时传InitListener
                mTts = SpeechSynthesizer.createSynthesizer(context, new InitListener() {
                    // The init result is only logged; a failed init does not stop the code below
                    // from configuring or using mTts.
                    @Override
                    public void onInit(int i) {
                        if (i != ErrorCode.SUCCESS) {
                            Log.e("Tag", "初始化失败,错误码：" + i);
                        }
                    }
                });

                // An empty "ghtsmusic" preference selects the bundled raw sound; any non-empty
                // value selects spoken content through the synthesizer, and the value itself is
                // not used beyond this check.
                SharedPreferences preferences = mycontext.getSharedPreferences("userInfo", mycontext.MODE_PRIVATE);
                String ghtsmusic = preferences.getString("ghtsmusic", "");
                if (ghtsmusic.equals("")) {
                    String packageName = context.getPackageName();
                    //获取应用包名
                    Uri mp3Uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" + R.raw.receipt);

                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is launched from a
                    // receiver's context rather than from an activity; the launch intent also
                    // carries the extra "receiptOrder".
                    Intent intent = new Intent(context, IndexActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("message", "receiptOrder");
                    // Request code 0 with FLAG_UPDATE_CURRENT is shared by every notification this
                    // class builds, so each new PendingIntent overwrites the extras of the
                    // previous one. Every notify call here also uses id 0, so a new alert replaces
                    // the one already shown.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);//
                    builder.setContentTitle(title)
                            .setContentText(content)
                            .setContentIntent(pendingIntent)
                            .setWhen(System.currentTimeMillis())
                            .setPriority(Notification.PRIORITY_DEFAULT)
                            .setAutoCancel(true)
                            .setOngoing(true)
                            .setDefaults(Notification.DEFAULT_VIBRATE)
                            .setSmallIcon(R.drawable.ic_launcher);
                    Notification notification = builder.build();
                    // Assigning flags replaces every bit the builder set, including the ongoing
                    // flag from setOngoing(true), so the posted notification keeps only
                    // auto-cancel and can be swiped away.
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notification.when = System.currentTimeMillis();
                    // In the foreground, the bundled sound becomes the notification's sound and
                    // the raw JSON goes to IndexActivity with arg1 77. In the background, the
                    // notification has no sound and the broadcast below asks another component to
                    // play it.
                    if (isAppOnForeground(context)) {
                        notification.sound = mp3Uri;
                        Message msg = new Message();
                        msg.arg1 = 77;
                        msg.obj = jsonstr;
                        //通知主界面
                        IndexActivity.handlerCallBack.sendMessage(msg);
                    }
                    //发出通知
                    manager.notify(0, notification);
                    if (!isAppOnForeground(context)) {
                        //前台未开启APP，发送广播到后台播放
                        Intent intentPlayer = new Intent();
                        // The action is the package name followed directly by "receiver.for.ts",
                        // with no separator; type "receiptmusic" sets this request apart from the
                        // "refundMusic" and "paymusic" requests sent by the other handlers.
                        intentPlayer.setAction(packageName + "receiver.for.ts");
                        intentPlayer.putExtra("type", "receiptmusic");
                        context.sendBroadcast(intentPlayer);
                    }
                } else {
                    // Records a "tts_play" analytics event before the synthesizer is configured.
                    FlowerCollector.onEvent(context, "tts_play");
                    //2.合成参数设置
                    mTts.setParameter(SpeechConstant.PARAMS, null);
                    // After PARAMS is cleared with null, these values select cloud synthesis, an
                    // empty voice name, audio-focus handling and volume 100.
                    mTts.setParameter(SpeechConstant.ENGINE_TYPE, "cloud");//选择云端
                    mTts.setParameter(SpeechConstant.VOICE_NAME, "");//设置发音人
                    mTts.setParameter(SpeechConstant.REQUEST_AUDIO_FOCUS, "true");//处理音频焦点,后台播放
                    mTts.setParameter(SpeechConstant.VOLUME, "100");//设置音量
                    int type = AudioManager.STREAM_ALARM;
                    // The stream type is passed as the string form of AudioManager.STREAM_ALARM,
                    // so the speech plays on the alarm stream and follows the alarm volume rather
                    // than media or ringer volume.
                    mTts.setParameter(SpeechConstant.STREAM_TYPE, type + "");//设置播放流
                    Log.e("声音播放类型", type + "");
                    mTts.setParameter(SpeechConstant.AUDIO_FORMAT, "wav");//设置音频格式
                    // The synthesized audio is also written to msc/tts.wav under the app's
                    // internal files directory; every spoken alert from any handler uses this one
                    // path, so each overwrites the last.
                    mTts.setParameter(SpeechConstant.TTS_AUDIO_PATH, context.getFilesDir().getAbsolutePath() + "/msc/tts.wav");

                    //3.开始合成
                    if (isAppOnForeground(context)) {
                        // Speech starts only in the foreground, and IndexActivity gets arg1 88
                        // here rather than the 77 used on the bundled-sound path. In the
                        // background, the content is not spoken; a notification carrying the
                        // receipt sound is posted instead.
                        mTts.startSpeaking(content, null);
                        Message msg = new Message();
                        msg.arg1 = 88;
                        msg.obj = jsonstr;
                        //通知主界面
                        IndexActivity.handlerCallBack.sendMessage(msg);
                    } else {
                        // This background notification keeps the builder's own flags (not ongoing,
                        // auto-cancel) and sets no "message" extra on its launch intent.
                        String packageName = context.getPackageName();
                        //获取应用包名
                        Uri mp3Uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" + R.raw.receipt);
                        Intent intent = new Intent(context, IndexActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);//
                        builder.setContentTitle(title)
                                .setContentText(content)
                                .setContentIntent(pendingIntent)
                                .setWhen(System.currentTimeMillis())
                                .setPriority(Notification.PRIORITY_DEFAULT)
                                .setAutoCancel(true)
                                .setOngoing(false)
                                .setDefaults(Notification.DEFAULT_VIBRATE)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setSound(mp3Uri);
                        Notification notification = builder.build();
                        //发出通知
                        manager.notify(0, notification);
                    }
                }
            }
        } catch (Exception e) {
            // Catches any exception in this handler and posts a fixed title and text with the
            // receipt sound, whatever the foreground state, without printing, speaking or
            // messaging IndexActivity.
            e.printStackTrace();
            String packageName = context.getPackageName();
            //获取应用包名
            Uri mp3Uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" + R.raw.receipt);
            Intent intent = new Intent(context, IndexActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);//
            builder.setContentTitle("外卖人自动接单提醒")
                    .setContentText("您有新的订单,请注意查收")
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setSound(mp3Uri);
            Notification notification = builder.build();
            // As on the main path, this assignment replaces the builder's flags so that only
            // auto-cancel remains.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.when = System.currentTimeMillis();
            //发出通知
            manager.notify(0, notification);
        }
    }

    /**
     * 发送退款通知
     *
     * @param context
     */
    private void sendRefundOrderNotification(Context context, String jsonstr) {
        // Follows the auto-accept flow but uses R.raw.refund and arg1 99 and does no printing. It
        // reads no task_extra, so only a missing title or content, or a later error, reaches the
        // fixed notification in the catch block.
        try {
            Log.e("获取信息", jsonstr + "  RefundOrder");
            JSONObject jsonObject = new JSONObject(jsonstr);
            //消息标题
            String title = jsonObject.getString("title");
            //消息内容
            String content = jsonObject.getString("content");

            /**
             * 退款
             */
            if (!content.equals("") && !content.equals("null")) {
                //1.创建SpeechSynthesizer对象, 第二个参数：本地合成时传InitListener
                mTts = SpeechSynthesizer.createSynthesizer(context, new InitListener() {
                    @Override
                    public void onInit(int i) {
                        if (i != ErrorCode.SUCCESS) {
                            Log.e("Tag", "初始化失败,错误码：" + i);
                        }
                    }
                });

                SharedPreferences preferences = mycontext.getSharedPreferences("userInfo", mycontext.MODE_PRIVATE);
                String ghtsmusic = preferences.getString("ghtsmusic", "");
                // An empty "ghtsmusic" again selects the bundled refund sound; the launch intent
                // carries the extra "refundOrder".
                if (ghtsmusic.equals("")) {
                    String packageName = context.getPackageName();
                    //获取应用包名
                    Uri mp3Uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" + R.raw.refund);

                    Intent intent = new Intent(context, IndexActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("message", "refundOrder");
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);//
                    builder.setContentTitle(title)
                            .setContentText(content)
                            .setContentIntent(pendingIntent)
                            .setWhen(System.currentTimeMillis())
                            .setPriority(Notification.PRIORITY_DEFAULT)
                            .setAutoCancel(true)
                            .setOngoing(true)
                            .setDefaults(Notification.DEFAULT_VIBRATE)
                            .setSmallIcon(R.drawable.ic_launcher);
                    Notification notification = builder.build();
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notification.when = System.currentTimeMillis();
                    // Foreground: the notification gets the refund sound and IndexActivity gets
                    // arg1 99. Background: the notification has no sound and a broadcast with type
                    // "refundMusic" is sent.
                    if (isAppOnForeground(context)) {
                        notification.sound = mp3Uri;
                        Message msg = new Message();
                        msg.arg1 = 99;
                        msg.obj = jsonstr;
                        //通知主界面
                        IndexActivity.handlerCallBack.sendMessage(msg);
                    }
                    //发出通知
                    manager.notify(0, notification);
                    if (!isAppOnForeground(context)) {
                        //前台未开启APP，发送广播到后台播放
                        Intent intentPlayer = new Intent();
                        intentPlayer.setAction(packageName + "receiver.for.ts");
                        intentPlayer.putExtra("type", "refundMusic");
                        context.sendBroadcast(intentPlayer);
                    }
                } else {
                    FlowerCollector.onEvent(context, "tts_play");
                    //2.合成参数设置
                    mTts.setParameter(SpeechConstant.PARAMS, null);
                    mTts.setParameter(SpeechConstant.ENGINE_TYPE, "cloud");//选择云端
                    // VOICE_NAME is set twice in a row; the second call, with an empty string, is
                    // the value that stays in effect.
                    mTts.setParameter(SpeechConstant.VOICE_NAME, "aisxping");//设置发音人
                    mTts.setParameter(SpeechConstant.VOICE_NAME, "");//设置发音人
                    mTts.setParameter(SpeechConstant.REQUEST_AUDIO_FOCUS, "true");//处理音频焦点,后台播放
                    mTts.setParameter(SpeechConstant.VOLUME, "100");//设置音量
                    int type = AudioManager.STREAM_ALARM;
                    mTts.setParameter(SpeechConstant.STREAM_TYPE, type + "");//设置播放流
                    Log.e("声音播放类型", type + "");
                    mTts.setParameter(SpeechConstant.AUDIO_FORMAT, "wav");//设置音频格式
                    mTts.setParameter(SpeechConstant.TTS_AUDIO_PATH, context.getFilesDir().getAbsolutePath() + "/msc/tts.wav");

                    //3.开始合成
                    mTts.startSpeaking(content, null);
                    // Unlike the other two handlers, speaking starts before the foreground test.
                    // In the background, the content is therefore spoken and a notification with
                    // the refund sound is posted as well.
                    if (isAppOnForeground(context)) {
                        Message msg = new Message();
                        msg.arg1 = 99;
                        msg.obj = jsonstr;
                        //通知主界面
                        IndexActivity.handlerCallBack.sendMessage(msg);
                    } else {
                        String packageName = context.getPackageName();
                        //获取应用包名
                        Uri mp3Uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" + R.raw.refund);
                        Intent intent = new Intent(context, IndexActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);//
                        builder.setContentTitle(title)
                                .setContentText(content)
                                .setContentIntent(pendingIntent)
                                .setWhen(System.currentTimeMillis())
                                .setPriority(Notification.PRIORITY_DEFAULT)
                                .setAutoCancel(true)
                                .setOngoing(false)
                                .setDefaults(Notification.DEFAULT_VIBRATE)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setSound(mp3Uri);
                        Notification notification = builder.build();
                        //发出通知
                        manager.notify(0, notification);
                    }
                }
            }
        } catch (Exception e) {
            // Fixed refund title and text with the refund sound, posted for any exception in this
            // handler.
            e.printStackTrace();
            String packageName = context.getPackageName();
            //获取应用包名
            Uri mp3Uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" + R.raw.refund);
            Intent intent = new Intent(context, IndexActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);//
            builder.setContentTitle("外卖人退款提醒")
                    .setContentText("您有新的退款订单,请注意查收")
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setSound(mp3Uri);
            Notification notification = builder.build();
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.when = System.currentTimeMillis();
            //发出通知
            manager.notify(0, notification);
        }
    }

    /**
     * 发送新单通知
     *
     * @param context
     */
    private void sendNewOrderNotification(Context context, String jsonstr) {
        // Handles new orders and admin messages: prints when auto-print is on, then alerts with
        // R.raw.wave or spoken content, sending arg1 88 to IndexActivity in the foreground on both
        // paths. As in the auto-accept handler, getString on task_extra throws if the field is
        // absent, so even an admin message needs that field to avoid the catch block.
        try {
            Log.e("获取信息", jsonstr + "  newOrder");
            JSONObject jsonObject = new JSONObject(jsonstr);
            //消息标题
            String title = jsonObject.getString("title");
            //消息内容
            String content = jsonObject.getString("content");
            String task_extra = jsonObject.getString("task_extra");
            /**
             * 自动打印
             */
            SharedPreferences blueInfo = context.getSharedPreferences("blueInfo", context.MODE_PRIVATE);
            if (blueInfo != null) {
                String flag = blueInfo.getString("flag", "0");
                String name = blueInfo.getString("name", "");
                if (!name.equals("") && flag.equals("1")) {
                    // An admin message prints its content directly, with type "PringContent" and
                    // the text passed under the "dno" key. Four newlines are appended, so content
                    // "abc" is sent as "abc" followed by four line breaks.
                    if (title.equals("管理员通知")) {
                        //管理员通知直接打印
                        Intent intentBlue = new Intent(context, BluetoothPrintService.class);
                        intentBlue.putExtra("type", "PringContent");//确认打印
                        intentBlue.putExtra("dno", content + "\n\n\n\n");
                        context.startService(intentBlue);
                    } else {
                        // Other messages print by order number as in the auto-accept handler:
                        // task_extra minus its first four characters, and only when it is longer
                        // than four.
                        if (task_extra.length() > 4) {
                            dno = task_extra.substring(4);
                            Intent intentBlue = new Intent(context, BluetoothPrintService.class);
                            intentBlue.putExtra("type", "CheckDno");//确认打印
                            intentBlue.putExtra("dno", dno);
                            context.startService(intentBlue);
                        }
                    }
                }
            }
            /**
             * 来新单
             */
            if (!content.equals("") && !content.equals("null")) {
                //1.创建SpeechSynthesizer对象, 第二个参数：本地合成时传InitListener
                mTts = SpeechSynthesizer.createSynthesizer(context, new InitListener() {
                    @Override
                    public void onInit(int i) {
                        if (i != ErrorCode.SUCCESS) {
                            Log.e("Tag", "初始化失败,错误码：" + i);
                        }
                    }
                });

                SharedPreferences preferences = mycontext.getSharedPreferences("userInfo", mycontext.MODE_PRIVATE);
                String ghtsmusic = preferences.getString("ghtsmusic", "");
                // Bundled-sound path; the launch intent carries the extra "newOrder".
                if (ghtsmusic.equals("")) {
                    String packageName = context.getPackageName();
                    //获取应用包名
                    Uri mp3Uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" + R.raw.wave);

                    Intent intent = new Intent(context, IndexActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("message", "newOrder");
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);//
                    builder.setContentTitle(title)
                            .setContentText(content)
                            .setContentIntent(pendingIntent)
                            .setWhen(System.currentTimeMillis())
                            .setPriority(Notification.PRIORITY_DEFAULT)
                            .setAutoCancel(true)
                            .setOngoing(true)
                            .setDefaults(Notification.DEFAULT_VIBRATE)
                            .setSmallIcon(R.drawable.ic_launcher);
                    Notification notification = builder.build();
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notification.when = System.currentTimeMillis();
                    // Foreground: the notification gets the wave sound and IndexActivity gets arg1
                    // 88. Background: the notification has no sound and a broadcast with type
                    // "paymusic" is sent.
                    if (isAppOnForeground(context)) {
                        notification.sound = mp3Uri;
                        Message msg = new Message();
                        msg.arg1 = 88;
                        msg.obj = jsonstr;
                        //通知主界面
                        IndexActivity.handlerCallBack.sendMessage(msg);
                    }
                    //发出通知
                    manager.notify(0, notification);
                    if (!isAppOnForeground(context)) {
                        //前台未开启APP，发送广播到后台播放
                        Intent intentPlayer = new Intent();
                        intentPlayer.setAction(packageName + "receiver.for.ts");
                        intentPlayer.putExtra("type", "paymusic");
                        context.sendBroadcast(intentPlayer);
                    }
                } else {
                    FlowerCollector.onEvent(context, "tts_play");
                    //2.合成参数设置
                    mTts.setParameter(SpeechConstant.PARAMS, null);
                    mTts.setParameter(SpeechConstant.ENGINE_TYPE, "cloud");//选择云端
                    mTts.setParameter(SpeechConstant.VOICE_NAME, "");//设置发音人
                    mTts.setParameter(SpeechConstant.REQUEST_AUDIO_FOCUS, "true");//处理音频焦点,后台播放
                    mTts.setParameter(SpeechConstant.VOLUME, "100");//设置音量
                    int type = AudioManager.STREAM_ALARM;
                    mTts.setParameter(SpeechConstant.STREAM_TYPE, type + "");//设置播放流
                    Log.e("声音播放类型", type + "");
                    mTts.setParameter(SpeechConstant.AUDIO_FORMAT, "wav");//设置音频格式
                    mTts.setParameter(SpeechConstant.TTS_AUDIO_PATH, context.getFilesDir().getAbsolutePath() + "/msc/tts.wav");

                    //3.开始合成
                    if (isAppOnForeground(context)) {
                        // Speech again starts only in the foreground. Unlike the other two
                        // handlers, the background notification here adds the "newOrder" extra to
                        // its launch intent.
                        mTts.startSpeaking(content, null);
                        Message msg = new Message();
                        msg.arg1 = 88;
                        msg.obj = jsonstr;
                        //通知主界面
                        IndexActivity.handlerCallBack.sendMessage(msg);
                    } else {
                        String packageName = context.getPackageName();
                        //获取应用包名
                        Uri mp3Uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" + R.raw.wave);
                        Intent intent = new Intent(context, IndexActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("message", "newOrder");
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);//
                        builder.setContentTitle(title)
                                .setContentText(content)
                                .setContentIntent(pendingIntent)
                                .setWhen(System.currentTimeMillis())
                                .setPriority(Notification.PRIORITY_DEFAULT)
                                .setAutoCancel(true)
                                .setOngoing(false)
                                .setDefaults(Notification.DEFAULT_VIBRATE)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setSound(mp3Uri);
                        Notification notification = builder.build();
                        //发出通知
                        manager.notify(0, notification);
                    }
                }
            }
        } catch (Exception e) {
            // Fixed new-order title and text with the wave sound, posted for any exception in this
            // handler; its launch intent also carries "newOrder".
            e.printStackTrace();
            String packageName = context.getPackageName();
            //获取应用包名
            Uri mp3Uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" + R.raw.wave);
            Intent intent = new Intent(context, IndexActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("message", "newOrder");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);//
            builder.setContentTitle("外卖人下单提醒")
                    .setContentText("您有新的订单,请注意查收")
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setSound(mp3Uri);
            Notification notification = builder.build();
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.when = System.currentTimeMillis();
            //发出通知
            manager.notify(0, notification);
        }
    }

    /**
     * 判断app是否已处于前台状态
     *
     * @param context
     * @return
     */
    public static boolean isAppOnForeground(Context context) {
        // Counts as foreground only when the screen is on and this package's process reports
        // IMPORTANCE_FOREGROUND; with the screen off, the method returns false without querying
        // processes.
        boolean isAppRunning = false;
        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();
        if (isScreenOn == true) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            String packageName = context.getPackageName();
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            // A null or empty process list returns false at once.
            if (appProcesses == null || appProcesses.isEmpty()) {
                return false;
            }
            // Only processes named exactly like the package are considered; if several match, the
            // last one in the list decides, because each match overwrites isAppRunning.
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(packageName)) {
                    isAppRunning = appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return isAppRunning;
    }

}
