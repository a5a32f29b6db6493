/*
 * Runs HTTP requests on a new thread and hands either the body or an error message to a callback
 * on the main thread. getInstance returns one shared instance. requestAsyn appends the parameters
 * to the URL, reads the whole body of a 200 reply as UTF-8 and posts one callback per request.
 */
package util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class RequestManager {
	private static RequestManager instance;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface ReqCallBack {
		void onReqSuccess(Object result);

		void onReqFailed(String errorMsg);
	}

	/**
	 * The context argument is neither used nor kept; the first call creates the instance and later
	 * calls return it.
	 */
	public static synchronized RequestManager getInstance(Context context) {
		if (instance == null) {
			instance = new RequestManager();
		}
		return instance;
	}

	//异步请求(type 0:GET,参数接在地址后),结果回到主线程
	public void requestAsyn(final String actionUrl, final int type, final HashMap<String, String> paramsMap, final ReqCallBack callBack) {
		new Thread(new Runnable() {
			public void run() {
				String result = null;
				String error;
				try {
					StringBuilder url = new StringBuilder(actionUrl);
					for (Map.Entry<String, String> param : paramsMap.entrySet()) {
						// Each value is URL-encoded as UTF-8 and joined with ? if the URL has none
						// yet, else with &; for example the value a&b+c becomes a%26b%2Bc.
						url.append(url.indexOf("?") < 0 ? "?" : "&").append(param.getKey()).append("=").append(URLEncoder.encode(param.getValue(), "UTF-8"));
					}
					HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					// Any status other than 200 leaves result null, so the callback gets the
					// server-error text with the code, for example 404 gives 服务器错误:404.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream in = connection.getInputStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						for (int n; (n = in.read(buffer)) > 0; ) {
							out.write(buffer, 0, n);
						}
						result = out.toString("UTF-8");
					}
					error = "服务器错误:" + connection.getResponseCode();
					connection.disconnect();
				} catch (Exception e) {
					error = "访问失败:" + e;
				}
				// Final copies let the posted Runnable read them; a non-null body always wins over
				// the error text.
				final String body = result, errorMsg = error;
				handler.post(new Runnable() {
					public void run() {
						if (body != null) {
							callBack.onReqSuccess(body);
						} else {
							callBack.onReqFailed(errorMsg);
						}
					}
				});
			}
		}).start();
	}
}
