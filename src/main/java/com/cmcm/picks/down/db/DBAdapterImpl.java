/*
 * Each table supplies one implementation. Every operation receives an open SQLiteDatabase, or a
 * Cursor for queries, and returns a plain Object that callers must cast. Only executeOther gets
 * both a readable and a writable handle.
 */
package com.cmcm.picks.down.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The database work of one table, called by DbAdapter.startDo for each kind of request.
 */
public interface DBAdapterImpl {
    Cursor getCursor(SQLiteDatabase db);

    Object executeQuery(Cursor cursor);

    Object executeDelete(SQLiteDatabase db);

    Object executeUpdata(SQLiteDatabase db);

    Object executeInsert(SQLiteDatabase db);

    Object executeDrop(SQLiteDatabase db);

    Object executeOther(SQLiteDatabase readdb, SQLiteDatabase writedb);
}
