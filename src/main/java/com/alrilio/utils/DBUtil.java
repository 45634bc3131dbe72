/*
 * Helpers for SQLite schema changes: addColumn first confirms the table exists through
 * isTableExist, then reads the table's column names from a one-row query, and only if the column
 * is new runs ALTER TABLE ADD COLUMN. Outcomes come back as the int codes below instead of
 * exceptions.
 */
package com.alrilio.utils;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DBUtil {
    public static final String INTEGER = "integer";
    public static final String REAL    = "real";
    public static final String TEXT    = "text";
    
    public static final int SUCCESS              = 0;
    public static final int ERR_TABLE_NOT_EXIST  = 1;
    public static final int ERR_SQL_EXEC_FAIL    = 2;
    public static final int ERR_DUPLICATE_COLUMN = 3;
    
    /**
     * Table, column and type are joined into the SQL text as given, so they must be valid names
     * and a type such as the constants above. Example: adding INTEGER column size to a table that
     * already has size returns 3 and changes nothing.
     */
    public static int addColumn(SQLiteDatabase db, String tableName, String columnName, String columnType) {
        int ret = SUCCESS;
        
        if(!isTableExist(db, tableName)) {
            ret = ERR_TABLE_NOT_EXIST;
        } else {
            // The limit of 1 keeps the read small; column names are known even when the table has
            // no rows, so the duplicate check also works on an empty table.
            Cursor cursor = db.query(tableName, null, null, null, null, null, null, "1");
            if(cursor != null) {
                if(cursor.getColumnIndex(columnName) != -1) {
                    ret = ERR_DUPLICATE_COLUMN;
                }
                cursor.close();
            }
            
            if(ret == SUCCESS) {
                String sql = "alter table " + tableName + " add column " + columnName + " " + columnType;
                try {
                    db.execSQL(sql);
                } catch (SQLException e) {
                    ret = ERR_SQL_EXEC_FAIL;
                }
            }
        }
        
        return ret;
    }

    /**
     * Searches sqlite_master for an entry of type table with that exact name, so views and indexes
     * don't count; a null cursor gives false.
     */
    public static boolean isTableExist(SQLiteDatabase db, String tableName) {
        boolean ret = false;
        
        Cursor cursor = db.query("sqlite_master", null, "type=? and name=?", new String[]{"table", tableName}, null, null, null);
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                ret = true;
            }
            cursor.close();
        }
        
        return ret;
    }
}
