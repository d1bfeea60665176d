/*
 * Keeps the logged-in account in the "account" table with every column encrypted, and caches it in
 * memory as the current account. getCurrentAccount serves the cache, else the first stored row,
 * else migrates an account from older preference keys. Writes go through saveAccount or the two
 * update methods, each of which also replaces the cached account. toContentValues encrypts values
 * on the way in; fromCursor decrypts them on the way out.
 */
package cn.talrolor.hers.business.login;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import cn.j.guang.library.util.DensityUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.hers.business.store.db.DbManager;
import cn.j.hers.business.database.AccountTable;
import cn.j.hers.business.model.user.Account;
import cn.obrovel.business.service.CipherHelper;

import java.util.List;

public class AccountDao {
    private static AccountDao instance;
    /**
     * Set by every save or update even when the database write fails, and cleared only by
     * clearAccount.
     */
    private Account currentAccount;


    private AccountDao() {

    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized AccountDao getInstance() {
        if (instance == null) {
            instance = new AccountDao();
        }
        return instance;
    }

    /**
     * 获得当前账号,没有就返回null
     *
     * @return
     */
    public synchronized Account getCurrentAccount() {
        if (currentAccount != null) {
            return currentAccount;
        }
        // With several rows only the first one the query returns is used.
        List<Account> accounts = queryAllAccounts();
        if (accounts == null || accounts.size() <= 0) {
            loadLocalAccount();
        } else {
            currentAccount = accounts.get(0);
        }
        return currentAccount;
    }

    /**
     * Moves an account held in older preference keys into the database. With no stored id it
     * returns early and the current account stays null.
     */
    private void loadLocalAccount() {
        //老版本的缓存, 加载到数据库里面

        String id = PrefUtils.getString("local_useraccount_id", "");
        if (TextUtils.isEmpty(id)) {
            return;
        }
        String loginPlace = PrefUtils.getString("local_useraccount_loginplace", "");
        String nickname = PrefUtils.getString("local_useraccount_nickname", "");
        String headUrl = PrefUtils.getString("local_useraccount_headurl", "");
        String level = PrefUtils.getString("local_useraccount_level", "");
        String state = PrefUtils.getString("local_useraccount_status", "");
        String identify = PrefUtils.getString("local_useraccount_identify", "");

        Account account = new Account();
        // Numeric fields are decrypted, then parsed with 0 (or 0L) as the fallback passed to
        // parseOrDefault.
        account.setUId(DensityUtils.parseOrDefault(decryptValue(id), 0L));
        account.setOrigin(decryptValue(loginPlace));
        account.setName(decryptValue(nickname));
        account.setPortrait(decryptValue(headUrl));
        account.setLevel(DensityUtils.parseOrDefault(decryptValue(level), 0));
        account.setState(DensityUtils.parseOrDefault(decryptValue(state), 0));
        account.setLabels(decryptValue(identify));
        // Keys are removed only after a successful save, so a failed save leaves them for the next
        // attempt. The cached account is set either way.
        if (saveAccount(account)) {
            PrefUtils.remove("local_useraccount_id");
            PrefUtils.remove("local_useraccount_loginplace");
            PrefUtils.remove("local_useraccount_nickname");
            PrefUtils.remove("local_useraccount_headurl");
            PrefUtils.remove("local_useraccount_level");
            PrefUtils.remove("local_useraccount_status");
            PrefUtils.remove("local_useraccount_identify");
        }
        this.currentAccount = account;
    }


    private String encryptValue(String value) {
        // Empty or null values pass through unchanged, so blank fields are stored as themselves
        // rather than as ciphertext.
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        CipherHelper cipherHelper = CipherHelper.getInstance();
        return cipherHelper.encrypt(value);
    }

    private String decryptValue(String value) {
        // Mirrors encryptValue: empty or null values come back unchanged.
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        CipherHelper cipherHelper = CipherHelper.getInstance();
        return cipherHelper.decrypt(value);
    }

    public boolean saveAccount(Account account) {
        boolean result;
        // Upsert keyed on uid: an existing row is updated, otherwise a new one is inserted, with
        // success meaning a non-negative row id.
        if (findByUid(account.getUId()) != null) {
            result = updateAccount(account);
        } else {
            long rowId = DbManager.getInstance().insert(valuesMapper, "account", account);
            result = (rowId >= 0);
        }
        currentAccount = account;
        return result;
    }

    public void clearAccount() {
        DbManager.getInstance().clearTable("account");
        currentAccount = null;
    }

    public boolean updateAccount(Account account) {
        currentAccount = account;
        ContentValues values = toContentValues(account);
        // Given to updateByColumn as the column name, with the encrypted uid as its value,
        // matching how toContentValues stores uid.
        String whereClause = "uid";
        String whereArgs = encryptValue(String.valueOf(account.getUId()));
        long rowId = DbManager.getInstance().updateByColumn("account", whereClause, whereArgs, values);
        return (rowId >= 0);
    }

    /**
     * 更新单个字段
     *
     * @param currentAccount
     * @param keyValue
     * @param serchValue
     * @return
     */
    public boolean updateAccountField(Account currentAccount, String keyValue, String serchValue) {
        // The parameter shadows the field; the cache takes it first, then only the column named by
        // keyValue is rewritten, with serchValue encrypted.
        this.currentAccount = currentAccount;
        ContentValues values = new ContentValues();
        values.put(keyValue, encryptValue(serchValue));
        String whereClause = "uid";
        String whereArgs = encryptValue(String.valueOf(currentAccount.getUId()));
        long rowId = DbManager.getInstance().updateByColumn("account", whereClause, whereArgs, values);
        return (rowId >= 0);
    }

    public Account findByUid(long uid) {
        String selection = "uid= ? ";
        // Stored uids are ciphertext, so the lookup compares against the freshly encrypted uid; it
        // matches only if encrypting the same text gives the same output each time.
        String[] selectionArgs = new String[]{encryptValue(String.valueOf(uid))};
        return DbManager.getInstance().queryFirst(cursorMapper, "account", AccountTable.columns, selection, selectionArgs, null, null, null, null);
    }

    public List<Account> queryAllAccounts() {
        return DbManager.getInstance().queryList(cursorMapper, "account", AccountTable.columns, null, null, null, null, null, null);
    }

    DbManager.ValuesConverter<Account> valuesMapper = new DbManager.ValuesConverter<Account>() {
        @Override
        public ContentValues toContentValues(Account account) {
            return AccountDao.this.toContentValues(account);
        }
    };

    /**
     * 封装数据
     *
     * @param account
     * @return
     */
    private ContentValues toContentValues(Account account) {
        ContentValues values = new ContentValues();
        // Numbers become strings before encryption, so level 3 is stored as the encryption of "3".
        // The label column takes getLabelsStr, while fromCursor hands the decrypted string to
        // setLabels.
        values.put("uid", encryptValue(String.valueOf(account.getUId())));
        values.put("origin", encryptValue(account.getOrigin()));
        values.put("name", encryptValue(account.getName()));
        values.put("portrait", encryptValue(account.getPortrait()));
        values.put("level", encryptValue(String.valueOf(account.getLevel())));
        values.put("state", encryptValue(String.valueOf(account.getState())));
        values.put("label", encryptValue(account.getLabelsStr()));
        return values;
    }

    /**
     * readRow ignores columnIndex and builds the account from the cursor's current row.
     */
    DbManager.RowReader<Account> cursorMapper = new DbManager.RowReader() {
        @Override
        public Object readRow(Cursor c, int columnIndex) {
            return fromCursor(c, columnIndex);
        }

        public Account fromCursor(Cursor c, int columnIndex) {
            return AccountDao.this.fromCursor(c);
        }
    };

    /**
     * 将数据查询的内容封装成对象
     *
     * @param cursor
     * @return
     */
    private Account fromCursor(Cursor cursor) {
        Account account = null;
        // A null cursor gives null. Each column is read only when present, so a cursor lacking
        // some columns leaves those fields as a new Account has them.
        if (cursor != null) {
            account = new Account();
            if (cursor.getColumnIndex("uid") != -1) {
                account.setUId(DensityUtils.parseOrDefault(decryptValue(cursor.getString(cursor.getColumnIndexOrThrow("uid"))), 0L));
            }
            if (cursor.getColumnIndex("origin") != -1) {
                account.setOrigin(decryptValue(cursor.getString(cursor.getColumnIndexOrThrow("origin"))));
            }
            if (cursor.getColumnIndex("name") != -1) {
                account.setName(decryptValue(cursor.getString(cursor.getColumnIndexOrThrow("name"))));
            }
            if (cursor.getColumnIndex("portrait") != -1) {
                account.setPortrait(decryptValue(cursor.getString(cursor.getColumnIndexOrThrow("portrait"))));
            }
            if (cursor.getColumnIndex("level") != -1) {
                account.setLevel(DensityUtils.parseOrDefault(decryptValue(cursor.getString(cursor.getColumnIndexOrThrow("level"))), 0));
            }
            if (cursor.getColumnIndex("state") != -1) {
                account.setState(DensityUtils.parseOrDefault(decryptValue(cursor.getString(cursor.getColumnIndexOrThrow("state"))), 0));
            }
            if (cursor.getColumnIndex("label") != -1) {
                account.setLabels(decryptValue(cursor.getString(cursor.getColumnIndexOrThrow("label"))));
            }
        }
        return account;
    }

}
