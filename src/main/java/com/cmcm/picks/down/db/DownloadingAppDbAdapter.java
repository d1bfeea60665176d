/*
 * Maps integer action codes onto SQLite reads and writes of the marketdownloadingapplist table,
 * which tracks app downloads and their state. The inherited getAction picks the operation, and
 * getNeedHandleData supplies its argument: an Integer app id, a String package name, a
 * DownloadInfo, or an ArrayList of DownloadInfo or DownloadAppBean. Queries are split across two
 * methods that switch on the same action. getCursor builds the cursor, then executeQuery turns it
 * into one DownloadInfo or a list through getDownloadingAppByCursor. Inserts and updates turn a
 * DownloadInfo into ContentValues, using changeContentValueByBean for whole rows or
 * changeUpdateContentValueByBean for progress fields. Operations on lists run inside one
 * transaction.
 */
package com.cmcm.picks.down.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cmcm.picks.down.logic.bean.DownloadAppBean;
import com.cmcm.picks.down.logic.bean.DownloadInfo;

import java.util.ArrayList;

/**
 * The execute methods read getAction once, ignore action codes they do not handle and return null
 * for them.
 */
public class DownloadingAppDbAdapter extends DbAdapter{

    private static final String TAG = "DownloadingAppDbAdapter";
    
    
    /**
     * Table that every query, update, insert and delete in this adapter works on; the id-based
     * actions match rows by the appid column.
     */
    public static final String TABLENAME = "marketdownloadingapplist";
    /**
     * 查询所有正在下载的应用信息
     */
    public static final int QUERY_ALL_DOWNLOADING_APP = 0;
    
    /**
     * 初始化完整的下载应用
     */
    public static final int INIT_DOWNLOAD_APP = 1;
    /**
     * 更新以后的完整的下载应用信息
     */
    public static final int UPDATE_DOWNLOAD_APP = 2;
    
    /**
     * 根据下载列表中应用的编号删除指定应用
     */
    public static final int DEL_DOWNLOAD_APP_BY_APPID = 3;
    /**
     * 根据下载列表中应用的编号查询指定应用
     */
    public static final int QUERY_DOWNLOADING_APP_BY_APPID = 4;
    
    /**
     * 根据下载列表中应用的编号设置指定应用为暂停状态
     */
    public static final int UPDATE_DOWNLOAD_STATUS_TO_STOP_BY_APPID = 6;
    /**
     * 根据点击全部暂停时暂停所有下载列表中的应用
     */
    public static final int UPDATE_ALL_DOWNLOAD_STATUS_TO_STOP = 7;
    /**
     * 根据列表中id把需要下载的应用恢复成可以继续下载的状态
     */
    public static final int UPDATE_DOWNLOAD_STATUS_TO_START_BY_APPIDS = 8;
    
    /**
     * 根据包名查询
     */
    public static final int QUERY_INSTALLLED_APP_BY_PACKAGENAME = 10;
    
    /**
     * 更新下载完毕的应用为已安装状态
     */
    public static final int UPDATE_DOWNLOAD_STATUS_TO_INSTALL_BY_PACKAGENAME = 11;
    
    /**
     * Inserts a whole ArrayList of DownloadInfo rows inside one transaction, so either all rows
     * are stored or none are.
     */
    public static final int INSERT_ALL_BY_ONETIME = 12;
    
    /**
     * 用于卸载的时候删除已经安装的应用
     */
    public static final int DEL_INSTALLED_APP_WHEN_UNINSTALL_BY_PACKAGENAME = 13;
    /**
     * 用于取消多个下载数据的时候需要把数据全部删除掉
     */
    public static final int DEL_DOWNLOAD_APP_BY_APPIDS = 14;
    
    /**
     * 暂停并修改数据库数据
     */
    public static final int UPDATE_DOWNLOAD_STATUS_TO_STOP_BY_APPIDS = 15;
    /**
     * 根据状态查找暂停的应用
     */
    public static final int QUERY_DOWNLOAD_STOP_APP = 16;
    
    /**
     * 更新下载应用完整数据
     */
    public static final int UPDATE_DOWNLOAD_APP_ALL_COLUMNS = 17;
    
    /**
     * 批量更新下载应用完整数据
     */
    public static final int UPDATE_DOWNLOAD_APP_LIST_ALL_COLUMNS = 18;
    
    /**
     * 根据包名把升级应用的签名类型和升级标记重置为0
     */
    public static final int UPDATE_DOWNLOAD_SIG_TO_0_BY_PACKAGENAME = 19;
    
    /**
     * 根据下载完成的状态查询下载列表
     */
    public static final int QUERY_DOWNLOAD_SUCCESS_APP = 20;
    /**
     * 根据下载列表中应用的包名查询指定应用
     */
    public static final int QUERY_DOWNLOAD_BY_PACKAGENAME = 21;
    
    /**
     * getCursor assigns this field for each query action it recognizes, and it returns the field's
     * current value.
     */
    private Cursor cursor;
    
    @Override
    public Cursor getCursor(SQLiteDatabase db) {
        switch (getAction()) {
        case QUERY_ALL_DOWNLOADING_APP:
            cursor = db.query(TABLENAME, AppCostants.AllDownloadingAppColumns_array, null, null, null, null, "download_success_time desc");
            break;
        case QUERY_DOWNLOADING_APP_BY_APPID:
            Object obj = getNeedHandleData();
            // A query is built only for a positive Integer id, which is bound as a string
            // argument; for example, 42 becomes "42".
            if(obj instanceof Integer) {
                Integer id = (Integer)obj;
                if(id != null && id >0) {
                    cursor = db.query(TABLENAME, AppCostants.AllDownloadingAppColumns_array, "appid=?", new String[] {id+""}, null, null, null);
                }
            }
            break;
        case QUERY_INSTALLLED_APP_BY_PACKAGENAME:
            obj = getNeedHandleData();
            if(obj instanceof String) {
                String pkgname =(String)obj;
                // State 3 marks installed rows, the value that
                // UPDATE_DOWNLOAD_STATUS_TO_INSTALL_BY_PACKAGENAME writes; with the descending
                // order, the single-row read in executeQuery picks the most recently stamped row.
                cursor = db.query(TABLENAME, AppCostants.AllDownloadingAppColumns_array,
                        "apppackage_name=? and appstate=3", new String[] {pkgname}, null, null, "download_success_time desc");
                
            }
            break;
        case QUERY_DOWNLOAD_STOP_APP:
            // Stopped rows are those in state 1, which every pause action writes, or in state -3.
            cursor = db.query(TABLENAME, AppCostants.AllDownloadingAppColumns_array,
                    "appstate=? or appstate = ?", new String[] {"1", "-3"}, null, null, "download_success_time desc");
            
            break;
        case QUERY_DOWNLOAD_SUCCESS_APP:
            // State 2 is the downloaded but not yet installed state, which the install update
            // later moves to 3.
            cursor = db.query(TABLENAME, AppCostants.AllDownloadingAppColumns_array,
                    "appstate=?", new String[] {"2"}, null, null, "download_success_time desc");
            break;
        case QUERY_DOWNLOAD_BY_PACKAGENAME:
            obj = getNeedHandleData();
            if(obj instanceof String) {
                String pkgname =(String)obj;
                // There is no state filter here, so any row for the package matches; executeQuery
                // still reads only the first, newest one.
                cursor = db.query(TABLENAME, AppCostants.AllDownloadingAppColumns_array,
                        "apppackage_name=?", new String[] {pkgname}, null, null, "download_success_time desc");
                
            }
            break;
        default:
        }
        return cursor;
    }

    @Override
    public Object executeQuery(Cursor cursor) {
        switch (getAction()) {
        case QUERY_ALL_DOWNLOADING_APP:
            return getDownloadingAppByCursor(cursor, true);
        case QUERY_DOWNLOADING_APP_BY_APPID:
            return getDownloadingAppByCursor(cursor, false);
        case QUERY_INSTALLLED_APP_BY_PACKAGENAME:
            return getDownloadingAppByCursor(cursor, false);
        case QUERY_DOWNLOAD_STOP_APP:
            return getDownloadingAppByCursor(cursor, true);
        case QUERY_DOWNLOAD_SUCCESS_APP:
            return getDownloadingAppByCursor(cursor, true);
        case QUERY_DOWNLOAD_BY_PACKAGENAME:
            return getDownloadingAppByCursor(cursor, false);
        default:
        }
        return null;
    }

    @Override
    public Object executeDelete(SQLiteDatabase db) {
        switch (getAction()) {
        case DEL_DOWNLOAD_APP_BY_APPID:
            Object obj = getNeedHandleData();
            if(obj instanceof Integer) {
                Integer id = (Integer)obj;
                // Returns the deleted row count from SQLiteDatabase.delete; ids of zero or below,
                // or data that is not an Integer, fall through to null.
                if(id != null && id >0) {
                    return db.delete(TABLENAME, "appid=?", new String[] {id+""});
                }
            }
            break;
        case DEL_DOWNLOAD_APP_BY_APPIDS:
            obj = getNeedHandleData();
            // Deletes several rows with one IN clause built from the id of each non-null bean;
            // this branch returns null even on success, unlike the single-id delete.
            if(obj instanceof ArrayList<?>) {
                ArrayList<DownloadAppBean> list = (ArrayList<DownloadAppBean>)obj;
                if(list != null && list.size() >=1) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("(");
                    for(DownloadAppBean bean : list) {
                        if(bean == null) {
                            continue;
                        }
                        sb.append(bean.getId());
                        sb.append(",");
                    }
                    // Drops the trailing comma before closing the list; for example, ids 5 and 7
                    // give "(5,7," and then "(5,7)".
                    sb.deleteCharAt(sb.length() -1).append(")");
                    db.execSQL("delete from "+ TABLENAME + " where appid in "+sb );
                }else {
                    return null;
                }
            }
            break;
        case DEL_INSTALLED_APP_WHEN_UNINSTALL_BY_PACKAGENAME:
            obj = getNeedHandleData();
            if(obj instanceof String) {
                String pkgname = (String)obj;
                if(pkgname != null) {
                    // Only installed rows (state 3) for the package are deleted, so a download
                    // still in progress for the same package survives an uninstall.
                    return db.delete(TABLENAME, "apppackage_name=? and appstate=3", new String[]{pkgname});
                }
            }
            break;
        default:
        }
        return null;
    }

    @Override
    public Object executeUpdata(SQLiteDatabase db) {
        switch (getAction()) {
        case UPDATE_DOWNLOAD_APP:
            Object obj = getNeedHandleData();
            if(obj instanceof DownloadInfo) {
                DownloadInfo composite = (DownloadInfo)obj;
                if(composite != null) {
                    // Writes only the columns from changeUpdateContentValueByBean and leaves name,
                    // size, version and signature as stored; the id is concatenated into the where
                    // clause rather than bound.
                    db.update(TABLENAME, changeUpdateContentValueByBean(composite), "appid="+composite.getAppid(), null);
                }
            }
            break;
        case UPDATE_DOWNLOAD_APP_ALL_COLUMNS:
            obj = getNeedHandleData();
            if(obj instanceof DownloadInfo) {
                DownloadInfo composite = (DownloadInfo)obj;
                if(composite != null) {
                    // Rewrites every column that changeContentValueByBean produces, matching the
                    // row by the bound appid.
                    db.update(TABLENAME, changeContentValueByBean(composite), "appid=?", new String[] {composite.getAppid()+""});
                }
            }
            break;
        case UPDATE_DOWNLOAD_APP_LIST_ALL_COLUMNS:
            obj = getNeedHandleData();
            if(obj instanceof ArrayList<?>) {
                ArrayList<DownloadInfo> list = (ArrayList<DownloadInfo>) obj;
                if(list!=null && list.size() > 0) {
                    // All updates share one transaction. If an exception is caught,
                    // setTransactionSuccessful is skipped, so endTransaction rolls back every
                    // update in the batch.
                    try {
                        db.beginTransaction();
                        for(DownloadInfo composite : list) {
                            if(composite == null) {
                                continue;
                            }
                             db.update(TABLENAME, changeContentValueByBean(composite), "appid=?", new String[] {composite.getAppid()+""});
                        }
                        db.setTransactionSuccessful();
                    }catch (Exception e) {
                    }finally {
                        db.endTransaction();
                    }
                }
            }
            break;
        case UPDATE_DOWNLOAD_STATUS_TO_STOP_BY_APPID:
            obj = getNeedHandleData();
            if(obj instanceof Integer) {
                Integer id = (Integer)obj;
                // Builds the where clause by concatenation; for example, id 42 gives appid=42.
                String writeCondition = "appid" + "=" + id;
                ContentValues cv = new ContentValues();
                cv.put("appstate", 1);//暂停下载
                db.update(TABLENAME, cv, writeCondition, null);
            }
            break;
        case UPDATE_ALL_DOWNLOAD_STATUS_TO_STOP:
            ContentValues cv = new ContentValues();
            cv.put("appstate", 1);
            // Pauses every row whose state is strictly between -2 and 2, which for integer states
            // means -1, 0 and 1; rows in state 2, 3 or -3 keep their state.
            db.update(TABLENAME, cv, "appstate < ? and appstate > ?" , new String[] {"2","-2"});
            break;
        case UPDATE_DOWNLOAD_STATUS_TO_START_BY_APPIDS:
            obj = getNeedHandleData();
            if(obj instanceof ArrayList<?>) {
                ArrayList<DownloadInfo> downloadInfoList = (ArrayList<DownloadInfo>) obj;
                if(downloadInfoList != null && downloadInfoList.size() >0) {
                    try {
                        // Same transaction pattern as the list update above: one shared
                        // ContentValues sets state -1 on each listed appid, and a failure rolls
                        // all of them back.
                        db.beginTransaction();
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("appstate", -1);//恢复成可以继续下载的状态
                        for(DownloadInfo downloadInfo: downloadInfoList) {
                            if(downloadInfo == null) {
                                continue;
                            }
                            db.update(TABLENAME, contentValues, "appid=?", new String[]{downloadInfo.getAppid()+""});
                        }
                        db.setTransactionSuccessful();
                    }catch (Exception e) {
                    }finally {
                        db.endTransaction();
                    }
                }
            }
            break;
        case UPDATE_DOWNLOAD_STATUS_TO_STOP_BY_APPIDS:
            obj = getNeedHandleData();
            if(obj instanceof ArrayList<?>) {
                ArrayList<DownloadAppBean> list = (ArrayList<DownloadAppBean>) obj;
                // A null or empty list returns before any SQL runs; otherwise the same IN-list
                // building as the multi-id delete sets state 1 in one statement.
                if(list == null || list.size() < 1) {
                    return null;
                }
                StringBuilder sb = new StringBuilder();
                sb.append("(");
                for(DownloadAppBean bean : list) {
                    if(bean == null) {
                        continue;
                    }
                    sb.append(bean.getId());
                    sb.append(",");
                }
                sb.deleteCharAt(sb.length() -1).append(")");
                db.execSQL("UPDATE " + TABLENAME + " set appstate=1 where appid in " + sb);
            }
            break;
        case UPDATE_DOWNLOAD_STATUS_TO_INSTALL_BY_PACKAGENAME:
            obj = getNeedHandleData();
            if(obj instanceof String) {
                String pkgname = (String)obj;
                if(!TextUtils.isEmpty(pkgname)) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("appstate", 3);//已安装
                    contentValues.put("download_success_time", System.currentTimeMillis());//存储当前时间
                    // Only rows in state 2 move to installed, and download_success_time is
                    // overwritten with the moment of install, which the newest-first queries then
                    // sort by.
                    db.update(TABLENAME, contentValues, "apppackage_name=? and appstate=2", new String[]{pkgname});
                }
            }
            break;
            
        case UPDATE_DOWNLOAD_SIG_TO_0_BY_PACKAGENAME:
            obj = getNeedHandleData();
            if(obj instanceof String) {
                String pkgname = (String)obj;
                if(!TextUtils.isEmpty(pkgname)) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("signature_type", 0);
                    contentValues.put("appisupgrade", 0);
                    // Touches only rows flagged as upgrades (appisupgrade=1); because the same
                    // update clears that flag, calling it again matches nothing.
                    db.update(TABLENAME, contentValues, "apppackage_name=? and appisupgrade=1", new String[]{pkgname});
                }
            }
            break;
        default:
        }
        return null;
    }

    @Override
    public Object executeInsert(SQLiteDatabase db) {
        switch (getAction()) {
        case INIT_DOWNLOAD_APP:
            Object obj = getNeedHandleData();
            if(obj instanceof DownloadInfo) {
                DownloadInfo composite = (DownloadInfo)obj;
                if(composite != null) {
                    // Inserts the full row built by changeContentValueByBean, which leaves out
                    // download_success_time, so the new row gets whatever the table assigns that
                    // column by default.
                    db.insert(TABLENAME, null, changeContentValueByBean(composite));
                }
            }
            break;
        case INSERT_ALL_BY_ONETIME:
            obj = getNeedHandleData();
            if(obj instanceof ArrayList<?>) {
                ArrayList<DownloadInfo> list = (ArrayList<DownloadInfo>) obj;
                // A null or empty list returns null without opening a transaction.
                if(list == null || list.size() < 1 ) {
                    return null;
                }
                try {
                    // Any exception inside the loop is swallowed, and endTransaction then discards
                    // every insert in the batch, because the transaction was never marked
                    // successful.
                    db.beginTransaction();
                    for(DownloadInfo composite : list) {
                        db.insert(TABLENAME, null, changeContentValueByBean(composite));
                    }
                    db.setTransactionSuccessful();
                }catch (Exception e) {
                }finally {
                    db.endTransaction();
                }
            }
            
            break;
        default:
        }
        return null;
    }

    /**
     * Not used by this adapter: returns null without touching the database.
     */
    @Override
    public Object executeDrop(SQLiteDatabase Db) {
        
        return null;
    }

    /**
     * Not used by this adapter: returns null without touching either database handle.
     */
    @Override
    public Object executeOther(SQLiteDatabase readdb, SQLiteDatabase writedb) {
        
        return null;
    }
    
    /**
     * Returns null for a null or empty cursor. With isList it collects every row into an
     * ArrayList; otherwise it stops after the first row and returns that DownloadInfo. It moves
     * the cursor but does not close it.
     */
    private Object getDownloadingAppByCursor(Cursor c, boolean isList) {
        if(null != c && c.getCount() > 0) {
            ArrayList<DownloadInfo> downloadedList = null;
            if(isList) {
                downloadedList = new ArrayList<DownloadInfo>();
            }
            // Column indexes are looked up once, before the loop; every name must be in the
            // projection that getCursor uses, because getColumnIndex gives -1 for a missing
            // column.
            int i_appid = c.getColumnIndex("appid");
            int i_appname = c.getColumnIndex("appname");
            int i_apppackage = c.getColumnIndex("apppackage_name");
            int i_appurl = c.getColumnIndex("appdownloadurl");
            int i_downloadsize = c.getColumnIndex("downloadedsize");
            int i_progress = c.getColumnIndex("progressnum");
            int i_appsize = c.getColumnIndex("appsize");
            int i_appallsize = c.getColumnIndex("patch_size");
            int i_appstate = c.getColumnIndex("appstate");
            int i_appisupgrade = c.getColumnIndex("appisupgrade");
            int i_logourl = c.getColumnIndex("applogourl");
            
            int i_ver_name = c.getColumnIndex("appversionname");
            int i_ver_code = c.getColumnIndex("appvercode");
            
            int i_signature = c.getColumnIndex("appsignature");
            int i_signature_type = c.getColumnIndex("signature_type");
            
            
            int i_marketname= c.getColumnIndex("marketname");
            int i_marketappid = c.getColumnIndex("marketapp_id");
            
            int i_downsuc_time = c.getColumnIndex("download_success_time");
            int i_temppath = c.getColumnIndex("apptempfilelocalpath");
            
            int i_reported = c.getColumnIndex("reported_begin");
            int i_headlength = c.getColumnIndex("head_length");
            
            DownloadInfo downloadInfo = null;
            int downId = -1;
            // Starting from the position before the first row, moveToNext visits rows in the
            // query's order, which for most actions means newest download_success_time first.
            while (c.moveToNext()) {
                downloadInfo = new DownloadInfo();
                downId = c.getInt(i_appid);
                String downName = c.getString(i_appname);
                long downStartPos = c.getLong(i_downloadsize);
                int downProgress = c.getInt(i_progress);
                String downUrl = c.getString(i_appurl);
                long downFileSize = c.getLong(i_appsize);
                long downAllFileSize = c.getLong(i_appallsize);
                int appState = c.getInt(i_appstate);
                String packageName = c.getString(i_apppackage);
                int isUpgrade = 0;
                isUpgrade = c.getInt(i_appisupgrade);
                String logoUrl = c.getString(i_logourl);
                downloadInfo.setAppid(downId);
                downloadInfo.setAppname(downName);
                downloadInfo.setDownlaodurl(downUrl);
                downloadInfo.setDownloadstate(appState);
                downloadInfo.setStartPos(downStartPos);
                downloadInfo.setFileSize(downFileSize);
                downloadInfo.setProgress(downProgress);
                downloadInfo.setPkname(packageName);
                downloadInfo.setIsupgrade(isUpgrade);
                downloadInfo.setLogoUrl(logoUrl);
                downloadInfo.setAllSize(downAllFileSize);
                downloadInfo.setVersionName(c.getString(i_ver_name));
                downloadInfo.setVersionCode(c.getLong(i_ver_code));
                downloadInfo.setSignatureSha1(c.getString(i_signature));
                downloadInfo.setSignatureType(c.getInt(i_signature_type));
                downloadInfo.setMarketName(c.getString(i_marketname));
                downloadInfo.setmMarketAppId(c.getInt(i_marketappid));
                downloadInfo.setDownloadSuccessTime(c.getLong(i_downsuc_time));
                downloadInfo.setReqHeadLen(c.getLong(i_headlength));
                // The apptempfilelocalpath column holds an integer flag that is read into
                // setIsUseBackupApkPath, the same value changeContentValueByBean writes there.
                downloadInfo.setIsUseBackupApkPath(c.getInt(i_temppath));
                downloadInfo.setIsSend(c.getInt(i_reported));
                if(isList) {
                    downloadedList.add(downloadInfo);
                }else {
                    // Single-row mode stops here, so downloadInfo still refers to the first row
                    // when it is returned.
                    break;
                }
            }
            if(isList) {
                return downloadedList;
            }else {
                return downloadInfo;
            }
        }else {
            return null;
        }
    }
    
    /**
     * Builds a full row for an insert or a full update from all mapped fields except
     * download_success_time, which only the install update and changeUpdateContentValueByBean set.
     */
    private ContentValues changeContentValueByBean(DownloadInfo composite) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("appid", composite.getAppid());//应用编号
        initialValues.put("appname", composite.getAppname());//应用的名字
        initialValues.put("appdownloadurl", composite.getDownlaodurl());//下载的路径
        initialValues.put("downloadedsize", composite.getStartPos());  //已经下载的大小
        initialValues.put("progressnum", composite.getProgress());//下载进度
        initialValues.put("appsize", composite.getFileSize());//下载文件的大小
        initialValues.put("patch_size", composite.getAllSize());//增量包下载文件的总大小
        initialValues.put("appisupgrade", composite.getIsupgrade());//是不是升级应用
        initialValues.put("applogourl", composite.getLogoUrl()); //logo下载路径
        initialValues.put("apppackage_name", composite.getPkname());//唯一标识符
        initialValues.put("appstate", composite.getDownloadstate());//应用下载的状态
        initialValues.put("appversionname", composite.getVersionName());//下载应用的版本名字
        initialValues.put("appvercode", composite.getVersionCode());//用户下载应用的版本号
        initialValues.put("appsignature", composite.getSignatureSha1());//应用下载的签名
        initialValues.put("signature_type", composite.getSignatureType());
        initialValues.put("marketname", composite.getMarketName());
        initialValues.put("head_length", composite.getReqHeadLen());
        initialValues.put("apptempfilelocalpath", composite.getIsUseBackupApkPath());
        // marketapp_id is written only when positive, so an id of 0 keeps the stored value on
        // update, or the table default on insert, instead of overwriting it.
        if(composite.getmMarketAppId() > 0) {
            initialValues.put("marketapp_id", composite.getmMarketAppId());
        }
        
        initialValues.put("reported_begin", composite.getIsSend());
        return initialValues;
    }
    
    /**
     * Builds the partial set used by UPDATE_DOWNLOAD_APP. URL, progress, state and the reported
     * flag are always written, while head_length and download_success_time are written only when
     * above zero, so a zero never clears the stored value.
     */
    private ContentValues changeUpdateContentValueByBean(DownloadInfo composite) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("appdownloadurl", composite.getDownlaodurl());//下载的路径
        if(composite.getReqHeadLen() > 0) {
            initialValues.put("head_length", composite.getReqHeadLen());
        }
        initialValues.put("downloadedsize", composite.getStartPos());  //已经下载的大小
        initialValues.put("progressnum", composite.getProgress());//下载进度
        initialValues.put("appstate", composite.getDownloadstate());//应用下载的状态
        
        if(composite.getDownloadSuccessTime() >0) {
            initialValues.put("download_success_time", composite.getDownloadSuccessTime());//下载时间，用于排序
        }
        initialValues.put("reported_begin", composite.getIsSend());
        return initialValues;
    }
}
