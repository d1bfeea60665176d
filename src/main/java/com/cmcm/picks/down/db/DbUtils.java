/*
 * Serves two roles: a singleton that forwards synchronous table requests to DownloadModel and runs
 * queued updates on its own worker thread, and static helpers that filter, sort, update and delete
 * items of in-memory lists by reading named fields through reflection. requestUpdate appends
 * AsynUpdate jobs under updateLock; the worker started by the constructor takes them oldest first,
 * runs each through its DbAdapter, then sleeps 500 ms. Query helpers compare a field against a
 * WhereArg with compareTo and return deep copies made by Java serialization, so results come back
 * null when items aren't Serializable.
 */
package com.cmcm.picks.down.db;

import android.util.Log;

import com.cmcm.picks.down.logic.bean.DownloadInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class DbUtils {
	/**
	 * The only table code handleSQL recognises; any other tableName returns null.
	 */
	public final static int TABLE_NAME_MARKETDOWNLOADINGAPPLIST = 2;
	private static final String TAG = "DbUtils";
	private static DbUtils dbUtils;
	
	/**
	 * FIFO job queue guarded by updateLock; emptyCondition wakes the worker when a job arrives or
	 * stop is called.
	 */
	private ArrayList<AsynUpdate> asynUpdates = new ArrayList<AsynUpdate>();
	private Lock updateLock = new ReentrantLock();
	private final Condition emptyCondition = updateLock.newCondition();
	private boolean bRun = false;
	private Thread updateThread = null;
	
	private DownloadModel downloadModel;
	
	/**
	 * Sets DownloadModel to read from the database and resets it before the worker starts, so the
	 * first getInstance call also starts the thread.
	 */
	private DbUtils(){
	  downloadModel = DownloadModel.getInstance(); 
	  downloadModel.setInputType(IDBModel.InputType.Input_From_Database);
	  downloadModel.reset();
	  
	  this.start();
	}
	
	public synchronized static DbUtils getInstance(){
		if(dbUtils == null){
			dbUtils = new DbUtils();
		}
		return dbUtils;
	}
	
	/**
	 * Runs synchronously on the caller's thread, unlike requestUpdate.
	 */
	public Object handleSQL(int maction, Object mSQlData, short mtype, int tableName){
		Object ret = null;
		switch (tableName) {
		case TABLE_NAME_MARKETDOWNLOADINGAPPLIST:
			ret = downloadModel.handleSQL(maction, mSQlData, mtype);
			break;
		}
		return ret;
	}


	/**
	 * bRun prevents a second worker; after stop clears it and signals, the worker leaves its loop
	 * once the current wait and sleep end.
	 */
	public void start(){
		if(bRun == true){
			return;
		}
		bRun = true;
		updateThread = new Thread(new UpdateDBThread());
		updateThread.start();
	}

	public void stop(){
		if(bRun == false){
			return;
		}
		bRun = false;

		updateLock.lock();
		emptyCondition.signal();
		updateLock.unlock();
		updateThread = null;
	}
	
	public void requestUpdate(AsynUpdate asynUpdate){
		if(asynUpdate == null){
			return;
		}
		updateLock.lock();
		int nSize = asynUpdates.size();
		// A progress job replaces the last queued job when both carry the same positive
		// updateProgressAppId: queue [A(app 7)] plus A'(7) becomes [A']. Only the tail is
		// compared, so [A(7), B(9)] plus A'(7) keeps all three.
		if(asynUpdate.updateProgressAppId > 0 && nSize > 0){
			if(asynUpdates.get(nSize - 1).updateProgressAppId == asynUpdate.updateProgressAppId){
				asynUpdates.remove(nSize - 1);
			}
		}
		asynUpdates.add(asynUpdate);
		if(bRun){
			emptyCondition.signal();
		}
		updateLock.unlock();
	}

	private void updateDB(){
		while (bRun) {
			updateLock.lock();
			try {
				// With if rather than while, a wake on an empty queue leaves asynUpdate null and
				// the loop goes round again, which is how stop lets the thread reach the bRun
				// check.
				if(asynUpdates.size() <= 0){
					emptyCondition.await();
				}
				AsynUpdate asynUpdate = null;
				if(asynUpdates.size() > 0){
					asynUpdate = asynUpdates.get(0);
					asynUpdates.remove(0);
				}
				// The lock is released before the job runs so requestUpdate can keep queueing
				// during database work.
				updateLock.unlock();
				if (asynUpdate != null) {
					try {
						asynUpdate.update();
					} catch (RuntimeException e) {
						Log.e(TAG, "updateDB :" + e.getMessage());
					}
				}
				// Sleeping 500 ms after every pass limits the worker to about two jobs per second
				// and delays exit after stop by up to that long.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				updateLock.unlock();
			}
		}
	}
	
	/**
	 * 根据一个条件删除list中的单元
	 * 
	 * @param list 该列表中的元素会被删除指定的单元
	 * @param oneArg 条件
	 * @return 删除的个数
	 */
	public static <T>int deleteList(ArrayList<T> list , WhereArg oneArg){
		// With no condition every element is removed and the old size is returned.
		if(oneArg == null){
			int retSize = list.size();
			list.clear();//如果没有任何条件，则删除全部
			return retSize;
		}
		ArrayList<WhereArg> args = new ArrayList<WhereArg>();
		args.add(oneArg);
		return deleteList(list, args);
	}
	/**
	 * 根据条件删除list中的单元
	 * @param list 该列表中的元素会被删除指定的单元
	 * @param args 条件
	 * @return 删除的个数
	 */
	public static <T>int deleteList(ArrayList<T> list , ArrayList<WhereArg> args){
		
		if(list == null || list.size() == 0 ){
			return 0;
		}
		
		if(args == null || args.size() == 0){
			int retSize = list.size();
			list.clear();//如果没有任何条件，则删除全部
			return retSize;
		}
		// Matches are gathered first and removed in a second pass, since removing inside the
		// for-each would throw ConcurrentModificationException; list.remove uses equals and drops
		// the first equal element each time.
		ArrayList<T> delList = new ArrayList<T>();
		for (T t : list) {
			if(t != null){
				if(isFitCondition(args, t)){
					delList.add(t);
				}
			}
		}
		
		int nRet = 0;
		
		for (T t : delList) {
			if(list.remove(t)){
				nRet++;
			}
		}
		return nRet;
	}
	
	/**
	 * 根据一个条件查询list中的单元
	 * @param list 待查询的列表
	 * @param oneArg 条件 如果该条件为null则全部返回
	 * @param sort "fieldname asc" 或者 "fieldname desc"
	 * @return 符合条件的单元的一个列表
	 */
	
	public static <T>ArrayList<T> queryList(ArrayList<T> list , WhereArg oneArg , String sort){
		// A null condition returns a shallow, unsorted copy, unlike the list overload, which sorts
		// and deep-copies.
		if(oneArg == null){
			return new ArrayList<T>(list);
		}
		ArrayList<WhereArg> args = new ArrayList<WhereArg>();
		args.add(oneArg);
		return queryList(list, args, sort);
	}
	/**
	 * 根据条件查询list中的单元
	 * 注意：如果list为空，则返回null；如果没有条件，则返回全部单元
	 * @param list:待查询的列表 
	 * @param args 条件
	 * @param sort "fieldname asc" 或者 "fieldname desc"
	 * @return 符合条件的单元的一个列表
	 */
	public static <T>ArrayList<T> queryList(ArrayList<T> list , ArrayList<WhereArg> args , String sort){
		// Null or empty input gives null, not an empty list; every condition must match, as
		// checked by isFitCondition.
		if( list == null || list.size() == 0){
			return null;
		}
		ArrayList<T> retLisT = null;
		if(args == null || args.size() == 0){
			//返回全部单元
			retLisT = new ArrayList<T>(list);
		}else{
			retLisT = new ArrayList<T>();
			for (T t : list) {
				if(t != null){
					if(isFitCondition(args, t)){
						retLisT.add(t);
					}
				}
			}
		}
		if(sort != null){
			if(retLisT.size() > 1){
				MyComp myComp = new MyComp(sort);
				Collections.sort(retLisT, myComp);
			}
		}
		// Returned items are copies, so editing them leaves the source list untouched; if
		// serialization fails the whole result is null.
		return DbUtils.deepCopy(retLisT);
	}
	
	//满足任一条件的单元即被返回
	public static <T>ArrayList<T> queryListOR(ArrayList<T> list , ArrayList<WhereArg> args , String sort){
		if( list == null || list.size() == 0){
			return null;
		}
		ArrayList<T> retLisT;
		if(args == null || args.size() == 0){
			//返回全部单元
			retLisT = new ArrayList<T>(list);
		}else{
			retLisT = new ArrayList<T>();
			for (T t : list) {
				if(t != null){
					if(isFitConditionOR(args, t)){
						retLisT.add(t);
					}
				}
			}
		}
		
		if(sort != null){
			if(retLisT.size() > 1){
				MyComp myComp = new MyComp(sort);
				Collections.sort(retLisT, myComp);
			}
		}
		return DbUtils.deepCopy(retLisT);
	}
	
	private static boolean isFitConditionOR(ArrayList<WhereArg> args , Object t){
		if(t == null){
			return false;
		}
		if(args == null || args.size() == 0){
			return true;
		}
		boolean isReturn  = false;
		for (WhereArg whereArg : args) {
			boolean thisFit = false;
			try{
				// getDeclaredField sees only fields declared on the item's own class, not
				// inherited ones; a missing field throws, is logged, and counts as no match for
				// that condition.
				Field field = t.getClass().getDeclaredField(whereArg.fieldName);
				field.setAccessible(true);
				Object fieldValue = field.get(t);

				// Equal passes EQUAL, GE and LE; smaller passes LT, NO_EQUAL and LE; larger passes
				// GT, NO_EQUAL and GE. A field of 5 against a value of 3 with GE gives a positive
				// compareTo and matches.
				if(fieldValue instanceof Comparable<?> && whereArg.value instanceof Comparable<?>){
					int comValue = ((Comparable<Object>)fieldValue).compareTo((Comparable<Object>)whereArg.value);
					if(comValue == 0){//相等的情况
						if(whereArg.compareType == WhereArg.COMPARE_TYPE_EQUAL){
							thisFit = true;
						}else if(whereArg.compareType == WhereArg.COMPARE_TYPE_GE){
							thisFit = true;
						}else if(whereArg.compareType == WhereArg.COMPARE_TYPE_LE){
							thisFit = true;
						}
					}else if(comValue < 0){ //小于
						if(whereArg.compareType == WhereArg.COMPARE_TYPE_LT){
							thisFit = true;
						}else if(whereArg.compareType == WhereArg.COMPARE_TYPE_NO_EQUAL){
							thisFit = true;
						}else if(whereArg.compareType == WhereArg.COMPARE_TYPE_LE){
							thisFit = true;
						}
					}else{ //大于
						if(whereArg.compareType == WhereArg.COMPARE_TYPE_GT){
							thisFit = true;
						}else if(whereArg.compareType == WhereArg.COMPARE_TYPE_NO_EQUAL){
							thisFit = true;
						}else if(whereArg.compareType == WhereArg.COMPARE_TYPE_GE){
							thisFit = true;
						}
					}

				}else{
					//只提供Comparable的比较，如果不是Comparable的类型，则直接返回false
					thisFit = false;
				}
				if(thisFit){
					isReturn = true;
					break;
				}
			} catch (Exception e) {
				Log.e(TAG, "isFitConditionOR :"+e.getMessage());
			}
		}
		return isReturn;
	}

	/**
	 * Every condition must hold, and the first failing one ends the loop; a missing field, a
	 * non-Comparable value or a compareTo error counts as failure. Conditions {state EQUAL 2, size
	 * GT 100} on an item with state 2 and size 50 fail at the second.
	 */
	private static boolean isFitCondition(ArrayList<WhereArg> args , Object t){
		if(t == null){
			return false;
		}
		if(args == null || args.size() == 0){
			return true;
		}
		boolean isReturn  = true;
		for (WhereArg whereArg : args) {
			boolean thisFit = true;
			try{
				Field field = t.getClass().getDeclaredField(whereArg.fieldName);
				field.setAccessible(true);
				Object fieldValue = field.get(t);

				if(fieldValue instanceof Comparable<?> && whereArg.value instanceof Comparable<?>){
					// compareTo across types, such as an Integer field against a Long value,
					// throws ClassCastException, which is caught below as no match.
					int comValue =((Comparable<Object>)fieldValue).compareTo((Comparable<Object>)whereArg.value);
					if(comValue == 0){//相等的情况
						if(whereArg.compareType != WhereArg.COMPARE_TYPE_EQUAL
								&& whereArg.compareType != WhereArg.COMPARE_TYPE_GE
								&& whereArg.compareType != WhereArg.COMPARE_TYPE_LE){
							thisFit = false;
						}
					}else if(comValue < 0){ //小于
						if(whereArg.compareType != WhereArg.COMPARE_TYPE_LT
                                && whereArg.compareType != WhereArg.COMPARE_TYPE_NO_EQUAL
                                && whereArg.compareType != WhereArg.COMPARE_TYPE_LE
                                ){
							thisFit = false;
						}
					}else{ //大于
						if(whereArg.compareType != WhereArg.COMPARE_TYPE_GT
								&& whereArg.compareType != WhereArg.COMPARE_TYPE_NO_EQUAL
								&& whereArg.compareType != WhereArg.COMPARE_TYPE_GE){
							thisFit = false;
						}
					}

				}else{
					//只提供Comparable的比较，如果不是Comparable的类型，则直接返回false
					thisFit = false;
				}
			} catch (Exception e) {
				thisFit = false;
			}

			if(!thisFit){
				isReturn = false;
				break;

			}
		}
		return isReturn;
	}

	/**
	 * Sorts by one field read through reflection from lhs's class; non-Comparable values and
	 * reflection errors compare as 0, and Collections.sort is stable, so such items keep their
	 * relative order.
	 */
	public static class MyComp<T> implements Comparator<T> {
		public final static int DESC = 1;
		public final static int ASC = 2;

		private String fieldName;
		private int descOrAsc = ASC;
		/**
		 * 
		 * @param sort  "fieldname asc" 或者 "fieldname desc"
		 */
		MyComp(String sort){
			// The sort string is split on single spaces: "progressnum desc" sorts on progressnum
			// descending, any second word other than "desc" means ascending, and a string of one
			// word throws RuntimeException.
			String[] argsON = sort.split(" ");
			if(argsON != null && argsON.length != 0 && argsON.length >=2){
				this.fieldName = argsON[0];
				if("desc".equals(argsON[1])){
					this.descOrAsc = DESC;
				}
			}else{
				throw new RuntimeException("MyComp init error");
			}
		}

		@Override
		public int compare(T lhs, T rhs) {
			int comValue = 0;

			try{
				Field field = lhs.getClass().getDeclaredField(this.fieldName);
				field.setAccessible(true);
				Object lValue = field.get(lhs);
				Object rValue = field.get(rhs);


				if(lValue instanceof Comparable<?>){
					comValue = ((Comparable<Object>)lValue).compareTo(rValue);
				}
			}catch (Exception e) {
				return 0;
			}

			try{
				// Descending flips the sign and clamps the result to -1 or 1.
				if(this.descOrAsc == DESC){
					if(comValue > 0){
						comValue = -1;
					}else if(comValue < 0){
						comValue = 1;
					}else{
						//正好是0
					}
				}
			}catch (Exception e) {
			}

			return comValue;
		}

	}

	/**
	 * COMPARE_TYPE_EQUAL 可以用于String char Integer 等Comparable<>类型
	 * */
	public static class WhereArg{

		/**
		 * Codes are compared with ==; the fields are public and set directly by callers.
		 */
		public final static int COMPARE_TYPE_EQUAL = 1;
		public final static int COMPARE_TYPE_GT = 2;
		public final static int COMPARE_TYPE_LT = 3;
		public final static int COMPARE_TYPE_GE = 4;
		public final static int COMPARE_TYPE_LE = 5;
        /**
         * 不等于
         */
		public final static int COMPARE_TYPE_NO_EQUAL = 6;
		public String fieldName;
		public Object value;
		public int compareType;
	}

	private class UpdateDBThread implements Runnable
	{

		@Override
		public void run() {
			updateDB();			
		}
	}
	
	/**
	 * Holds the arguments for a later DbAdapter.handleSQL on the worker thread.
	 * updateProgressAppId is set only for a DownloadingAppDbAdapter with action 2 and DownloadInfo
	 * data; otherwise it stays 0, which requestUpdate never coalesces.
	 */
	public static class AsynUpdate{

		public int action;
		public Object sqlData;
		public short type;
		public DbAdapter dbAdapter;
		public int updateProgressAppId;

		public AsynUpdate(int action, Object sqlData, short type, DbAdapter dbAdapter){
			this.action = action;
			this.sqlData = sqlData;
			this.type = type;
			this.dbAdapter = dbAdapter;
			if(dbAdapter instanceof DownloadingAppDbAdapter){
				if(action == 2){
					if(sqlData instanceof DownloadInfo){
						DownloadInfo apkDownloadInfo = (DownloadInfo)sqlData;
						updateProgressAppId = apkDownloadInfo.appid;
					}
				}

			}
		}

		/**
		 * The adapter keeps the result in getHandledData; nothing is returned to the caller who
		 * queued the job.
		 */
		public void update(){
			if(dbAdapter != null){
				dbAdapter.handleSQL(action, sqlData, type);
			}
		}
	}
	
	public static <T>ArrayList<T> deepCopy(ArrayList<T> src) {  
        return (ArrayList<T>) copyObject(src);   
  
    }  
      
    /**
     * Writes the object to memory and reads it back, giving an independent copy of the whole
     * object graph; any IOException or ClassNotFoundException yields null.
     */
    public static Object copyObject(Object src) {   
        Object distObj = null;    
        try {   
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();   
            ObjectOutputStream out = new ObjectOutputStream(byteOut);   
            out.writeObject(src);   
            ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());   
            ObjectInputStream in =new ObjectInputStream(byteIn);   
            distObj = in.readObject();   
        } catch (IOException e) {   
        } catch (ClassNotFoundException e) {   
        } 
        return distObj;   
    }   
 
    public static <T>void updateList(ArrayList<T> list , HashMap<String,Object> updateList , WhereArg arg){
        ArrayList<WhereArg> args = new ArrayList<WhereArg>();
        args.add(arg);
        
        updateList(list, updateList, args);
    }
    /**
     * Sets each named field on every matching item in place, with no copy; a key with no such
     * field or a value of the wrong type is skipped, and the other keys still apply.
     */
    public static <T>void updateList(ArrayList<T> list , HashMap<String,Object> updateList , ArrayList<WhereArg> args){
        if(list == null || list.size() == 0 ){
            return;
        }
        
        if(updateList == null || updateList.size() == 0){
                return;
        }
        for (T t : list) {
            if(t != null){
            	if(isFitCondition(args, t)){
                    for (Map.Entry<String, Object> entry : updateList.entrySet()) {
                    	try {
                    		Field field = t.getClass().getDeclaredField(entry.getKey());
	        				field.setAccessible(true);
	        				field.set(t, entry.getValue());
						} catch (Exception e) {
						}
                    }
            	}
            }
        }
    }
	
}
