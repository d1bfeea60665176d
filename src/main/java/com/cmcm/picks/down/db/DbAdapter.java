/*
 * Base for table operations. handleSQL stores an action, data and a type code, then startDo opens
 * a readable database for type 5 and a writable one otherwise, calls the matching execute method
 * supplied by the subclass and keeps its result for getHandledData. startDo is synchronized and
 * clears the input data after each run, so data must be passed again on every call.
 */
package com.cmcm.picks.down.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 多线程数据库操作基类
 * 
 *
 */
public abstract class DbAdapter implements DBAdapterImpl {
    protected static final String TAG = "DbAdapter";
    
    private int maction;
    
    private Object mSQlData;
    
    /**
     * -1 until the first handleSQL; that value takes the write path but matches no execute branch.
     */
    private short mtype = -1;
    
    /**
     * Cached handles, reopened lazily in startDo whenever missing or closed.
     */
    private SQLiteDatabase write_db = null;
    private SQLiteDatabase read_db = null;
    
    /**
     * Result of the last run; left unchanged when the database can't be opened, set to null when
     * an execute step throws.
     */
    private Object object = null;  
    
    public short gettype(){
        return mtype;
    }
    
    protected Object getNeedHandleData()
    {
        return mSQlData;
    }
   
    public Object getHandledData()  
    {  
        return object;  
    }  
   
    protected int getAction()
    {
        return maction;
    }

    protected synchronized SQLiteDatabase getWriteDatabase()
    {
        return  RcmdSDKDbHelper.newInstance().getWritableDatabase();
    }
    
    protected synchronized SQLiteDatabase getReadDatabase()
    {
        return RcmdSDKDbHelper.newInstance().getReadableDatabase();
    }
    
    public void handleSQL(int action, Object sqlData, short type)
    {
        maction = action;
        mSQlData = sqlData;
        mtype = type;
        startDo();
    }
    
    protected synchronized void startDo(){
        Cursor cursor = null;
        try {
            if (mtype == 5) { // 查询
                // The loop body runs at most once per call: it either gets an open handle and
                // exits, or clears the handle and returns without touching object.
                while (null == read_db || !read_db.isOpen())
                {
                    read_db = getReadDatabase();
                    if (null == read_db || !read_db.isOpen())
                    {
                        read_db = null;
                        return;
                    }
                }
                cursor = getCursor(read_db);
                object = executeQuery(cursor);  
            }
            
            else {
                while (null == write_db || !write_db.isOpen())
                {
                    write_db = getWriteDatabase();
                    if (null == write_db || !write_db.isOpen())
                    {
                        write_db = null;
                        return;
                    }
                }
                
                
                if (mtype == 2) { // 删除
                    object = executeDelete(write_db);
                } else if (mtype == 4) { // drop
                    object = executeDrop(write_db);
                } else if (mtype == 1) { // 插入
                    object = executeInsert(write_db);
                } else if (mtype == 3) { // 更新
                    object = executeUpdata(write_db);
                }else if(mtype == 6){ // 其他
                	// Type 6 receives the same writable handle for both arguments.
                	object = executeOther(write_db , write_db);
                }
            }
        } catch (Exception e) {
            object = null;

         } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
            
            // The input is dropped after every run, including failed ones, so a later
            // getNeedHandleData sees null.
            if (mSQlData != null) {
                mSQlData = null;
            }
            
        }
       
        
        
    }

}
