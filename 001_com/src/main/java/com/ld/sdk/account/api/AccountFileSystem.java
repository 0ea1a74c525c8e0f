package com.ld.sdk.account.api;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ld.sdk.account.db.UserDataBase;
import com.ld.sdk.account.entry.info.PublicUserInfo;
import com.ld.sdk.account.entry.info.Session;
import com.ld.sdk.account.utils.AesUtil;
import com.ld.sdk.account.utils.Logger;
import com.ld.sdk.account.utils.ProviderUtils;
import com.ld.sdk.common.tools.pref.UserPreference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountFileSystem {

	private static final String TAG = "AccountFileSystem";

	private static AccountFileSystem instance;

	private final String publicUserFilePath = Environment.getExternalStorageDirectory() + ApiConfig.getInstance().getAccountFilePath();

	private final String publicNewUserFilePath = Environment.getExternalStorageDirectory() + "/ldsdk/ld_new_user_info.properties";

	private AccountFileSystem() {
	}

	public static AccountFileSystem getInstance() {
		if (instance == null) {
			instance = new AccountFileSystem();
		}
		return instance;
	}

	/**
	 * 初始化用户数据库
	 * @param context
	 */
	public void createBaseDB(Context context) {
		UserDataBase.getInstance(context);
	}

	public Session autoLoadUser(Context context) {
		Session mSession = null;
		// 优先加载内部数据库
		Session[] mSessions = UserDataBase.getInstance(context).getAllSessions();
		if (mSessions != null && mSessions.length > 0) {
			mSession = mSessions[0];
			return mSession;
		}
		// SD卡数据
		PublicUserInfo mPublicUserInfo = getFrontUser(context);
		if (mPublicUserInfo != null) {
			mSession = new Session();
			mSession.userName = mPublicUserInfo.username;
			mSession.password = mPublicUserInfo.password;
			mSession.loginWay = mPublicUserInfo.login_way;
			mSession.loginInfo = mPublicUserInfo.login_info;
			mSession.avatarUrl = mPublicUserInfo.portrait_url;
			mSession.sessionId = mPublicUserInfo.userid;
			mSession.autoLogin = 1;
			mSession.hideBindPhone = 0;
			UserDataBase.getInstance(context).update(mSession);
		}
		return mSession;
	}

	public static Session getSession(Context context, String userName) {
		Session session = UserDataBase.getInstance(context).getSessionByUserName(userName);
		if (session == null) {
			session = new Session();
		}
		return session;
	}

	/**
	 * 同步本地AES文件
	 * @param context
	 * @param mSession
	 */
	public void syncSaveUserData(final Context context, final Session mSession) {
		ThreadManager.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				try {
					UserDataBase.getInstance(context).update(mSession);
					if (mSession.loginWay != 4 && mSession.loginWay != 3 && mSession.loginInfo != null && !mSession.loginInfo.equals("")) {
						PublicUserInfo mPublicUserInfo = new PublicUserInfo();
						mPublicUserInfo.username = mSession.userName;
						mPublicUserInfo.userid = mSession.sessionId;
						mPublicUserInfo.password = mSession.password;
						mPublicUserInfo.login_info = mSession.loginInfo;
						mPublicUserInfo.login_way = mSession.loginWay;
						mPublicUserInfo.portrait_url = mSession.avatarUrl;
						mPublicUserInfo.phoneNumber = mSession.mobile;
						mPublicUserInfo.gameId = AccountMgr.getInstance().getGameId();
						mPublicUserInfo.packageName = context.getPackageName();
						String gameId = mPublicUserInfo.gameId;
						if (!gameId.equals("8888") && !gameId.equals("8787")) {
							// 8888、8787 不写文件
							saveUserDataSdCard(context, mPublicUserInfo);
						}
						invisibleUserInfo(context, mSession.userName, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 保存到SD卡
	 * @param context
	 * @param mPublicUserInfo
	 */
	private void saveUserDataSdCard(Context context, PublicUserInfo mPublicUserInfo) {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// sdcard不可用，直接return
			return;
		}
		if (ProviderUtils.existLdAppStore(context)) {
			ProviderUtils.updateUserInfo(context, mPublicUserInfo);
		} else {
			saveOrUpdateUserData(mPublicUserInfo);
		}
	}

	/**
	 * 存储登录过的账号信息
	 * @param mPublicUserInfo
	 */
	public synchronized void saveOrUpdateUserData(PublicUserInfo mPublicUserInfo) {
		if (mPublicUserInfo == null) {
			return;
		}
		try {
			synchronized (publicNewUserFilePath) {
				List<PublicUserInfo> mUserAccounts = parserJson(read(publicNewUserFilePath));
				List<PublicUserInfo> newUserAccounts = ProviderUtils.getNewAccountList(mUserAccounts, mPublicUserInfo);
				String jsonArray = toJson(newUserAccounts);
				write(jsonArray, publicNewUserFilePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static boolean sdcardAvailable() {
		try {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				return true;
			} else {
				Logger.d(TAG, "SDCard无法正常使用...");
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	public List<PublicUserInfo> getUserAccountList(Context context) {
		return getUserAccountList(context, true);
	}

	/**
	 * 获取可见的用户列表
	 * 
	 * @param context
	 * @return
	 */
	public List<PublicUserInfo> getUserAccountList(Context context, boolean flag) {
		List<PublicUserInfo> userList = getUserList(context);
		List<PublicUserInfo> mUserList = new ArrayList<PublicUserInfo>();
		if (userList == null || userList.isEmpty()) {
			return mUserList;
		}
		String item = UserPreference.getUserPreference().getPrefString(context, "Invisible_UserInfo", "");
		if (item == null) {
			return mUserList;
		}
		boolean contains = false;
		List<String> invisible = new Gson().fromJson(item, new TypeToken<List<String>>() {
		}.getType());
		for (PublicUserInfo publicUserInfo : userList) {
			if (flag) {
				if (publicUserInfo.login_way != 3 &&
						publicUserInfo.login_way != 4) {
					if (publicUserInfo.username != null) {
						contains = invisible != null && invisible.contains(publicUserInfo.username);
						if (!contains) {
							mUserList.add(publicUserInfo);
						}
					} else {
						mUserList.add(publicUserInfo);
					}
				}
			}else{
				if (publicUserInfo.username != null) {
					contains = invisible != null && invisible.contains(publicUserInfo.username);
					if (!contains) {
						mUserList.add(publicUserInfo);
					}
				} else {
					mUserList.add(publicUserInfo);
				}
			}
		}
		return mUserList;
	}

	public Session getUpToDataUserInfo(Context mContext) {
		String gameId = AccountMgr.getInstance().getGameId();
		boolean equals = gameId != null && (gameId.equals("8888") || gameId.equals("8787"));
		// 查询本地数据库，并获取最新登录帐号
		Session[] mSessions = UserDataBase.getInstance(mContext).getAllSessions();
		Session mSession = null;
		if (null != mSessions && mSessions.length >= 1) {
			mSession = mSessions[0];
			if (equals) {
				return mSession;
			} else {
				List<PublicUserInfo> currentInfos = getSDCardSessions(mContext);
				if (currentInfos != null && !currentInfos.isEmpty()) {
					for (PublicUserInfo info : currentInfos) {
						if (info.userid.equals(mSession.sessionId)) {
							mSession.loginInfo = info.login_info;
							break;
						}
					}
				}
				return mSession;
			}
		} else if (!equals) {
			Session session = null;
			try {
				List<PublicUserInfo> currentInfos = getSDCardSessions(mContext);
				if (currentInfos != null && !currentInfos.isEmpty()) {
					PublicUserInfo publicUserInfo = currentInfos.get(0);
					session = new Session();
					session.sessionId = publicUserInfo.userid;
					session.loginInfo = publicUserInfo.login_info;
					session.avatarUrl = publicUserInfo.portrait_url;
					session.loginWay = publicUserInfo.login_way;
					session.mobile = publicUserInfo.phoneNumber;
					session.userName = publicUserInfo.username;
					session.isSharedAccount = true;
					return session;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public List<PublicUserInfo> getUserList(Context mContext) {
		List<PublicUserInfo> userList = new ArrayList<PublicUserInfo>();
		Session[] mSessions = UserDataBase.getInstance(mContext).getAllSessions();
		if (mSessions != null && mSessions.length > 0) {
			for (Session session : mSessions) {
				PublicUserInfo info = new PublicUserInfo();
				info.username = session.userName;
				info.userid = session.sessionId;
				info.password = session.password;
				info.login_way = session.loginWay;
				info.login_info = session.loginInfo;
				info.portrait_url = session.avatarUrl;
				info.phoneNumber = session.mobile;
				userList.add(info);
			}
		}
		List<PublicUserInfo> currentInfos = getSDCardSessions(mContext);
		if (currentInfos != null && !currentInfos.isEmpty()) {
			// 处理密码问题
			for (int j = 0; j < currentInfos.size(); j++) {
				PublicUserInfo currentInfo = currentInfos.get(j);
				boolean setCopy = true;
				for (int i = 0; i < userList.size(); i++) {
					if (userList.get(i).username != null && currentInfo != null && currentInfo.username != null && userList.get(i).username.equals(currentInfo.username)) {
						userList.get(i).password = currentInfo.password;
						setCopy = false;
						break;
					}
				}
				if (setCopy) {
					userList.add(currentInfo);
				}
			}
		}
		return userList;
	}

	/**
	 * 未记录登录状态时，从共享数据中加载账号并保存到本地数据库
	 * @param mContext
	 */
	public void loadAppAccount(Context mContext) {
		try {
			boolean isLoginRecord = UserPreference.getUserPreference().getPrefBoolean(mContext, "user_is_login_record", false);
			if (!isLoginRecord) {
				String sXML = "content://com.ld.phonestore.app.shared";
				Uri CONTENT_URI_CONTACTS = Uri.parse(sXML);
				Cursor cursor = mContext.getContentResolver().query(CONTENT_URI_CONTACTS, null, null, null, null);
				Session[] allSessions = UserDataBase.getInstance(mContext).getSessionByCursor(cursor);
				if (allSessions != null && allSessions.length > 0) {
					Session session = allSessions[0];
					UserDataBase.getInstance(mContext).update(session);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private List<PublicUserInfo> getSDCardSessions(Context context) {
		List<PublicUserInfo> mUserAccounts = null;
		try {
			if (ProviderUtils.existLdAppStore(context)) {
				mUserAccounts = ProviderUtils.getUserInfo(context);
			} else {
				synchronized (publicNewUserFilePath) {
					mUserAccounts = parserJson(read(publicNewUserFilePath));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mUserAccounts;
	}

	private void invisibleUserInfo(Context context, String userName, boolean show) {
		Gson gson = new Gson();
		String item = UserPreference.getUserPreference().getPrefString(context, "Invisible_UserInfo", "");
		if (show && (!item.contains(userName) || item.equals(""))) {
			return;
		}
		List<String> strings = gson.fromJson(item, new TypeToken<List<String>>() {
		}.getType());
		if (!show) {
			if (strings == null) {
				strings = new ArrayList<String>();
			}
			strings.add(userName);
		} else {
			strings.remove(userName);
		}
		String json = gson.toJson(strings);
		UserPreference.getUserPreference().setPrefString(context, "Invisible_UserInfo", json);
	}

	public synchronized void deleteUser(Context context, String userName) {
		if (userName == null) {
			return;
		}
		try {
			invisibleUserInfo(context, userName, false);
			if (ProviderUtils.existLdAppStore(context)) {
				UserDataBase.getInstance(context).deleteByUserName(userName);
				// 其他应用也同步
				ProviderUtils.deleteUserInfo(context, userName);
			} else {
				synchronized (publicNewUserFilePath) {
					List<PublicUserInfo> userList = getUserList(context);
					if (userList != null && !userList.isEmpty()) {
						for (int i = 0; i < userList.size(); i++) {
							if ((userList.get(i).username).equals(userName)) {
								userList.remove(i);
								UserDataBase.getInstance(context).deleteByUserName(userName);
								String jsonArray = toJson(userList);
								write(jsonArray, publicNewUserFilePath);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public PublicUserInfo getFrontUser(Context context) {
		PublicUserInfo fontUser = null;
		List<PublicUserInfo> userList = getSDCardSessions(context);
		if (userList != null && !userList.isEmpty()) {
			fontUser = userList.get(0);
		} else {
			return null;
		}
		return fontUser;
	}

	private String read(String fileName) {
		StringBuilder resBuilder = new StringBuilder();
		try {
			File file = new File(fileName);
			if (!file.exists() || !file.isFile()) {
				return "";
			}
			try (BufferedReader localBufferedReader = new BufferedReader(new FileReader(file))) {
				String nextLine;
				while ((nextLine = localBufferedReader.readLine()) != null) {
					resBuilder.append(nextLine);
				}
			}
			if (!TextUtils.isEmpty(resBuilder.toString())) {
				AesUtil des = new AesUtil();
				resBuilder = new StringBuilder(des.getDesString(resBuilder.toString()));
			}
		} catch (Exception e) {
		}

		return resBuilder.toString();
	}

	private void write(String content, String filePath) {
		try {
			File file = new File(filePath);
			String parentPath = filePath.substring(0, filePath.lastIndexOf(("/")) + 1);
			File parentDir = new File(parentPath);
			if (!parentDir.exists() || !parentDir.isDirectory()) {
				parentDir.mkdirs();
			}
			if (!file.exists() || !file.isFile()) {
				file.createNewFile();
			}
			try (FileWriter fout = new FileWriter(file, false)) {
				AesUtil des = new AesUtil();
				fout.write(des.getEncString(content));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String toJson(List<PublicUserInfo> info) {
		try {
			if (info == null || info.size() <= 0) {
				return null;
			}
			JSONObject json = new JSONObject();
			JSONArray array = new JSONArray();
			for (int i = 0; i < info.size(); i++) {
				PublicUserInfo userInfo = info.get(i);
				JSONObject objs = new JSONObject();
				objs.put("userName", userInfo.username);
				objs.put("password", userInfo.password);
				objs.put("loginInfo", userInfo.login_info);
				objs.put("loginWay", userInfo.login_way);
				objs.put("portrait_url", userInfo.portrait_url);
				objs.put("userid", userInfo.userid);
				objs.put("phoneNumber", userInfo.phoneNumber);
				array.put(objs);
			}
			json.put("list", array);
			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static List<PublicUserInfo> parserJson(String bodyData) {
		List<PublicUserInfo> result = null;
		try {
			if (bodyData == null || bodyData.length() <= 0) {
				return result;
			}
			JSONObject obj = new JSONObject(bodyData);
			JSONArray arr = obj.getJSONArray("list");
			result = new ArrayList<PublicUserInfo>();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject item = arr.getJSONObject(i);
				PublicUserInfo info = new PublicUserInfo();
				info.username = item.optString("userName");
				info.password = item.optString("password");
				info.login_info = item.optString("loginInfo");
				info.login_way = item.optInt("loginWay");
				info.portrait_url = item.optString("portrait_url");
				info.userid = item.optString("userid");
				info.phoneNumber = item.optString("phoneNumber");
				result.add(info);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
