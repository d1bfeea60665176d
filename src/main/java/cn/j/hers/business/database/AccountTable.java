/*
 * Supplies the SQL that creates and drops the account table, and the column names used when
 * querying it.
 */
package cn.j.hers.business.database;

public class AccountTable {

    public static final String[] columns = new String[]{"uid", "origin", "name", "portrait", "level", "state",
            "label"};

    public static String createTableSql() {
        // The _id key is filled by SQLite autoincrement, and columns lists every other column; all
        // of them, level and state included, are TEXT.
        return "CREATE TABLE IF NOT EXISTS account (" + "_id INTEGER PRIMARY KEY autoincrement, " + "uid TEXT, " + "origin TEXT, "
                + "name TEXT, " + "portrait TEXT, " + "level TEXT, " + "state TEXT, " + "label TEXT" + " )";
    }

    public static String dropTableSql() {
        return "DROP TABLE IF EXISTS account";
    }
}
