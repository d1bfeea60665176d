/*
 * Keeps an in-memory list of download records as the working copy of the marketdownloadingapplist
 * table. It applies insert, update, delete and query requests to that list, then queues each
 * change for the database. The singleton fills the list once from DownloadingAppDbAdapter when
 * first built. After that, handleSQL routes each request by operate_type to an execute method,
 * which edits or filters the list with DbUtils helpers keyed on fields such as appid, pkname and
 * downloadstate. Write paths leave what they changed in copySqlData, and handleSQL passes that
 * with the adapter to DbUtils.requestUpdate. Static onCreate and onUpgrade build the table and add
 * missing columns when the SQLite schema is created or upgraded.
 */
package com.cmcm.picks.down.db;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cmcm.picks.down.logic.bean.DownloadAppBean;
import com.cmcm.picks.down.logic.bean.DownloadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DownloadModel extends IDatabaseModel {
	/**
	 * The cache that every read and write works on. loadDbData always leaves it non-null, so the
	 * execute methods never check it for null.
	 */
	private ArrayList<DownloadInfo> downloadInfos;
	/**
	 * Built lazily by getInstance and guarded by the class lock, since getInstance is static
	 * synchronized.
	 */
	private static DownloadModel downloadModel;
	/**
	 * Payload for the queued database update. handleSQL first sets it to the caller's data, and
	 * write cases then replace it with objects made by clone() or DbUtils.deepCopy. Because it is
	 * a shared field that is written during dispatch and read afterwards, handleSQL must stay
	 * synchronized or two calls would mix their payloads.
	 */
	private Object copySqlData;
	/**
	 * Used both to load the cache at start-up and, passed into each AsynUpdate, to carry out the
	 * queued write.
	 */
	private DbAdapter dbAdapter;
	private static final String TAG = "DownloadModel";

	/**
	 * Private so only getInstance builds it. The whole table is loaded through loadDbData before
	 * the constructor returns, so the first getInstance call runs that query on its own thread.
	 */
	private DownloadModel() {
		mModelType = IDBModel.ModelType.Model_DownloadApk;
		dbAdapter = new DownloadingAppDbAdapter();
		loadDbData();
	}

	/**
	 * Does nothing; the writes shown here reach the database only through the AsynUpdate requests
	 * that handleSQL queues.
	 */
	@Override
	protected void saveDbData() {

	}

	/**
	 * Creates the singleton on the first call. The static synchronized lock stops two threads from
	 * each building and loading a model.
	 */
	public synchronized static DownloadModel getInstance() {
		if (downloadModel == null) {
			downloadModel = new DownloadModel();
		}
		return downloadModel;
	}

	/**
	 * Reads every stored record through the adapter (QUERY_ALL_DOWNLOADING_APP with operate type
	 * 5) and takes the adapter's handled data as the cache. It always returns true.
	 */
	@Override
	protected synchronized boolean loadDbData() {
		dbAdapter.handleSQL(DownloadingAppDbAdapter.QUERY_ALL_DOWNLOADING_APP, null, (short) 5);
		downloadInfos = (ArrayList<DownloadInfo>) dbAdapter.getHandledData();
		// Falls back to an empty list so later add, update and query calls on downloadInfos have a
		// list to work on.
		if (downloadInfos == null) {
			downloadInfos = new ArrayList<DownloadInfo>();
		}
		return true;
	}

	/**
	 * Only queries (operate type 5) can return a value; the insert, update and delete helpers
	 * always return null. For any other operate_type value no execute method runs, but an update
	 * is still queued with the caller's data.
	 */
	@Override
	public synchronized Object handleSQL(int sql_type, Object data, short operate_type) {
		Object result = null;
		// Set before dispatch so that cases which make no snapshot of their own still queue the
		// caller's original data. Examples are UPDATE_DOWNLOAD_STATUS_TO_STOP_BY_APPID with an
		// Integer, or a list that turns out empty.
		copySqlData = data;
		// 1 插入，3 更新，2 删除，5 查询
		if (operate_type == 1) {
			result = executeInsert(sql_type, data);
		} else if (operate_type == 3) {
			result = executeUpdata(sql_type, data);
		} else if (operate_type == 2) {
			result = executeDelete(sql_type, data);

		} else if (operate_type == 5) {
			result = executeQuery(sql_type, data);

		}
		// copySqlData is read only after the execute method ran, because that method may have
		// swapped in cloned records. Queries change nothing and queue nothing.
		if (operate_type != 5) {
			DbUtils.getInstance().requestUpdate(
					new DbUtils.AsynUpdate(sql_type, copySqlData, operate_type,
							dbAdapter));
		}
		return result;
	}

	public Object executeOther() {
		return null;
	}

	// 更新数据库
	public Object executeUpdata(int sql_type, Object data) {
		// Applies an update to matching cache entries through DbUtils.updateList and returns null
		// in every case. If called directly rather than through handleSQL, it changes only the
		// cache and queues no database write.
		Object result = null;
		switch (sql_type) {
		// 更新
		case DownloadingAppDbAdapter.UPDATE_DOWNLOAD_APP:
			if (data != null) {
				// data must be a DownloadInfo; any other non-null type throws ClassCastException
				// here. Only the fields from getUpdateFieldValues are written, to each entry whose
				// appid equals this one.
				DownloadInfo downloadInfo = (DownloadInfo) data;
				DbUtils.WhereArg whereArg = new DbUtils.WhereArg();
				whereArg.fieldName = "appid";
				whereArg.compareType = DbUtils.WhereArg.COMPARE_TYPE_EQUAL;
				whereArg.value = downloadInfo.getAppid();
				DbUtils.updateList(downloadInfos,
						getUpdateFieldValues(downloadInfo.clone()), whereArg);
				// The queued payload is a second clone, separate from the one the field map was
				// built from.
				copySqlData = downloadInfo.clone();
			}
			break;
		// 批量更新全部字段
		case DownloadingAppDbAdapter.UPDATE_DOWNLOAD_APP_LIST_ALL_COLUMNS:
			// Each non-null item updates all columns of the entries with its appid, and null items
			// are skipped. An empty or non-list argument changes nothing and leaves copySqlData as
			// the original data.
			if (data instanceof ArrayList<?>) {
				ArrayList<DownloadInfo> tmpdownloadInfos = (ArrayList<DownloadInfo>) data;
				if (tmpdownloadInfos != null && tmpdownloadInfos.size() > 0) {
					ArrayList<DownloadInfo> copyList = new ArrayList<DownloadInfo>();
					for (Object downloadAppBeanObj : tmpdownloadInfos) {
						if (downloadAppBeanObj == null) {
							continue;
						}
						DownloadInfo tmpDownLoadInfo = (DownloadInfo) downloadAppBeanObj;
						DbUtils.WhereArg whereArg = new DbUtils.WhereArg();
						whereArg.fieldName = "appid";
						whereArg.compareType = DbUtils.WhereArg.COMPARE_TYPE_EQUAL;
						whereArg.value = tmpDownLoadInfo.getAppid();
						DbUtils.updateList(downloadInfos,
								getAllFieldValues(tmpDownLoadInfo.clone()),
								whereArg);
						copyList.add(tmpDownLoadInfo.clone());
					}
					copySqlData = copyList;
				}
			}
			break;
		// 根据appid将下载状态设为1
		case DownloadingAppDbAdapter.UPDATE_DOWNLOAD_STATUS_TO_STOP_BY_APPID:
			// Marks entries with this appid as state 1. Non-Integer data and ids of zero or below
			// are ignored.
			if (data != null && data instanceof Integer) {
				Integer appid = (Integer) data;
				if (appid != null && appid > 0) {
					DbUtils.WhereArg whereArg = new DbUtils.WhereArg();
					whereArg.fieldName = "appid";
					whereArg.compareType = DbUtils.WhereArg.COMPARE_TYPE_EQUAL;
					whereArg.value = appid;
					DbUtils.updateList(downloadInfos, getDownloadStateFieldValue(1), whereArg);
				}
			}
			break;
		// 更新多个数据
		case DownloadingAppDbAdapter.UPDATE_DOWNLOAD_STATUS_TO_STOP_BY_APPIDS:
			// Items here are DownloadAppBean and are matched on getId() against appid. The
			// DownloadInfo lists in the other batch cases use getAppid() instead.
			if (data instanceof ArrayList<?>) {
				ArrayList<DownloadAppBean> downloadAppBeans = (ArrayList<DownloadAppBean>) data;
				if (downloadAppBeans != null && downloadAppBeans.size() > 0) {
					ArrayList<DownloadAppBean> copyList = new ArrayList<DownloadAppBean>();
					for (Object downloadAppBeanObj : downloadAppBeans) {
						if (downloadAppBeanObj == null) {
							continue;
						}
						DownloadAppBean tmpDownLoadInfo = (DownloadAppBean) downloadAppBeanObj;
						DbUtils.WhereArg whereArg = new DbUtils.WhereArg();
						whereArg.fieldName = "appid";
						whereArg.compareType = DbUtils.WhereArg.COMPARE_TYPE_EQUAL;
						whereArg.value = tmpDownLoadInfo.getId();
						DbUtils.updateList(downloadInfos, getDownloadStateFieldValue(1), whereArg);
						copyList.add(tmpDownLoadInfo.clone());
					}
					copySqlData = copyList;
				}
			}
			break;
		// For example, with pkname "com.example.app" only entries for that package in state 2 move
		// to state 3, and their downloadSuccessTime is set to now. An entry for the same package
		// in state 1 is left as it was.
		case DownloadingAppDbAdapter.UPDATE_DOWNLOAD_STATUS_TO_INSTALL_BY_PACKAGENAME:// 根据包名将状态为2的数据设为3并记录时间
			if (data instanceof String) {
				String packageName = (String) data;
				if (!TextUtils.isEmpty(packageName)) {
					ArrayList<DbUtils.WhereArg> whereArgs = new ArrayList<DbUtils.WhereArg>();
					DbUtils.WhereArg whereArg = new DbUtils.WhereArg();
					whereArg.fieldName = "pkname";
					whereArg.compareType = DbUtils.WhereArg.COMPARE_TYPE_EQUAL;
					whereArg.value = packageName;
					DbUtils.WhereArg whereArg1 = new DbUtils.WhereArg();
					whereArg1.fieldName = "downloadstate";
					whereArg1.compareType = DbUtils.WhereArg.COMPARE_TYPE_EQUAL;
					whereArg1.value = 2;
					whereArgs.add(whereArg);
					whereArgs.add(whereArg1);
					DbUtils.updateList(downloadInfos, getDownloadStateAndTimeFieldValue(3), whereArgs);
				}
			}
			break;
		// Ignores data. The two bounds select states strictly between -2 and 2. An entry at -1 or
		// 0 becomes 1 and an entry at 1 stays 1. Entries at 2, 3, -2 or -3 are not touched.
		case DownloadingAppDbAdapter.UPDATE_ALL_DOWNLOAD_STATUS_TO_STOP: {// 将符合条件的下载状态设为1
			ArrayList<DbUtils.WhereArg> arrayList = new ArrayList<DbUtils.WhereArg>();
			DbUtils.WhereArg whereArg = new DbUtils.WhereArg();
			whereArg.fieldName = "downloadstate";
			whereArg.compareType = DbUtils.WhereArg.COMPARE_TYPE_LT;
			whereArg.value = 2;
			DbUtils.WhereArg whereArg1 = new DbUtils.WhereArg();
			whereArg1.fieldName = "downloadstate";
			whereArg1.compareType = DbUtils.WhereArg.COMPARE_TYPE_GT;
			whereArg1.value = -2;
			arrayList.add(whereArg);
			arrayList.add(whereArg1);
			DbUtils.updateList(downloadInfos, getDownloadStateFieldValue(1),
					arrayList);
			break;
		}
		// Matches by getAppid() of each DownloadInfo and sets only downloadstate, to -1. Null
		// items are skipped.
		case DownloadingAppDbAdapter.UPDATE_DOWNLOAD_STATUS_TO_START_BY_APPIDS:// 批量将下载状态设为-1
			if (data instanceof ArrayList<?>) {
				ArrayList<DownloadInfo> tmpdownloadInfos = (ArrayList<DownloadInfo>) data;
				if (tmpdownloadInfos != null && tmpdownloadInfos.size() > 0) {
					ArrayList<DownloadInfo> copyList = new ArrayList<DownloadInfo>();
					for (Object downloadAppBeanObj : tmpdownloadInfos) {
						if (downloadAppBeanObj == null) {
							continue;
						}
						DownloadInfo tmpDownLoadInfo = (DownloadInfo) downloadAppBeanObj;
						DbUtils.WhereArg whereArg = new DbUtils.WhereArg();
						whereArg.fieldName = "appid";
						whereArg.compareType = DbUtils.WhereArg.COMPARE_TYPE_EQUAL;
						whereArg.value = tmpDownLoadInfo.getAppid();
						DbUtils.updateList(downloadInfos, getDownloadStateFieldValue(-1), whereArg);
						copyList.add(tmpDownLoadInfo.clone());
					}
					copySqlData = copyList;
				}
			}
			break;
		// Unlike UPDATE_DOWNLOAD_APP, this writes every field from getAllFieldValues, including
		// zero values such as a reqHeadLen of 0.
		case DownloadingAppDbAdapter.UPDATE_DOWNLOAD_APP_ALL_COLUMNS:// 更新单条数据的全部字段
			if (data != null) {
				DownloadInfo downloadInfo = (DownloadInfo) data;
				DbUtils.WhereArg whereArg = new DbUtils.WhereArg();
				whereArg.fieldName = "appid";
				whereArg.compareType = DbUtils.WhereArg.COMPARE_TYPE_EQUAL;
				whereArg.value = downloadInfo.getAppid();
				DbUtils.updateList(downloadInfos,
						getAllFieldValues(downloadInfo.clone()), whereArg);
				copySqlData = downloadInfo.clone();
			}
			break;
		// Only entries for the package whose isupgrade is 1 are touched. They get signatureType 0
		// and isupgrade reset to 0, so a second call with the same name matches nothing.
		case DownloadingAppDbAdapter.UPDATE_DOWNLOAD_SIG_TO_0_BY_PACKAGENAME:// 根据包名重置升级项的签名类型
			if (data instanceof String) {
				String packageName = (String) data;
				if (!TextUtils.isEmpty(packageName)) {
					ArrayList<DbUtils.WhereArg> whereArgs = new ArrayList<DbUtils.WhereArg>();
					DbUtils.WhereArg whereArg = new DbUtils.WhereArg();
					whereArg.fieldName = "pkname";
					whereArg.compareType = DbUtils.WhereArg.COMPARE_TYPE_EQUAL;
					whereArg.value = packageName;
					DbUtils.WhereArg whereArg1 = new DbUtils.WhereArg();
					whereArg1.fieldName = "isupgrade";
					whereArg1.compareType = DbUtils.WhereArg.COMPARE_TYPE_EQUAL;
					whereArg1.value = 1;
					whereArgs.add(whereArg);
					whereArgs.add(whereArg1);
					DbUtils.updateList(downloadInfos, getSignatureTypeFieldValue(0), whereArgs);
				}
			}
			break;
		default:
			break;
		}
		return result;
	}

	// 插入插入到数据库
	public Object executeInsert(int sql_type, Object data) {
		// Returns null in every case. Records with an appid of 0 or below are not added to the
		// cache.
		Object result = null;
		switch (sql_type) {
		case DownloadingAppDbAdapter.INIT_DOWNLOAD_APP:
			if (data != null) {
				// The cache stores a clone, not the caller's object.
				DownloadInfo downloadInfo = ((DownloadInfo) data).clone();
				if (downloadInfo != null && downloadInfo.getAppid() > 0) {
					downloadInfos.add(downloadInfo);
				}
				copySqlData = downloadInfo.clone();
			}
			break;
		case DownloadingAppDbAdapter.INSERT_ALL_BY_ONETIME:
			if (data instanceof ArrayList<?>) {
				ArrayList<DownloadInfo> tmpdownloadInfos = (ArrayList<DownloadInfo>) data;
				if (tmpdownloadInfos != null && tmpdownloadInfos.size() > 0) {
					ArrayList<DownloadInfo> copyList = new ArrayList<DownloadInfo>();
					for (Object downloadAppBeanObj : tmpdownloadInfos) {
						if (downloadAppBeanObj == null) {
							continue;
						}
						DownloadInfo downloadInfo = (DownloadInfo) downloadAppBeanObj;
						// Items with an appid above zero are cloned into copyList, while others
						// and nulls are dropped. For example, a list holding appid 5, appid 0 and
						// null adds one record.
						if (downloadInfo.getAppid() > 0) {
							copyList.add(downloadInfo.clone());
						}
					}
					if (copyList.size() > 0) {
						downloadInfos.addAll(copyList);
					}
					// The cache receives copyList itself, while the queued payload is
					// DbUtils.deepCopy of it, a separate list object.
					copySqlData = DbUtils.deepCopy(copyList);
				}
			}
			break;
		default:
			break;
		}
		return result;
	}

	// 根据条件查询
	private Object executeQuery(int sql_type, Object data) {
		// Reads the cache only. Returns null when no case matches or when the argument is
		// rejected.
		Object result = null;
		switch (sql_type) {
		case DownloadingAppDbAdapter.QUERY_ALL_DOWNLOADING_APP:
			// An empty condition list selects every entry. The order string sorts results by
			// downloadSuccessTime, descending.
			ArrayList<DbUtils.WhereArg> whereArgsSuccessList = new ArrayList<DbUtils.WhereArg>();
			result = DbUtils.queryList(downloadInfos, whereArgsSuccessList, "downloadSuccessTime desc");
			break;
		case DownloadingAppDbAdapter.QUERY_DOWNLOADING_APP_BY_APPID:
			if (data instanceof Integer) {
				Integer appid = (Integer) data;
				if (appid != null && appid > 0) {
					DbUtils.WhereArg whereArg = new DbUtils.WhereArg();
					whereArg.fieldName = "appid";
					whereArg.compareType = DbUtils.WhereArg.COMPARE_TYPE_EQUAL;
					whereArg.value = appid;
					ArrayList<DownloadInfo> infos = DbUtils.queryList(downloadInfos, whereArg, "downloadSuccessTime desc");
					// When several entries share the appid, the first one in the sorted result is
					// returned.
					if (infos != null && infos.size() > 0) {
						result = infos.get(0);
					}
				}
			}
			break;
		// Matches the package in any download state.
		case DownloadingAppDbAdapter.QUERY_DOWNLOAD_BY_PACKAGENAME:
			if (data instanceof String) {
				String pkname = (String) data;
				if (!TextUtils.isEmpty(pkname)) {
					ArrayList<DbUtils.WhereArg> downloadingWhereArgs = new ArrayList<DbUtils.WhereArg>();
					DbUtils.WhereArg pkNameWhereArg = new DbUtils.WhereArg();
					pkNameWhereArg.fieldName = "pkname";
					pkNameWhereArg.compareType = DbUtils.WhereArg.COMPARE_TYPE_EQUAL;
					pkNameWhereArg.value = pkname;
					downloadingWhereArgs.add(pkNameWhereArg);
					ArrayList<DownloadInfo> infos = DbUtils
							.queryList(downloadInfos, downloadingWhereArgs, "downloadSuccessTime desc");
					if (infos != null && infos.size() > 0) {
						result = infos.get(0);
					}
				}
			}
			break;
		// Only entries in state 3 count here.
		case DownloadingAppDbAdapter.QUERY_INSTALLLED_APP_BY_PACKAGENAME:
			if (data instanceof String) {
				String pkname = (String) data;
				if (!TextUtils.isEmpty(pkname)) {
					ArrayList<DbUtils.WhereArg> downloadingWhereArgs = new ArrayList<DbUtils.WhereArg>();
					DbUtils.WhereArg downloadStateWhereArg = new DbUtils.WhereArg();
					downloadStateWhereArg.fieldName = "downloadstate";
					downloadStateWhereArg.compareType = DbUtils.WhereArg.COMPARE_TYPE_EQUAL;
					downloadStateWhereArg.value = 3;
					DbUtils.WhereArg pkNameWhereArg = new DbUtils.WhereArg();
					pkNameWhereArg.fieldName = "pkname";
					pkNameWhereArg.compareType = DbUtils.WhereArg.COMPARE_TYPE_EQUAL;
					pkNameWhereArg.value = pkname;
					downloadingWhereArgs.add(downloadStateWhereArg);
					downloadingWhereArgs.add(pkNameWhereArg);
					ArrayList<DownloadInfo> infos = DbUtils.queryList(downloadInfos, downloadingWhereArgs, "downloadSuccessTime desc");
					if (infos != null && infos.size() > 0) {
						result = infos.get(0);
					}
				}
			}
			break;
		case DownloadingAppDbAdapter.QUERY_DOWNLOAD_STOP_APP:
			// Uses queryListOR rather than queryList, so an entry in state 1 or in state -3
			// matches.
			ArrayList<DbUtils.WhereArg> whereArgs = new ArrayList<DbUtils.WhereArg>();
			DbUtils.WhereArg whereArg1 = new DbUtils.WhereArg();
			whereArg1.fieldName = "downloadstate";
			whereArg1.compareType = DbUtils.WhereArg.COMPARE_TYPE_EQUAL;
			whereArg1.value = 1;
			DbUtils.WhereArg whereArg2 = new DbUtils.WhereArg();
			whereArg2.fieldName = "downloadstate";
			whereArg2.compareType = DbUtils.WhereArg.COMPARE_TYPE_EQUAL;
			whereArg2.value = -3;
			whereArgs.add(whereArg1);
			whereArgs.add(whereArg2);
			result = DbUtils.queryListOR(downloadInfos, whereArgs, "downloadSuccessTime desc");
			break;
		case DownloadingAppDbAdapter.QUERY_DOWNLOAD_SUCCESS_APP:
			// Returns the whole sorted list of state-2 entries, not a single record.
			DbUtils.WhereArg whereArg = new DbUtils.WhereArg();
			whereArg.fieldName = "downloadstate";
			whereArg.compareType = DbUtils.WhereArg.COMPARE_TYPE_EQUAL;
			whereArg.value = 2;
			result = DbUtils.queryList(downloadInfos, whereArg, "downloadSuccessTime desc");
			break;
		default:
			break;
		}
		return result;
	}

	// 删除数据库
	public Object executeDelete(int sql_type, Object data) {
		// Removes matching entries through DbUtils.deleteList and returns null in every case.
		Object result = null;
		switch (sql_type) {
		// 根据appid删除数据
		case DownloadingAppDbAdapter.DEL_DOWNLOAD_APP_BY_APPID:
			// Non-Integer data or ids of zero or below delete nothing, and copySqlData stays the
			// original Integer.
			if (data instanceof Integer) {
				Integer appid = (Integer) data;
				if (appid != null && appid > 0) {
					DbUtils.WhereArg whereArg = new DbUtils.WhereArg();
					whereArg.fieldName = "appid";
					whereArg.compareType = DbUtils.WhereArg.COMPARE_TYPE_EQUAL;
					whereArg.value = appid;
					DbUtils.deleteList(downloadInfos, whereArg);

				}
			}
			break;
		case DownloadingAppDbAdapter.DEL_DOWNLOAD_APP_BY_APPIDS:
			if (data instanceof ArrayList<?>) {
				// Items are DownloadAppBean matched by getId() against appid. Each non-null item
				// is cloned into the queued payload.
				ArrayList<DownloadAppBean> downloadAppBeans = (ArrayList<DownloadAppBean>) data;
				if (downloadAppBeans != null && downloadAppBeans.size() > 0) {
					ArrayList<DownloadAppBean> copyList = new ArrayList<DownloadAppBean>();
					for (Object downloadAppBeanObj : downloadAppBeans) {
						if (downloadAppBeanObj == null) {
							continue;
						}
						DownloadAppBean tmpDownLoadInfo = (DownloadAppBean) downloadAppBeanObj;
						DbUtils.WhereArg whereArg = new DbUtils.WhereArg();
						whereArg.fieldName = "appid";
						whereArg.compareType = DbUtils.WhereArg.COMPARE_TYPE_EQUAL;
						whereArg.value = tmpDownLoadInfo.getId();
						DbUtils.deleteList(downloadInfos, whereArg);
						copyList.add(tmpDownLoadInfo.clone());

					}
					copySqlData = copyList;
				}
			}
			break;
		// Requires both state 3 and the package name, so entries for that package in other states
		// remain.
		case DownloadingAppDbAdapter.DEL_INSTALLED_APP_WHEN_UNINSTALL_BY_PACKAGENAME:
			// 根据包名删除下载状态为3的数据
			if (data instanceof String) {
				String packageName = (String) data;
				if (!TextUtils.isEmpty(packageName)) {
					ArrayList<DbUtils.WhereArg> whereArgs = new ArrayList<DbUtils.WhereArg>();
					DbUtils.WhereArg whereArg = new DbUtils.WhereArg();
					whereArg.fieldName = "downloadstate";
					whereArg.compareType = DbUtils.WhereArg.COMPARE_TYPE_EQUAL;
					whereArg.value = 3;
					DbUtils.WhereArg whereArg1 = new DbUtils.WhereArg();
					whereArg1.fieldName = "pkname";
					whereArg1.compareType = DbUtils.WhereArg.COMPARE_TYPE_EQUAL;
					whereArg1.value = packageName;
					whereArgs.add(whereArg);
					whereArgs.add(whereArg1);
					DbUtils.deleteList(downloadInfos, whereArgs);
				}
			}
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Builds the field map for the install transition: the new state, plus the current time in
	 * milliseconds as downloadSuccessTime.
	 */
	private HashMap<String, Object> getDownloadStateAndTimeFieldValue(int downloadState) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		 map.put("downloadstate", downloadState);
		 map.put("downloadSuccessTime", System.currentTimeMillis());
		return map;
	}
	
	/**
	 * Field map that touches only downloadstate.
	 */
	private HashMap<String, Object> getDownloadStateFieldValue(int downloadState) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("downloadstate", downloadState);
		return map;
	}
	
	/**
	 * Sets signatureType and also clears isupgrade, which is why
	 * UPDATE_DOWNLOAD_SIG_TO_0_BY_PACKAGENAME matches an entry only once.
	 */
	private HashMap<String, Object> getSignatureTypeFieldValue(int signatureType) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("signatureType", signatureType);
		map.put("isupgrade", 0);
		return map;
	}

	/**
	 * Partial map for progress updates. reqHeadLen and downloadSuccessTime are put only when above
	 * zero, so a record with reqHeadLen 0 leaves the cached reqHeadLen unchanged. downloadstate,
	 * progress, startPos and downlaodurl are always overwritten. The keys follow DownloadInfo
	 * getter names, not the table's column names.
	 */
	private HashMap<String, Object> getUpdateFieldValues(DownloadInfo info) {
		if (info == null) {
			return null;
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("downlaodurl", info.getDownlaodurl());
		 if (info.getReqHeadLen() > 0) {
		     map.put("reqHeadLen", info.getReqHeadLen());
		 }
		map.put("startPos", info.getStartPos());
		map.put("progress", info.getProgress());
		map.put("downloadstate",info.getDownloadstate());
		if (info.getDownloadSuccessTime() > 0) {
            map.put("downloadSuccessTime", info.getDownloadSuccessTime());
        }
		return map;
	}
	
	/**
	 * Full map for the ALL_COLUMNS cases. mMarketAppId is the one field left out when it is zero
	 * or below, so an existing market id is kept.
	 */
	private HashMap<String, Object> getAllFieldValues(DownloadInfo info) {
		if (info == null) {
			return null;
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("appid", info.getAppid());
		map.put("appname", info.getAppname());
		map.put("downlaodurl", info.getDownlaodurl());
		map.put("startPos", info.getStartPos());
		map.put("progress", info.getProgress());
		map.put("fileSize", info.getFileSize());
		map.put("allSize", info.getAllSize());
		map.put("isupgrade", info.getIsupgrade());
		map.put("logoUrl", info.getLogoUrl());
		map.put("pkname", info.getPkname());
		map.put("downloadstate",info.getDownloadstate());
        map.put("versionName", info.getVersionName());
        map.put("versionCode", info.getVersionCode());
        map.put("signatureSha1", info.getSignatureSha1());
        map.put("signatureType", info.getSignatureType());
        map.put("marketName", info.getMarketName());
        map.put("reqHeadLen", info.getReqHeadLen());
        if (info.getmMarketAppId() >0) {
            map.put("mMarketAppId", info.getmMarketAppId());
        }
        map.put("isUseBackupApkPath", info.getIsUseBackupApkPath());
        map.put("isSend", info.getIsSend());
		return map;
	}

	/**
	 * Creates the table if it is absent. The create statement already lists every column the
	 * upgrade step may add.
	 */
	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(downloadsql);
	}

	/** 市场增加字段的升级代码 */
	static String addLogourlColumnsql = "ALTER TABLE marketdownloadingapplist ADD COLUMN applogourl VARCHAR ;";
	/**
	 * Each ALTER adds one column that the create statement also contains.
	 * addMarketDownloadingAppListColumns runs one only when its column is still marked missing.
	 */
	static String addisupgradeColumnsql = "ALTER TABLE marketdownloadingapplist ADD COLUMN appisupgrade INTEGER ;";
	static String addVersionNameColumnsql = "ALTER TABLE marketdownloadingapplist ADD COLUMN appversionname VARCHAR; ";
	static String addVersionCodeColumnsql = "ALTER TABLE marketdownloadingapplist ADD COLUMN appvercode INTEGER;";
	static String addSignatureColumnsql = "ALTER TABLE marketdownloadingapplist ADD COLUMN appsignature VARCHAR;";
	static String addSignatureTypeDownloadingColumnsql = "ALTER TABLE marketdownloadingapplist ADD COLUMN signature_type INTEGER;";
	static String addRequestHeadLenColumnsql = "ALTER TABLE marketdownloadingapplist ADD COLUMN head_length INTEGER;";
	static String addMarketNameColumnsql = "ALTER TABLE marketdownloadingapplist ADD COLUMN marketname VARCHAR;";
	static String addPatchSizeDownloadColumnsql = "ALTER TABLE marketdownloadingapplist ADD COLUMN patch_size INTEGER;";
	static String addSuccessTimeColumnsql = "ALTER TABLE marketdownloadingapplist ADD COLUMN download_success_time INTEGER;";
	static String addMarketAppIdInDownload = "ALTER TABLE marketdownloadingapplist ADD COLUMN marketapp_id INTEGER;";
	static String addReportedBegin = "ALTER TABLE marketdownloadingapplist ADD COLUMN reported_begin INTEGER;";

	/**
	 * For an old version below 2, the table is created first. The column step then runs on every
	 * upgrade whatever the versions, adding only the columns still marked missing.
	 */
	public static void onUpgrade(SQLiteDatabase db, int fromver, int newver) {
		if (fromver < 2) {
			db.execSQL(downloadsql);
		}
		addMarketDownloadingAppListColumns(db);
	}

	/**
	 * The map is passed to isColumnExist and read afterwards, so each ALTER runs only when its
	 * entry is still false after that call. Every key checked here must be put in
	 * getMarketDownloadingApplistAddColumnMap; otherwise map.get returns null and unboxing to
	 * boolean throws NullPointerException.
	 */
	private static void addMarketDownloadingAppListColumns(SQLiteDatabase db) {
		String table_name = "marketdownloadingapplist";
		Map<String, Boolean> map = getMarketDownloadingApplistAddColumnMap();
		isColumnExist(db, table_name, map);
		if (!map.get("applogourl")) {
			db.execSQL(addLogourlColumnsql);
		}
		if (!map.get("appisupgrade")) {
			db.execSQL(addisupgradeColumnsql);
		}
		if (!map.get("appversionname")) {
			db.execSQL(addVersionNameColumnsql);
		}
		if (!map.get("appvercode")) {
			db.execSQL(addVersionCodeColumnsql);
		}
		if (!map.get("appsignature")) {
			db.execSQL(addSignatureColumnsql);
		}
		if (!map.get("signature_type")) {
			db.execSQL(addSignatureTypeDownloadingColumnsql);
		}
		if (!map.get("marketname")) {
			db.execSQL(addMarketNameColumnsql);
		}
		if (!map.get("patch_size")) {
			db.execSQL(addPatchSizeDownloadColumnsql);
		}
		if (!map.get("download_success_time")) {
			db.execSQL(addSuccessTimeColumnsql);
		}
		if (!map.get("marketapp_id")) {
			db.execSQL(addMarketAppIdInDownload);
		}
		if (!map.get("head_length")) {
			db.execSQL(addRequestHeadLenColumnsql);
		}
		if (!map.get("reported_begin")) {
			db.execSQL(addReportedBegin);
		}
	}

	/** 获取表结构修改中需要增加的字段 */
	private static Map<String, Boolean> getMarketDownloadingApplistAddColumnMap() {
		// Starts each of the twelve added columns as not present. The keys are the column names
		// and must match the checks in addMarketDownloadingAppListColumns.
		Map<String, Boolean> map = new HashMap<String, Boolean>();
		map.put("applogourl", false);
		map.put("appisupgrade", false);
		map.put("appversionname", false);
		map.put("appvercode", false);
		map.put("appsignature", false);
		map.put("signature_type", false);
		map.put("marketname", false);
		map.put("patch_size", false);
		map.put("download_success_time", false);
		map.put("marketapp_id", false);
		map.put("head_length", false);
		map.put("reported_begin", false);
		return map;
	}

	/**
	 * marketdownloadingapplist 建表语句
	 */
	static String downloadsql = "create table if not exists marketdownloadingapplist(id INTEGER primary key AUTOINCREMENT,"
			 + "appid INTEGER,appname VARCHAR,apppackage_name VARCHAR,"
			 + "appdownloadurl VARCHAR,downloadedsize INTEGER,"
			 + "apptempfilelocalpath VARCHAR,progressnum INTEGER,appsize INTEGER,"
			 + "patch_size INTEGER,appstate INTEGER,"
			 + "applogourl VARCHAR,appisupgrade INTEGER,"
			 + "appversionname VARCHAR," + "appvercode INTEGER,"
			 + "appsignature VARCHAR,signature_type INTEGER,marketname VARCHAR,"
			 + "download_success_time INTEGER," 
			 + "marketapp_id INTEGER,"
			 + "head_length INTEGER,"
			 + "reported_begin INTEGER"
			 + ")";
}
