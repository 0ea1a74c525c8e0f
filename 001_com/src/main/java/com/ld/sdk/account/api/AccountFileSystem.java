/*
 * Keeps a list of logged-in accounts in two stores: the internal UserDataBase, and a shared list
 * that goes through ProviderUtils when existLdAppStore reports true, or otherwise into an
 * AES-encrypted JSON file on external storage. Reads merge the two stores, with database sessions
 * first and shared entries filling in passwords and missing users. Writes update the database and
 * then the shared store on a ThreadManager worker. The preference "Invisible_UserInfo" holds a
 * JSON array of user names hidden from the visible list. Every read-modify-write of the shared
 * file in this class locks on the publicNewUserFilePath string.
 */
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

	/**
	 * Path of the encrypted shared account file; the same string object is also the lock for every
	 * access to that file.
	 */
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

	/**
	 * Database order decides the result: the first stored session wins, and the shared store is
	 * consulted only when the database is empty. In that case the first shared entry becomes a
	 * session with autoLogin 1 and hideBindPhone 0, and it is saved so later calls take the
	 * database branch. Returns null when both stores are empty.
	 */
	public Session autoLoadUser(Context context) {
		Session session = null;
		// 优先加载内部数据库
		Session[] sessions = UserDataBase.getInstance(context).getAllSessions();
		if (sessions != null && sessions.length > 0) {
			session = sessions[0];
			return session;
		}
		// SD卡数据
		PublicUserInfo publicUserInfo = getFrontUser(context);
		if (publicUserInfo != null) {
			session = new Session();
			session.userName = publicUserInfo.username;
			session.password = publicUserInfo.password;
			session.loginWay = publicUserInfo.login_way;
			session.loginInfo = publicUserInfo.login_info;
			session.avatarUrl = publicUserInfo.portrait_url;
			session.sessionId = publicUserInfo.userid;
			session.autoLogin = 1;
			session.hideBindPhone = 0;
			UserDataBase.getInstance(context).update(session);
		}
		return session;
	}

	/**
	 * Never returns null: an unknown user name yields a new empty Session.
	 */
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
	 * @param session
	 */
	public void syncSaveUserData(final Context context, final Session session) {
		// Runs on a ThreadManager worker, so the method returns before anything is stored, and
		// failures are only printed.
		ThreadManager.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				try {
					UserDataBase.getInstance(context).update(session);
					// The database update always happens, but the shared copy is made only when
					// loginWay is neither 3 nor 4 and loginInfo is non-empty.
					if (session.loginWay != 4 && session.loginWay != 3 && session.loginInfo != null && !session.loginInfo.equals("")) {
						PublicUserInfo publicUserInfo = new PublicUserInfo();
						publicUserInfo.username = session.userName;
						publicUserInfo.userid = session.sessionId;
						publicUserInfo.password = session.password;
						publicUserInfo.login_info = session.loginInfo;
						publicUserInfo.login_way = session.loginWay;
						publicUserInfo.portrait_url = session.avatarUrl;
						publicUserInfo.phoneNumber = session.mobile;
						publicUserInfo.gameId = AccountMgr.getInstance().getGameId();
						publicUserInfo.packageName = context.getPackageName();
						// For game ids 8888 and 8787 the shared store is skipped, but the user is
						// still taken off the hidden list below.
						String gameId = publicUserInfo.gameId;
						if (!gameId.equals("8888") && !gameId.equals("8787")) {
							// 8888、8787 不写文件
							saveUserDataSdCard(context, publicUserInfo);
						}
						// Removing the name from the hidden list makes an account that was deleted
						// earlier visible again after it is saved.
						invisibleUserInfo(context, session.userName, true);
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
	 * @param publicUserInfo
	 */
	private void saveUserDataSdCard(Context context, PublicUserInfo publicUserInfo) {
		// Mounted external storage is required even when the entry goes to the provider rather
		// than the file.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// sdcard不可用，直接return
			return;
		}
		if (ProviderUtils.existLdAppStore(context)) {
			ProviderUtils.updateUserInfo(context, publicUserInfo);
		} else {
			saveOrUpdateUserData(publicUserInfo);
		}
	}

	/**
	 * 存储登录过的账号信息
	 * @param publicUserInfo
	 */
	public synchronized void saveOrUpdateUserData(PublicUserInfo publicUserInfo) {
		// Reads and decrypts the whole file, lets ProviderUtils.getNewAccountList merge in the
		// entry, and rewrites the file. The path lock keeps this sequence from interleaving with
		// the other file accesses in this class.
		if (publicUserInfo == null) {
			return;
		}
		try {
			synchronized (publicNewUserFilePath) {
				List<PublicUserInfo> userAccounts = parserJson(read(publicNewUserFilePath));
				List<PublicUserInfo> newUserAccounts = ProviderUtils.getNewAccountList(userAccounts, publicUserInfo);
				write(toJson(newUserAccounts), publicNewUserFilePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when the external storage state is MEDIA_MOUNTED; any exception counts as
	 * unavailable.
	 */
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
	public List<PublicUserInfo> getUserAccountList(Context context, boolean excludeQqWx) {
		List<PublicUserInfo> userList = getUserList(context);
		List<PublicUserInfo> visibleList = new ArrayList<PublicUserInfo>();
		if (userList == null || userList.isEmpty()) {
			return visibleList;
		}
		String item = UserPreference.getUserPreference().getPrefString(context, "Invisible_UserInfo", "");
		if (item == null) {
			return visibleList;
		}
		boolean contains = false;
		// An empty preference string parses to null in Gson, and the checks below treat null as
		// nothing hidden.
		List<String> invisible = new Gson().fromJson(item, new TypeToken<List<String>>() {
		}.getType());
		for (PublicUserInfo publicUserInfo : userList) {
			if (excludeQqWx) {
				if (publicUserInfo.login_way != 3 &&
						publicUserInfo.login_way != 4) {
					if (publicUserInfo.username != null) {
						contains = invisible != null && invisible.contains(publicUserInfo.username);
						if (!contains) {
							visibleList.add(publicUserInfo);
						}
					} else {
						visibleList.add(publicUserInfo);
					}
				}
			}else{
				if (publicUserInfo.username != null) {
					contains = invisible != null && invisible.contains(publicUserInfo.username);
					if (!contains) {
						visibleList.add(publicUserInfo);
					}
				} else {
					visibleList.add(publicUserInfo);
				}
			}
		}
		return visibleList;
	}

	/**
	 * When database sessions exist, returns the first one and, unless the game id is 8888 or 8787,
	 * copies loginInfo from the shared entry whose userid equals its sessionId. When there are
	 * none, builds a session from the first shared entry and flags it isSharedAccount. Returns
	 * null if neither case yields a session.
	 */
	public Session getUpToDateUserInfo(Context context) {
		String gameId = AccountMgr.getInstance().getGameId();
		boolean skipSdCard = gameId != null && (gameId.equals("8888") || gameId.equals("8787"));
		// 查询本地数据库，并获取最新登录帐号
		Session[] sessions = UserDataBase.getInstance(context).getAllSessions();
		Session latest = null;
		if (null != sessions && sessions.length >= 1) {
			latest = sessions[0];
			if (skipSdCard) {
				return latest;
			} else {
				List<PublicUserInfo> currentInfos = getSDCardSessions(context);
				if (currentInfos != null && !currentInfos.isEmpty()) {
					for (PublicUserInfo info : currentInfos) {
						if (info.userid.equals(latest.sessionId)) {
							latest.loginInfo = info.login_info;
							break;
						}
					}
				}
				return latest;
			}
		} else if (!skipSdCard) {
			Session session = null;
			try {
				List<PublicUserInfo> currentInfos = getSDCardSessions(context);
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

	/**
	 * Database sessions come first, in stored order. Each shared entry then either overwrites the
	 * password of the database entry with the same user name or is appended. Example: database [a,
	 * b] and shared [b, c] give [a, b with the shared password, c].
	 */
	public List<PublicUserInfo> getUserList(Context context) {
		List<PublicUserInfo> userList = new ArrayList<PublicUserInfo>();
		Session[] sessions = UserDataBase.getInstance(context).getAllSessions();
		if (sessions != null && sessions.length > 0) {
			for (Session session : sessions) {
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
		List<PublicUserInfo> currentInfos = getSDCardSessions(context);
		if (currentInfos != null && !currentInfos.isEmpty()) {
			// 处理密码问题
			for (int j = 0; j < currentInfos.size(); j++) {
				PublicUserInfo currentInfo = currentInfos.get(j);
				boolean isNewUser = true;
				for (int i = 0; i < userList.size(); i++) {
					if (userList.get(i).username != null && currentInfo != null && currentInfo.username != null && userList.get(i).username.equals(currentInfo.username)) {
						userList.get(i).password = currentInfo.password;
						isNewUser = false;
						break;
					}
				}
				if (isNewUser) {
					userList.add(currentInfo);
				}
			}
		}
		return userList;
	}

	/**
	 * 未记录登录状态时，从共享数据中加载账号并保存到本地数据库
	 * @param context
	 */
	public void loadAppAccount(Context context) {
		try {
			boolean isLoginRecord = UserPreference.getUserPreference().getPrefBoolean(context, "user_is_login_record", false);
			if (!isLoginRecord) {
				Uri sharedAccountsUri = Uri.parse("content://com.ld.phonestore.app.shared");
				Cursor cursor = context.getContentResolver().query(sharedAccountsUri, null, null, null, null);
				Session[] allSessions = UserDataBase.getInstance(context).getSessionByCursor(cursor);
				if (allSessions != null && allSessions.length > 0) {
					Session session = allSessions[0];
					UserDataBase.getInstance(context).update(session);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the shared list from the provider when existLdAppStore is true, and otherwise decrypts
	 * the local file under the path lock. Returns null on failure or when the file is missing or
	 * empty.
	 */
	private List<PublicUserInfo> getSDCardSessions(Context context) {
		List<PublicUserInfo> userAccounts = null;
		try {
			if (ProviderUtils.existLdAppStore(context)) {
				userAccounts = ProviderUtils.getUserInfo(context);
			} else {
				synchronized (publicNewUserFilePath) {
					userAccounts = parserJson(read(publicNewUserFilePath));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userAccounts;
	}

	/**
	 * With show false, appends userName to the hidden JSON array, creating the array if absent.
	 * With show true, removes the name, but returns early when the stored string does not contain
	 * it, which also avoids parsing an empty preference.
	 */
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

	/**
	 * Hides the name first, so it stays out of getUserAccountList even if the later steps fail.
	 * With the provider, the user is removed from both the database and the provider. Otherwise
	 * the merged list minus that user, database entries included, is written back as the file's
	 * new contents.
	 */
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
								write(toJson(userList), publicNewUserFilePath);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The front user is the first entry of the shared store, or null when that store is empty or
	 * unreadable.
	 */
	public PublicUserInfo getFrontUser(Context context) {
		PublicUserInfo frontUser = null;
		List<PublicUserInfo> userList = getSDCardSessions(context);
		if (userList != null && !userList.isEmpty()) {
			frontUser = userList.get(0);
		} else {
			return null;
		}
		return frontUser;
	}

	/**
	 * Joins all lines without separators and then decrypts the result with AesUtil.getDesString.
	 * Returns an empty string for a missing file, and exceptions are swallowed.
	 */
	private String read(String fileName) {
		StringBuilder resBuilder = new StringBuilder();
		try {
			File file = new File(fileName);
			if (!file.exists() || !file.isFile()) {
				return "";
			}
			try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
				String nextLine;
				while ((nextLine = reader.readLine()) != null) {
					resBuilder.append(nextLine);
				}
			}
			if (!TextUtils.isEmpty(resBuilder.toString())) {
				AesUtil aes = new AesUtil();
				resBuilder = new StringBuilder(aes.getDesString(resBuilder.toString()));
			}
		} catch (Exception e) {
		}

		return resBuilder.toString();
	}

	private void write(String content, String filePath) {
		try {
			File file = new File(filePath);
			// The trailing slash is kept, so "/a/b/c.txt" gives "/a/b/".
			String parentPath = filePath.substring(0, filePath.lastIndexOf(("/")) + 1);
			File parentDir = new File(parentPath);
			if (!parentDir.exists() || !parentDir.isDirectory()) {
				parentDir.mkdirs();
			}
			if (!file.exists() || !file.isFile()) {
				file.createNewFile();
			}
			// The writer is opened with append false, so each call replaces the whole file with
			// the newly encrypted content.
			try (FileWriter fout = new FileWriter(file, false)) {
				AesUtil aes = new AesUtil();
				fout.write(aes.getEncString(content));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps entries as {"list":[...]} using the same keys parserJson reads back; returns null for
	 * a null or empty list.
	 */
	public String toJson(List<PublicUserInfo> info) {
		try {
			if (info == null || info.size() <= 0) {
				return null;
			}
			JSONObject json = new JSONObject();
			JSONArray array = new JSONArray();
			for (int i = 0; i < info.size(); i++) {
				PublicUserInfo userInfo = info.get(i);
				JSONObject item = new JSONObject();
				item.put("userName", userInfo.username);
				item.put("password", userInfo.password);
				item.put("loginInfo", userInfo.login_info);
				item.put("loginWay", userInfo.login_way);
				item.put("portrait_url", userInfo.portrait_url);
				item.put("userid", userInfo.userid);
				item.put("phoneNumber", userInfo.phoneNumber);
				array.put(item);
			}
			json.put("list", array);
			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null for null or empty input, or when the top-level "list" key is absent. Missing
	 * fields become empty strings or 0 through optString and optInt.
	 */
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
