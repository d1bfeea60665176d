/*
 * Supplies the SQL to create, drop and extend the _status table, and a column array for queries.
 */
package cn.j.hers.business.database;

public class StatusTable {

    public static final String[] columns = new String[]{"_id", "status", "type"};

    public static String createTableSql() {
        // refId2 is already in this create statement, so addRefId2ColumnSql applies only to a
        // table created without it. On a new table, SQLite rejects it as a duplicate column.
        return "CREATE TABLE IF NOT EXISTS _status (" + "_id INTEGER PRIMARY KEY autoincrement, " + "refId TEXT, "
                + "refId2 TEXT, " + "status INTEGER, " + "type INTEGER" + " )";
    }

    public static String dropTableSql() {
        return "DROP TABLE IF EXISTS _status";
    }

    public static String addRefId2ColumnSql() {
        return " ALTER TABLE _status ADD COLUMN refId2 TEXT";
    }

}
