/*
 * Stores an account profile and offers static checks against the current account held by
 * AccountDao. Each static helper fetches the current account again, so results follow whatever
 * AccountDao holds at call time. Labels can be kept as a list or passed to and from a Gson JSON
 * string. The class implements UserInfo, so an account can be read the same way as a User.
 */
package cn.j.hers.business.model.user;

import android.text.TextUtils;

import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.j.hers.business.database.SendTimesTable;
import cn.talrolor.hers.business.login.AccountDao;
import cn.talrolor.hers.business.login.RecordTimesDao;
import cn.j.hers.business.util.LocalCacheCleaner;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class Account implements UserInfo, Serializable {
	private static final long serialVersionUID = 8795976458097203645L;
	private long uid;
	private String origin;
	private String name;
	private String portrait;
	private int level;
	private int state;
	private List<User.UserLabel> labels;

	/** 微信 */
	public final static String ORIGIN_WX = "WEIXIN";
	/** 微博 */
	public final static String ORIGIN_WEIBO = "WEIBO";
	/** qq */
	public final static String ORIGIN_QQ = "QQ";
	/** 论坛账号 */
	public final static String ORIGIN_FORUM = "BBS";

	/**
	 * 是否登录
	 * 
	 * @return
	 */
	public static boolean isLoggedIn() {
		Account currentAccount = AccountDao.getInstance().getCurrentAccount();
		// Logged in means a stored account exists and its uid is nonzero; a stored account with
		// uid 0 counts as logged out.
		return !(null == currentAccount || 0 == currentAccount.getUId());
	}

	/**
	 * 是否当前用户
	 * 
	 * @param userId
	 * @return
	 */
	public static boolean isCurrentUser(long userId) {
		Account account = AccountDao.getInstance().getCurrentAccount();
		return account != null && account.getUId() == userId;
	}

	public static void logout() {
		// Logout clears the stored account, then the local cache with a null pattern, then resets
		// the "pull_service_local_history_2" preference to -1.
		AccountDao.getInstance().clearAccount();
		LocalCacheCleaner.clearPattern(null);
		PrefUtils.put("pull_service_local_history_2", Long.valueOf(-1L));
	}

	/**
	 * 是否能够创建小组
	 * 
	 * @return
	 */
	public static boolean canCreatGroup() {
		Account account = AccountDao.getInstance().getCurrentAccount();
		// Needs level 4 or above, so level 3 gives false; with no current account the result is
		// false.
		return account != null && account.getLevel() >= 4;
	}

	/**
	 * 是否能录音
	 * 
	 * @return
	 */
	public static boolean canDoRecording() {
		Account account = AccountDao.getInstance().getCurrentAccount();
		if (account == null) {
			return false;
		}
		int level = account.getLevel();
		String userId = String.valueOf(account.getUId());
		// Today's record count is looked up by the uid as text; with no record the count is 0.
		SendTimesTable recordInfo = RecordTimesDao.getInstance().findToday(userId);
		int times = recordInfo == null ? 0 : recordInfo.sendTimes;
		Logger.log("record check", level + " " + times);
		// The daily limit is three recordings per level. At level 2 the limit is 6, so 5
		// recordings done gives true and 6 gives false; at level 0 the result is always false.
		return times < (3 * level);
	}

	public static class UserLocalInfo implements Serializable {
		private static final long serialVersionUID = -2559908011155224893L;
		public String id;
		public String nickName;
		public String headerUrl;
		public String platforStr;
		public String userLevel;
		public int status;

		/**
		 * With no current account the fields keep their defaults and are still serialized; Gson
		 * leaves out null fields by default, so such JSON holds only status 0.
		 */
		public static String getUserAll() {
			UserLocalInfo info = new UserLocalInfo();
			Account account = AccountDao.getInstance().getCurrentAccount();
			if (account != null) {
				info.id = String.valueOf(account.getUId());
				info.nickName = account.getName();
				info.headerUrl = account.getPortrait();
				info.platforStr = account.getOrigin();
				info.userLevel = String.valueOf(account.getLevel());
				info.status = account.getState();
			}
			return new Gson().toJson(info);
		}
	}

	@Override
	public long getUId() {
		return uid;
	}

	public void setUId(long uid) {
		this.uid = uid;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	@Override
	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	@Override
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	@Override
	public List<User.UserLabel> getLables() {
		return labels;
	}

	public String getLabelsStr() {
		// Returns "" when labels is null or empty, otherwise the JSON array; the catch covers only
		// JsonSyntaxException.
		String strLabel = "";
		if (!ListUtils.isEmpty(labels)) {
			try {
				strLabel = new Gson().toJson(labels);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		return strLabel;
	}

	public void setLabels(List<User.UserLabel> labels) {
		this.labels = labels;
	}

	public void setLabels(String strLabel) {
		// Null or empty input leaves the current labels unchanged rather than clearing them.
		if (TextUtils.isEmpty(strLabel)) {
			return;
		}
		// The anonymous TypeToken subclass captures List<User.UserLabel>, so Gson builds UserLabel
		// elements rather than generic maps.
		Type type = new TypeToken<List<User.UserLabel>>() {
		}.getType();
		try {
			// On malformed JSON the exception is caught and labels keeps its previous value.
			labels = new Gson().fromJson(strLabel, type);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}
}
