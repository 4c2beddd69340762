/*
 * Runs the app's main screen as a Cordova DroidGap activity: before the page loads it creates the
 * local SQLite tables and resolves the server IP, then starts or stops InteractService and loads
 * the bundled index.html. It also exposes a JavaScript bridge named "urp" so the page can read
 * device data, screen size, the server IP and embedded images. A background thread with its own
 * Looper fetches version.js from the download server and, when the server's version code is
 * higher, offers an update. The APK is then downloaded on another thread, and a message to
 * versionHandler hands control back to the main thread to launch the installer. The progress
 * dialog pd is shared across these threads and must be created in the update dialog before
 * downFile shows it.
 */
package com.selvolio.mobile.cau;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.selvolio.mobile.cau.utils.Encrypt;
import com.selvolio.mobile.cau.utils.RemoteDataUtils;
import com.selvolio.mobile.cau.weixin.BASE64Encoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.DroidGap;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity of the application.
 *
 */
@SuppressLint({ "HandlerLeak", "NewApi" })
public class Urp4mobileActivity extends DroidGap {

    // Shared by all instances because it is static; filled lazily by initServerIP and looked up
    // again by the bridge's getServerIp whenever it is still null or empty.
    private static String serverIP = null;
    // Keys that initPreferences walks; each one gets its default only when it is absent from the
    // shared preferences.
    private static String[] PREFERS = {"deleteOldObj_1", "3gAlert", "y1ySwitch", "lxkbSwitch", "Xa", "Ya", "Za", "messageIcon"};
    // Set through setOnPageFinishedListener and called from the web view client built in init.
    private OnPageFinishedListener onPageFinishedListener;
    // Created while the activity is constructed on the main thread, so runnables posted by the
    // bridge run on the UI thread.
    private Handler handler = new Handler();

	//服务器上的最新版本号
	int newVerCode = -1;
	// Created in the update dialog's click handler, shown by downFile, updated from the download
	// thread, and cancelled either by versionHandler or by the download error path.
	ProgressDialog pd = null;
	String UPDATE_SERVERAPK = "ApkUpdateAndroid.apk"; //版本默认更新包名字
	Runnable versionServerRun = new Runnable()
	{
		public void run(){
			// The Looper lets updateVersion build AlertDialogs on this worker thread, since
			// dialogs need a looper on their thread, and loop() keeps the thread alive to handle
			// their events.
			Looper.prepare();
			//这里是做版本服务启动时做的逻辑
			System.out.println("版本服务启动......");
			updateVersion();
			Looper.loop();
		}
	};
	//声明一个处理器（版本服务）
	private Handler versionHandler = new Handler(){
		// Bound to the main looper because it is created during construction, so the message sent
		// by down() after a finished download closes pd and starts the installer on the UI thread.
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			pd.cancel();
			update();
		}
	};

    // The order matters: the tables and the server IP are prepared before super.onCreate and the
    // page load, the bridge is registered after loadUrl, and the version check starts last.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("app", "create");

        initTable();
        initServerIP();

        super.onCreate(savedInstanceState);
        // 如果需要后台自动抓取数据，则打开service否则关闭该service
        if (Boolean.parseBoolean(getContext().getResources().getString(R.string.getWebData))
                && autoGrabData()) {
            // Reached only when the getWebData string resource parses as true and the jw_param row
            // autoGrabData holds "1".
            Log.i(InteractService.class.getName(), "启动");
            Intent intent = new Intent(this, InteractService.class);
            startService(intent);
        } else if (isServiceRunning(getContext(), InteractService.class.getName())) {
            // Otherwise a running instance left over from an earlier launch is stopped.
            Intent intent = new Intent(this, InteractService.class);
            Log.i(InteractService.class.getName(), "关闭");
            stopService(intent);
        }

        super.loadUrl("file:///android_asset/www/index.html");

        // Bridge methods run on the WebView's own background thread rather than the UI thread,
        // which is why sendRedirect posts its work to handler.
        appView.addJavascriptInterface(new Object() {

            public String getPhoneInfo() {
                return getDeviceData();
            }

            // Returns the pixel width and height joined by a slash, for example "1080/1920".
            public String getScreenParam() {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                return new StringBuilder(Integer.toString(dm.widthPixels)).append("/")
                        .append(Integer.toString(dm.heightPixels)).toString();
            }

            public String getServerIp() {
                if (serverIP == null || "".equals(serverIP))
                    initServerIP();
                return serverIP;
            }

            // Reads assets/index_img/<imgName>.jpg in one read sized by available() and returns it
            // Base64-encoded, or null when the asset is missing or unreadable, so the page falls
            // back to its own image.
            public String getIndexImg(String imgName) {
                InputStream is = null;
                String img = null;
                try {
                    is = getAssets().open("index_img/" + imgName + ".jpg");
                    byte[] data = new byte[is.available()];
                    is.read(data);
                    img = BASE64Encoder.encode(data);
                } catch (Exception e) {
                    Log.e("", "获取图片"+imgName+"出错!使用自定义图片.");
                } finally{
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return img;
            }

            // Runs the page's showNoticeDetail with the launch intent's notificationId (-1 when
            // absent), then removes the extra so a later call gets -1.
            public void sendRedirect() {

                handler.post(new Runnable() {
                    public void run() {
                        int _id = getIntent().getIntExtra("notificationId", -1);
                        Log.i("ID:", String.valueOf(_id));
                        appView.loadUrl("javascript:showNoticeDetail(" + _id + ")");
                        getIntent().removeExtra("notificationId");
                    }
                });

            }

        }, "urp");
    
        new Thread(versionServerRun).start();
		
    }

    // Checks at most 30 running services for an exact class name match, and returns false straight
    // away when the list is empty.
    public static boolean isServiceRunning(Context mContext, String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(30);
        if (!(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(className) == true) {
                isRunning = true;
                break;
            }
        }
        return isRunning;

    }

    // Creates jw_notice, jw_param and jw_jxhd inside one transaction, seeds the y1y defaults, and
    // clears all three tables once when the preference flag asks for it.
    private void initTable() {
        Log.i("app-db", "init");
        SQLiteDatabase db = this.openOrCreateDatabase("jw_mobile.db", MODE_PRIVATE, null); // 创建或打开数据库
        Cursor cursor = null;

        try {
            db.beginTransaction();
            StringBuffer createSQL = new StringBuffer(
                    "CREATE TABLE if not exists jw_notice (_id VARCHAR PRIMARY KEY, title VARCHAR, content TEXT, ")
                    .append("release_by VARCHAR, release_time VARCHAR, effective_fromtime VARCHAR, ")
                    .append("effective_endtime VARCHAR, accept_time VARCHAR, isread VARCHAR)");
            db.execSQL(createSQL.toString());
            Log.i(getClass().getName(), "initTable jw_notice");
            createSQL = new StringBuffer(
                    "CREATE TABLE if not exists jw_param (_id VARCHAR PRIMARY KEY, param_value VARCHAR, param_mode VARCHAR)");
            db.execSQL(createSQL.toString());
            Log.i(getClass().getName(), "initTable jw_param");
            createSQL = new StringBuffer("CREATE TABLE if not exists jw_jxhd (_id VARCHAR PRIMARY KEY, zxjxjhh VARCHAR, kch VARCHAR, kxh VARCHAR, ")
                    .append("messageFromZjh VARCHAR, messageFromXm VARCHAR, messageFromRole VARCHAR, ")
                    .append("senttime VARCHAR, messageContent VARCHAR, messageType VARCHAR, img BLOB)");
            db.execSQL(createSQL.toString());
            Log.i(getClass().getName(), "initTable jw_jxhd");
            // Counts the four y1y parameter rows; unless exactly four come back, the default rows
            // (y1ySwitch 1, Xa 12.8, Ya 12.8, Za 16) are inserted.
            String sql = "select * from jw_param where _id = 'y1ySwitch' or _id = 'Xa' or _id = 'Ya' or _id = 'Za'";
            cursor = db.rawQuery(sql, null);
            // 检测y1y默认值
            if (cursor.getCount() != 4) {
                Log.i(getClass().getName(), "initTable jw_param value");
                db.execSQL("INSERT INTO jw_param VALUES (?, ?, ?)", new Object[] { "y1ySwitch",
                        "1", "y1y" });
                db.execSQL("INSERT INTO jw_param VALUES (?, ?, ?)", new Object[] { "Xa", "12.8",
                        "y1y" });
                db.execSQL("INSERT INTO jw_param VALUES (?, ?, ?)", new Object[] { "Ya", "12.8",
                        "y1y" });
                db.execSQL("INSERT INTO jw_param VALUES (?, ?, ?)", new Object[] { "Za", "16",
                        "y1y" });
            }
            db.setTransactionSuccessful();

            SharedPreferences sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            // 检测版本升级问题，清空原有的表
            if (!sharedPrefs.getBoolean("deleteOldObj_1", true)) {
                // Runs only when deleteOldObj_1 is stored as false (a missing key reads as true).
                // Setting the flag to true afterwards makes the clearing happen at most once.
                db.execSQL("delete from jw_notice");
                db.execSQL("delete from jw_param");
                db.execSQL("delete from jw_jxhd");
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("deleteOldObj_1", true);
                editor.commit();
            }

        } catch (Exception e) {
            Log.e(getClass().getName(), "initTable error");
            e.printStackTrace();
        } finally {
            db.endTransaction();
            cursor.close();
            db.close();
        }
    }

    // Returns true only when a jw_param row with _id autoGrabData exists and its value is exactly
    // "1"; a missing row, any other value or an exception gives false.
    private boolean autoGrabData() {
        SQLiteDatabase db = this.openOrCreateDatabase("jw_mobile.db", MODE_PRIVATE, null);
        Cursor cursor = null;
        try {
            String sql = "select param_value from jw_param where _id ='autoGrabData'";
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToNext() && "1".equals(cursor.getString(0))) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
            db.close();
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.i("app", "destroy");
        super.onDestroy();
    }

    // Queries RemoteDataUtils only while nothing is cached; because the field is static, later
    // instances reuse the result.
    protected void initServerIP() {
        if (serverIP == null || "".equals(serverIP))
            serverIP = RemoteDataUtils.getServerIP(getApplicationContext());
    }

    // Writes typed defaults only for keys that are not yet present, so values already stored are
    // kept: booleans for the switches, floats for Xa/Ya/Za and a string for messageIcon.
    protected void initPreferences() {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();

        for (String key : PREFERS) {
            if (!sharedPrefs.contains(key)) {
                if ("deleteOldObj_1".equals(key)) {
                    editor.putBoolean(key, false);
                } else if ("3gAlert".equals(key)) {
                    editor.putBoolean(key, true);
                } else if ("y1ySwitch".equals(key)) {
                    editor.putBoolean(key, true);
                } else if ("lxkbSwitch".equals(key)) {
                    editor.putBoolean(key, false);
                } else if ("Xa".equals(key)) {
                    editor.putFloat(key, 12.8f);
                } else if ("Ya".equals(key)) {
                    editor.putFloat(key, 12.8f);
                } else if ("Za".equals(key)) {
                    editor.putFloat(key, 16f);
                } else if ("messageIcon".equals(key)) {
                    editor.putString(key, "app");
                }
            }
        }
        // One commit covers every default written in the loop.
        editor.commit();
        Encrypt encrypt = new Encrypt();
        try {
            encrypt.setSecretKey("YOUR_SECRET_KEY");
            encrypt.setDesString("NvJH8A6NQgAW9KQcGA87ns7291+TmxikvzgENPodgIj+UlD8+Aq2o9+Z+VSb3cWi");
            System.out.println("---" + encrypt.getStrM());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取设备数据
    private String getDeviceData() {
        // Gathers the Android ID and the telephony identifiers into a JSON string under the key
        // names below; a null value leaves its key out of the JSON.
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(
                Context.TELEPHONY_SERVICE);
        String androidid = Settings.Secure.getString(getBaseContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String deviceid = tm.getDeviceId();
        String phoneNum = tm.getLine1Number();
        String imei = tm.getSimSerialNumber();
        String imsi = tm.getSubscriberId();

        JSONObject deviceDetail = new JSONObject();

        try {
            deviceDetail.put("androidid", androidid);
            deviceDetail.put("deviceid", deviceid);
            deviceDetail.put("phoneNum", phoneNum);
            deviceDetail.put("imei", imei);
            deviceDetail.put("imsi", imsi);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceDetail.toString();
    }

    @Override
    public void init() {
        // Supplies a web view client whose onPageFinished first runs Cordova's handling and then
        // forwards to the registered listener, if there is one.
        init(new CordovaWebView(this), new CordovaWebViewClient(this) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (onPageFinishedListener != null) {
                    onPageFinishedListener.onPageFinished(view, url);
                }
            }
        }, new CordovaChromeClient(this));
    }

    public void loadJs(String js) {
        // Passed straight to loadUrl, so callers supply a "javascript:" URL or a normal URL.
        appView.loadUrl(js);
    }

    public void setOnPageFinishedListener(OnPageFinishedListener onPageFinishedListener) {
        this.onPageFinishedListener = onPageFinishedListener;
    }

    public static interface OnPageFinishedListener {
        void onPageFinished(WebView view, String url);
    }
    
    //检查版本更新
	public void updateVersion(){
		// Runs on the version thread. getServerVer fills newVerCode and returns true even when the
		// fetch fails; the prompt appears only when the server code is strictly higher, for
		// example server 5 against installed 4. A failed fetch leaves newVerCode at -1, so no
		// prompt.
		if(getServerVer()){
			int verCode = this.getVerCode(Urp4mobileActivity.this);
			if(newVerCode > verCode){
				doNewVersionUpdate();
			}
		}
	}
	//获取程序的版本号，这里每一个版本都是不一样的
	String newVerName = "";
	// Returns this package's versionCode, or -1 if the package lookup fails.
	public int getVerCode(Context context) {
		int verCode = -1;
		try {
			String packName = context.getPackageName();
			verCode = context.getPackageManager().getPackageInfo(packName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("版本号获取异常", e.getMessage());
		}
		return verCode;
	}

		//获取软件的版本名
	public String getVerName(Context context) {
		// Returns this package's versionName, or an empty string if the lookup fails.
		String verName = "";
		try {
			String packName = context.getPackageName();
			verName = context.getPackageManager().getPackageInfo(packName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("版本名称获取异常", e.getMessage());
		}
		return verName;
	}

		//获取服务器的版本代码
	public boolean getServerVer() {
		// Fetches <downloadAppIP>/version.js, reads only its first line as a JSON array and takes
		// verCode (parsed from a string) and verName from the first element, for example
		// [{"verCode":"5","verName":"1.5"}] gives 5. Any exception is logged and leaves both
		// fields unchanged.
		try {
			URL url = new URL(getResources().getString(R.string.downloadAppIP)+"/version.js");
			HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
			httpConnection.setDoInput(true);
			httpConnection.setDoOutput(true);
			httpConnection.setRequestMethod("GET");
			httpConnection.connect();
			InputStreamReader reader = new InputStreamReader(httpConnection.getInputStream());
			BufferedReader bReader = new BufferedReader(reader);
			String json = bReader.readLine();
			bReader.close();
			httpConnection.disconnect();
			JSONArray jsonArr = new JSONArray(json);
			JSONObject jsonObj = jsonArr.getJSONObject(0);
			newVerCode = Integer.parseInt(jsonObj.getString("verCode"));
			newVerName = jsonObj.getString("verName");
			System.out.println("newVerCode:"+newVerCode);
		} catch (Exception e) {
			Log.e("检查版本更新异常", e.getMessage());
		}
		return true;
	}

	//不需要更新
    public void notNewVersionUpdate(){
    	// Shows an information dialog with the installed version name and a single button that
    	// closes it.
    	String tVerName = getVerName(this);
		StringBuffer sb = new StringBuffer();
		sb.append("当前版本：");
		sb.append(tVerName);
		sb.append("\n"+"已是最新版本，无需更新");
		Dialog dialog = new AlertDialog.Builder(this)
		.setTitle("软件更新")
		.setMessage(sb.toString())
		.setPositiveButton("确定",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
		.create();
		dialog.show();
    }
    
	public void doNewVersionUpdate(){
		// Asks whether to update, showing the installed and server version names; the download
		// starts only if external storage is mounted, otherwise a toast is shown.
		String tVerName = getVerName(this);
		StringBuffer sb = new StringBuffer();
		sb.append("当前版本："+tVerName+",发现新版本："+newVerName+",是否更新");
		Dialog dialog = new AlertDialog.Builder(this)
		.setTitle("软件更新")
		.setMessage(sb.toString())
		// 设置内容
		.setPositiveButton("更新",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						// 获取服务器包
						String state = Environment.getExternalStorageState();
						if (state.equals(Environment.MEDIA_MOUNTED)) {
							// pd must exist before downFile runs, because downFile shows it
							// immediately.
							pd = new ProgressDialog(Urp4mobileActivity.this);
							pd.setTitle("正在下载......");
							pd.setMessage("请稍后......");
							pd.setIndeterminate(true);
							pd.setCanceledOnTouchOutside(false);
							pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							// The APK is served from <downloadAppIP>/downLoadApp.do.
							downFile(getResources().getString(R.string.downloadAppIP)+"/downLoadApp.do");
						} else {
							dialog.cancel();
							Toast.makeText(getApplicationContext(), "抱歉,SDK当前不可用,无法下载!", Toast.LENGTH_LONG).show();
						}

					}
				})
		.setNegativeButton("暂不更新",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						dialog.cancel();
					}})
		.create();
		dialog.show();
	}

	public void downFile(final String url) {
		// Shows pd on the calling UI thread, then streams the response on a new thread in
		// 1024-byte chunks. Progress is bytes written before the current chunk divided by
		// Content-Length: with 1,024,000 total, 512,000 bytes done gives 50. Success calls down();
		// an exception cancels pd and shows a toast on the UI thread.
		pd.show();
		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {
						//创建下载文件
						File file = new File(getExternalFilesDir(null), getResources().getString(R.string.university)+".apk");
						fileOutputStream = new FileOutputStream(file);
						//每次读取和写入大小是1024byte
						byte[] b = new byte[1024];
						int charb = -1;
						int count = 0;
						while ((charb = is.read(b)) != -1) {
							fileOutputStream.write(b, 0, charb);
							//计算下载百分比
							float percent = (float) count
									/ (float) length;
							percent = percent * 100;
							int tPer = (int) percent;
							pd.setProgress(tPer);
							count += charb;
						}
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					down();
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							pd.cancel();
							Toast.makeText(getApplicationContext(), "抱歉,下载失败!", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}.start();

	}

	//处理器来处理下载APK包
	public void down() {
		new Thread() {
			public void run() {
				// Sends an empty message whose only role is to make versionHandler run on the main
				// thread.
				Message message = versionHandler.obtainMessage();
				versionHandler.sendMessage(message);
			}
		}.start();
	}

	//更新APK
	public void update() {
		// Opens the downloaded file with the package-archive MIME type so the system installer
		// handles it; the path must match the one downFile writes to.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(getExternalFilesDir(null), getResources().getString(R.string.university)+".apk")),
		"application/vnd.android.package-archive");
		startActivity(intent);
	}
}
