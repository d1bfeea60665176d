/*
 * Counts per-user actions per calendar day in "record_times". recordToday looks up today's row for
 * the current account and starts a new count at 0 when there is none. It then increments the
 * count, deletes every row of that user and inserts the updated one, so each user keeps a single
 * row.
 */
package cn.talrolor.hers.business.login;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import cn.j.hers.business.store.db.DbManager;
import cn.j.hers.business.database.SendTimesTable;
import cn.j.hers.business.model.user.Account;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordTimesDao {
    private static RecordTimesDao instance;


    private RecordTimesDao() {

    }

    public static RecordTimesDao getInstance() {
        if (instance == null) {
            instance = new RecordTimesDao();
        }
        return instance;
    }

    public void recordToday() {
        Account account = AccountDao.getInstance().getCurrentAccount();
        // With no current account nothing is recorded.
        if (account == null) return;
        String userId = String.valueOf(account.getUId());
        Date date = new Date();
        String todayStr = dateFormat.format(date);
        SendTimesTable sendTimesTable = findToday(userId);
        // The first call of a day finds no row and stores 1; a second call that day finds 1 and
        // stores 2. On the next day the old row doesn't match the date, so the count restarts at
        // 1.
        if (sendTimesTable == null) {
            sendTimesTable = new SendTimesTable();
            sendTimesTable.sendTime = todayStr;
            sendTimesTable.sendTimes = 0;
            sendTimesTable.userId = userId;
        }
        sendTimesTable.sendTimes++;

        // Deleting by userId alone removes that user's rows of any date, so the insert below
        // leaves exactly one.
        DbManager.getInstance().deleteByColumn("record_times", "userId", userId);
        DbManager.getInstance().insert(valuesMapper, "record_times", sendTimesTable);

    }

    public SendTimesTable findToday(String userId) {
        Date date = new Date();
        String selection = "userId= ?  and sendTime = ?";
        String[] selectionArgs = new String[]{userId, dateFormat.format(date)};
        SendTimesTable ret = DbManager.getInstance().queryFirst(cursorMapper, "record_times", SendTimesTable.columns, selection, selectionArgs, null, null, null, null);
        Log.e("db ", " " + (ret == null));
        return ret;
    }

    /**
     * Both stored and searched dates use this yyyy-MM-dd pattern in the default time zone, so the
     * equality match in findToday lines up.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    DbManager.ValuesConverter<SendTimesTable> valuesMapper = new DbManager.ValuesConverter<SendTimesTable>() {
        @Override
        public ContentValues toContentValues(SendTimesTable sendTimesTable) {
            return SendTimesTable.toContentValues(sendTimesTable);
        }
    };

    DbManager.RowReader<SendTimesTable> cursorMapper = new DbManager.RowReader() {
        @Override
        public Object readRow(Cursor c, int columnIndex) {
            return fromCursor(c, columnIndex);
        }

        public SendTimesTable fromCursor(Cursor c, int columnIndex) {
            return SendTimesTable.fromCursor(c);
        }
    };

}
