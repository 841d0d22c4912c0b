/*
 * Stores app state in Android SharedPreferences. Most values go into the private "constant" file
 * as strings or ints, and model objects and string lists are turned into JSON with Gson before
 * being saved and parsed back from the stored string when read. A separate path uses Java
 * serialization to encode an object as Base64 and store it in a file the caller names; the private
 * get method reads it back. Each write calls commit, which finishes the disk write before the
 * method returns. The public String constants name the keys.
 */
package com.valvavio.jiasu.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalderio.svpn.ShadowsocksApplication;
import com.galsatix.vpn.bean.ConfigMo;
import com.galsatix.vpn.bean.NoticeMo;
import com.galsatix.vpn.bean.UserInfoMo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class PrefersUtil {

	private static final String COOKIE_PREF = "cookies_prefs";
	public static final String COOKIE_CONTENT = "cookies_content";  //key

	public static final String UserInfo = "userInfo";
	public static final String UserInfoKey = "userInfoKey";
	public static final String FUserInfo = "fuserInfo";
	public static final String Config = "config";
	public static final String Notice = "notice";
	public static final String Codes = "Codes";
	public static final String Params="Params";
	public static final String ISFIRST="isFirst";
	public static final String ISLINENAME="isLineName";
	public static final String LineLink="LineLink";//线路图
	public static final String LineLinkCountry="LineLinkCountry";//图名
	public static final String LINKS="Links";
	public static final String ServiceType="ServiceType";
	public static final String Api_Host="Api_Host";
	public static final String V2ray_link="V2ray_link";
	/**
	 * Because it has source retention, this marker does not exist at runtime. It only tags the
	 * parameters that take a key, and no check is made on the values passed.
	 */
	@Retention(RetentionPolicy.SOURCE)
	private @interface PrefersKey {

	}
	/**
	 * Writes the object with Java serialization into memory, then encodes the bytes with Base64
	 * DEFAULT, which wraps the output with line breaks. Returns null on IOException, for example
	 * when the object or one of its fields is not Serializable.
	 */
	private static String Object2String(Object object) {
		String productBase64 = "";
		// 创建字节输出流
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// 创建对象输出流，并封装字节流
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			// 将对象写入字节流
			oos.writeObject(object);
			// 将字节流编码成base64的字符串
			productBase64 = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return productBase64;
	}

	/**
	 * Reverses Object2String by decoding the Base64 and then calling readObject. Any exception
	 * gives null, including invalid Base64, an unknown class or a corrupt stream. The argument
	 * must be non-null; get checks this before calling.
	 */
	private static Object String2Object(String productBase64) {
		byte[] bytes = Base64.decode(productBase64.getBytes(), Base64.DEFAULT);
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		Object object = null;
		try {
			ObjectInputStream ois = new ObjectInputStream(bais);

			 object = ois.readObject();
			ois.close();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return object;

	}

	/**
	 * commit blocks the calling thread until the write is done, and its boolean result is ignored.
	 */
	public static void save(String key, String value) {
		// Every typed getter and setter shares the "constant" file.
		SharedPreferences.Editor sharedata = ShadowsocksApplication.apps.getApplicationContext().getSharedPreferences("constant", Context.MODE_PRIVATE).edit();
		sharedata.putString(key, value);
		sharedata.commit();
	}

	public static void save(String key, int value) {
		SharedPreferences.Editor sharedata = ShadowsocksApplication.apps.getApplicationContext().getSharedPreferences("constant", Context.MODE_PRIVATE).edit();
		sharedata.putInt(key, value);
		sharedata.commit();
	}

	/**
	 * Unlike the other overloads, this writes to the file given by name. If Object2String returns
	 * null, putString(key, null) has the same effect as removing the key.
	 */
	public static void save(String name, String key, Object object) {
		SharedPreferences.Editor sharedata = ShadowsocksApplication.apps.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE).edit();
		sharedata.putString(key, Object2String(object));
		sharedata.commit();
	}

	/**
	 * Returns null both when the key is absent and when the stored text cannot be decoded.
	 */
	private static Object get(String name, String key) {

		SharedPreferences sharedata = ShadowsocksApplication.apps.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
		String pbase64 = sharedata.getString(key, null);
		if (pbase64 != null) {
			return String2Object(pbase64);
		} else {
			return null;
		}
	}

	/**
	 * The same type is stored under two keys, UserInfo and FUserInfo, and each has its own getter.
	 */
	public static void saveUserInfo(UserInfoMo userInfo) {
		save(UserInfo, new Gson().toJson(userInfo));
	}
	public static void saveFUserInfo(UserInfoMo userInfo) {
		save(FUserInfo, new Gson().toJson(userInfo));
	}
	/**
	 * Before any save, getString returns "", and Gson parses an empty string to null, so this
	 * returns null.
	 */
	public static UserInfoMo getUserInfo() {
		return new Gson().fromJson(getString(UserInfo), UserInfoMo.class);
	}
	public static UserInfoMo getFUserInfo() {

		return new Gson().fromJson(getString(FUserInfo), UserInfoMo.class);
	}
	public static void saveConfig(ConfigMo configMo) {
		save(Config, new Gson().toJson(configMo));
	}
	public static ConfigMo getConfig() {
		return new Gson().fromJson(getString(Config), ConfigMo.class);
	}
	public static void saveNotice(NoticeMo notice) {
		save(Notice, new Gson().toJson(notice));
	}
	public static NoticeMo getNotice() {
		return new Gson().fromJson(getString(Notice), NoticeMo.class);
	}
	/**
	 * Returns "" for a missing key, not null, so callers can't tell a missing key from a stored
	 * empty string.
	 */
	public static String getString(@PrefersKey String key) {
		SharedPreferences sharedata = ShadowsocksApplication.apps.getApplicationContext().getSharedPreferences("constant", Context.MODE_PRIVATE);
		return sharedata.getString(key, "");
	}
	public static void remove(@PrefersKey String key) {
		SharedPreferences sharedata = ShadowsocksApplication.apps.getApplicationContext().getSharedPreferences("constant", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedata.edit();
		editor.remove(key);
		editor.commit();
	}
	/**
	 * defaultValue is returned when the key is absent. getAutoMode passes 0.
	 */
	public static int getInt(@PrefersKey String key,int defaultValue) {
		SharedPreferences sharedata = ShadowsocksApplication.apps.getApplicationContext().getSharedPreferences("constant", Context.MODE_PRIVATE);
		return sharedata.getInt(key, defaultValue);
	}
	/**
	 * A missing key gives "", which Gson parses to null. Otherwise Gson builds an ArrayList for
	 * List, so the implicit cast to ArrayList succeeds.
	 */
	public static ArrayList<String> getList(@PrefersKey String key) {
		SharedPreferences sharedata = ShadowsocksApplication.apps.getApplicationContext().getSharedPreferences("constant", Context.MODE_PRIVATE);
		String json=sharedata.getString(key, "");
		return new Gson().fromJson(json, new TypeToken<List<String>>(){}.getType());

	}

	/**
	 * Passing null stores the JSON text "null", which getList later reads back as null.
	 */
	public static void saveList(@PrefersKey String key,ArrayList<String> datas) {
		SharedPreferences sharedata = ShadowsocksApplication.apps.getApplicationContext().getSharedPreferences("constant", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedata.edit();
		editor.putString(key, new Gson().toJson(datas));
		editor.commit();
	}

	public static final String Auto_Mode = "Auto_Mode";
	/**
	 * Returns 0 until setAutoMode has been called.
	 */
	public static int getAutoMode() {
		return getInt(Auto_Mode,0);
	}
	public static void setAutoMode(int mode) {
		save(Auto_Mode,mode);
	}

	public static final String Last_Line = "Last_Line";
	/**
	 * Returns "" if no line has been saved yet.
	 */
	public static String getLastLine() {
		return getString(Last_Line);
	}
	public static void setLastLine(String lastLine) {
		save(Last_Line,lastLine);
	}


	public static final String BASE_URL_LIST = "base_url_list";
	public static final String rte = "rte";

}
