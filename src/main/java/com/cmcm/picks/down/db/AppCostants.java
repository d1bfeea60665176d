/*
 * Names the columns of the download-list table and gathers them in one projection array. The
 * nested interface holds the table name and the column name strings, and
 * AllDownloadingAppColumns_array lists every column constant except the table name, 21 entries, in
 * a fixed order.
 */
package com.cmcm.picks.down.db;

public class AppCostants {
	
	/**
	 * Fields of an interface are implicitly public static final. The string values are the actual
	 * SQL identifiers, so changing a value must be matched by any table already created under the
	 * old name, while renaming the Java constant changes nothing stored.
	 */
	public interface MarketDownloadingAppColumns{
		/**
		 * @category 下载表中的表名
		 * */
		public static final String TABLE_NAME = "marketdownloadingapplist"; 
		
        /**
         * @category 数据表中 1行的 appid
         * */
        public static final String APP_TABLE_APPID = "appid";
        
        /**
         * @category 数据表中 1行的 appname
         * */
        public static final String APP_TABLE_APPNAME = "appname";
        
        /**
         * @category 数据表中 1行的 临时文件路径
         * */
        public static final String APP_TABLE_APP_LOCALPATH = "apptempfilelocalpath";
        
        /**
         * @category 数据表中 1行的 app logo 路径
         * */
        public static final String APP_TABLE_APP_LOGOURL = "applogourl";
        
        /**
         * @category 数据表中 1行的 app 下载路径
         * */
        public static final String APP_TABLE_APP_DOWNLOADURL = "appdownloadurl";
        
        
        /**
         * @category 数据表中 1行的 app 的 packageName
         * */
        public static final String APP_TABLE_PACKAGENAME = "apppackage_name";
        
        /**
         * @category 数据表中 1行的 app 的 size
         * */
        public static final String APP_TABLE_APP_SIZE = "appsize";
        
        /**
         * @category 数据表中 1行的 app 的 patch size
         * */
        public static final String APP_TABLE_APP_ALL_SIZE = "patch_size";
        
        /**
         * @category 数据表中 1行的 app 的 状态
         * */
        public static final String APP_TABLE_APP_STATE = "appstate";
        
        
        
        /**
         * @category 数据表中 1行的 app 是否是升级应用
         * */
        public static final String APP_TABLE_APP_ISUPGRADEAPP = "appisupgrade";
        
        /**
         * @category 数据表中 1行的 app 已经下载的大小
         * */
        public static final String APP_TABLE_APP_HAVEDOWNLOADSIZE = "downloadedsize";
        
        /**
         * @category 数据表中 1行的 app 下载进度
         * */
        public static final String APP_TABLE_APP_PROGRESS_NUM = "progressnum";
        
        
        /**
         * Version and signature columns have no Javadoc; as with every constant here, only the
         * string value reaches the database.
         */
        public static final String APP_TABLE_VERSIONNAME = "appversionname";
        public static final String APP_TABLE_VERCODE = "appvercode";
        public static final String APP_TABLE_SIGNATURE = "appsignature";
        public static final String APP_SIGNATURE_TYPE = "signature_type";
        /**
         * 包来源
         * */
        public static final String APP_MARKETNAME = "marketname";
        
        /**
         * These last columns are still listed in AllDownloadingAppColumns_array, so a query using
         * that array fetches them too.
         */
        public static final String MARKETAPP_ID = "marketapp_id";
        
        public static final String APP_DOWNLOAD_SUCCESS_TIME = "download_success_time";
        
        public static final String REQUEST_HEAD_LENGTH = "head_length";
        
        public static final String REPORTED_BEGIN = "reported_begin";
  }
 
  
  /**
   * Projection covering every column constant except TABLE_NAME, in declaration order; code that
   * reads cursor columns by position depends on this order, so new columns belong at the end.
   */
  public static final String[] AllDownloadingAppColumns_array = {
        MarketDownloadingAppColumns.APP_TABLE_APPID,
        MarketDownloadingAppColumns.APP_TABLE_APPNAME,
        MarketDownloadingAppColumns.APP_TABLE_APP_LOCALPATH,
        MarketDownloadingAppColumns.APP_TABLE_APP_LOGOURL,
        MarketDownloadingAppColumns.APP_TABLE_APP_DOWNLOADURL,
        MarketDownloadingAppColumns.APP_TABLE_PACKAGENAME,
        MarketDownloadingAppColumns.APP_TABLE_APP_SIZE,
        MarketDownloadingAppColumns.APP_TABLE_APP_ALL_SIZE,
        MarketDownloadingAppColumns.APP_TABLE_APP_STATE,
        MarketDownloadingAppColumns.APP_TABLE_APP_ISUPGRADEAPP,
        MarketDownloadingAppColumns.APP_TABLE_APP_HAVEDOWNLOADSIZE,
        MarketDownloadingAppColumns.APP_TABLE_APP_PROGRESS_NUM,
        MarketDownloadingAppColumns.APP_TABLE_VERSIONNAME,
        MarketDownloadingAppColumns.APP_TABLE_VERCODE,
        MarketDownloadingAppColumns.APP_TABLE_SIGNATURE,
        
        MarketDownloadingAppColumns.APP_SIGNATURE_TYPE,
        MarketDownloadingAppColumns.APP_MARKETNAME,
        MarketDownloadingAppColumns.MARKETAPP_ID,
        MarketDownloadingAppColumns.APP_DOWNLOAD_SUCCESS_TIME,
        MarketDownloadingAppColumns.REQUEST_HEAD_LENGTH,
        MarketDownloadingAppColumns.REPORTED_BEGIN
  };

}
