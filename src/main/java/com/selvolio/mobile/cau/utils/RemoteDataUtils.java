/*
 * Fetches text from a server picked from the R.array.ServerIPs resource, building request
 * parameters from the jw_param and jw_notice tables of the local jw_mobile.db SQLite database. The
 * server address, user name and password are held in static fields once a value is found and then
 * reused for the life of the class. getInteractData posts the password as a form body rather than
 * placing it in the URL.
 */
package com.selvolio.mobile.cau.utils;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selvolio.mobile.cau.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;

public class RemoteDataUtils {

	private static String SERVERIP = null;

	/**
	 * Filled by getUserInfo; a null from the database leaves it null, so the next call queries
	 * again.
	 */
	private static String USERNAME = null;

	private static String PASSWORD = null;

	public static String getMyMessageData(Context context, String actionName)
			throws Exception {
		String s;
		try {
			@SuppressWarnings("static-access")
			SQLiteDatabase db = context.openOrCreateDatabase("jw_mobile.db",
					context.MODE_PRIVATE, null);
			StringBuffer sb = new StringBuffer();
			// The server receives the default user name and the known notice ids, joined with
			// commas by getNoticeIds.
			URL url = new URL(getServerIP(context) + actionName
					+ "?oper=getWebDataInService&username="
					+ getSQLiteParam(db, "defaultUsername") + "&tzids="
					+ getNoticeIds(db));
			Log.i("url:", url.toString());
			BufferedReader in = new BufferedReader(new InputStreamReader(url
					.openStream()));
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				//usually a very long data string
				sb.append(inputLine);
			}
			in.close();
			db.close();

			return sb.toString().trim();
		} catch (Exception e) {
			Log.e("获取我的消息异常:", e.getMessage());
			// Any failure, network errors included, yields a fixed payload with an empty xxList in
			// place of server data.
			s = "{'xxList':[]}";
		}

		return s;
	}

	/**
	 * Closes the db passed in once the response has been read, so callers must not use it
	 * afterwards.
	 */
	public static String getInteractData(Context context, String actionName,
			SQLiteDatabase db) throws Exception {
		StringBuffer sb = new StringBuffer();
		// 获取登陆用户名

		URL url = new URL(getServerIP(context) + actionName
				+ "?oper=queryInteractData&username=" + getUserInfo(db)[0]);
		// 密码放在POST请求体中，不出现在URL里
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// setDoOutput makes HttpURLConnection send a POST carrying the URL-encoded password as its
		// body.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The body must be written before getInputStream, which sends the request and ends
		// writing.
		connection.getOutputStream().write(("password=" + URLEncoder.encode(
				String.valueOf(getUserInfo(db)[1]), "UTF-8")).getBytes("UTF-8"));

		BufferedReader in = new BufferedReader(new InputStreamReader(connection
				.getInputStream()));
		String inputLine;
		try {
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine);
			}
		} finally {
			in.close();
			db.close();
		}
		return sb.toString();
	}

	@SuppressWarnings("static-access")
	private static String[] getUserInfo(SQLiteDatabase db) {
		if (USERNAME == null) {
			USERNAME = getSQLiteParam(db, "defaultUsername");
		}
		if (PASSWORD == null) {
			PASSWORD = getSQLiteParam(db, "defaultPassword");
		}
		String[] userinfo = { USERNAME, PASSWORD };
		return userinfo;
	}

	/**
	 * 从jw_param中获取参数值
	 * 
	 * @param _idValue
	 * @return
	 */
	private static String getSQLiteParam(SQLiteDatabase db, String _idValue) {
		String value = null;
		Cursor cursor = null;
		try {
			String sql = "select param_value from jw_param where _id = ?";
			cursor = db.rawQuery(sql, new String[] { _idValue });
			// Only the first matching row is used; with no row, null is returned.
			if (cursor.moveToNext()) {
				value = cursor.getString(0);
			}
		} catch (Exception e) {
			Log.e("getSQLiteData", e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return value;
	}

	/**
	 * 从jw_notice中获取所有的通知id
	 * 
	 * @return
	 */
	private static String getNoticeIds(SQLiteDatabase db) {
		Cursor cursor = null;
		StringBuffer tzids = new StringBuffer();
		try {
			String sql = "select * from jw_notice";
			cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				// The first column of each row is taken as the notice id.
				tzids.append(cursor.getString(0)).append(",");
			}
			System.out.println(tzids.toString());
		} catch (Exception e) {
			Log.e("getSQLiteData", e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Drops the trailing comma: rows 3 and 7 give "3,7," and return "3,7"; no rows give an
		// empty string.
		return tzids.length() > 0 ? tzids.substring(0, tzids.length() - 1) : "";
	}

	public static String getServerIP(Context context) {
		Resources resource = context.getResources();
		// 若没有获取服务器IP列表则赋值
		if (SERVERIP == null || "".equals(SERVERIP)) {
			Random random = new Random();
			// An empty array reaches the else branch, where nextInt(0) throws.
			String[] tmparr = resource.getStringArray(R.array.ServerIPs);
			// 获取服务器IP列表
			if (tmparr.length == 1) {
				SERVERIP = tmparr[0];
				Log.i("serverip", SERVERIP);
			} else {
				// This draw is discarded; the index comes from the next one.
				random.nextInt(tmparr.length);
				// The remainder can be negative, so Math.abs maps it into 0 to length-1; with 3
				// servers a draw of -7 gives -7 % 3 = -1, index 1.
				int index = Math.abs(random.nextInt() % tmparr.length);
				SERVERIP = tmparr[index];
				Log.i("server IP index", index + ";" + SERVERIP);
			}
			System.gc();

		}
		return SERVERIP;
	}

}
