/*
 * Opens the local "msn.db" database and keeps the account-specific table names and CREATE
 * statements. Per-account table names come from hashing the account value plus a suffix.
 * setUserTables must therefore run before buildCreateSql, whose statements read those five fields.
 * onCreate makes only the shared _self table, and onUpgrade takes a version-1 database to version
 * 2 by adding nickname columns.
 */
package cn.syvilor.messenger.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Holds one row per account; its userEmail values are what onUpgrade uses to find each
     * account's contacts table.
     */
    private static final String SQL_CREATE_SELF = "CREATE TABLE IF NOT EXISTS _self (_ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,userEmail TEXT NOT NULL,isRmPassword INTEGER,password BLOB,loginTime LONG,profileId TEXT,profileVersion TEXT,isAutoLogin INTEGER,isMute INTEGER,nickName TEXT,contactsVersion TEXT,contactsNicknameVersion TEXT,state INTEGER,displayName TEXT,autograph TEXT,noUpdateHead INTEGER,noUpdateNickname INTEGER,onlineContact INTEGER,headIcon BLOB,newsPool INTEGER);";

    public String selfCreateSql;
    public String headpicCreateSql;
    public String contactsCreateSql;
    public String groupsCreateSql;
    public String contactsGroupsCreateSql;
    public String chatCreateSql;
    
    private static final String DATABASE_NAME = "msn.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old number, and onUpgrade
     * changes the schema only for oldVersion 1.
     */
    private static final int DATABASE_VERSION = 2;

    public String contactsDetailTable;
    public String headpicTable;
    public String groupsDetailTable;
    public String contactsGroupsTable;
    public String chatTable;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * 根据表名做hash，入参是原表名
     */
    private static String hashTableName(String tableName) {
        String result = "";

        // The "o" prefix keeps the name from starting with a digit, which SQLite does not accept
        // in an unquoted identifier.
        result = "o" + Math.abs(tableName.hashCode());

        return result;
    }

    /**
     * 生成sql语句，每次切换账号之后要重新生成
     */
    public final void buildCreateSql() {
        // If setUserTables has not run, the null names are concatenated as the text "null".
        groupsCreateSql = "CREATE TABLE IF NOT EXISTS "
                + this.groupsDetailTable
                + " (_ID INTEGER PRIMARY KEY AUTOINCREMENT, groupId TEXT NOT NULL,"
                + "groupName TEXT,userEmail TEXT,userALLNum INTEGER);";

        contactsCreateSql = "CREATE TABLE IF NOT EXISTS "
                + this.contactsDetailTable
                + " (_ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "contactId TEXT NOT NULL,"
                + "userEmail TEXT,"
                + "displayName TEXT,"
                + "autograph TEXT,"
                + "dispinyin TEXT,"
                + "nickname TEXT,isBlock INTEGER" + ");";

        headpicCreateSql = "CREATE TABLE IF NOT EXISTS "
                + this.headpicTable
                + " (_ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,contactId TEXT NOT NULL,tileHash TEXT,headIcon BLOB"
                + ");";

        contactsGroupsCreateSql = "CREATE TABLE IF NOT EXISTS "
                + this.contactsGroupsTable
                + " (_ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,contactId TEXT NOT NULL,groupId TEXT NOT NULL"
                + ",userEmail TEXT NOT NULL" + ");";

        chatCreateSql = "CREATE TABLE IF NOT EXISTS " + this.chatTable
                + " (_ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "contactId TEXT NOT NULL,"
                + "userEmail TEXT,"
                + "message TEXT,"
                + "filesize INTEGER,"
                + "time TEXT,"
                + "type INTEGER,"
                + "islast INTEGER" + ");";

    }

    /**
     * 切换用户的表名
     */
    public final void setUserTables(String tmsn) {
        // The same account value always yields the same five names, so an account finds its tables
        // again after a switch; onUpgrade relies on this for the contacts table.
        contactsDetailTable = hashTableName(tmsn + "_contacts_detail");
        headpicTable = hashTableName(tmsn + "_contacts_headpic");
        groupsDetailTable = hashTableName(tmsn + "_groups_detail");
        contactsGroupsTable = hashTableName(tmsn + "_contacts_groups");
        chatTable = hashTableName(tmsn + "_chat");
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        selfCreateSql = SQL_CREATE_SELF;
        // endTransaction in the finally block commits only when setTransactionSuccessful was
        // reached; otherwise the work is rolled back.
        database.beginTransaction();
        try {
            database.execSQL(selfCreateSql);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion,
            int newVersion) {
        selfCreateSql = SQL_CREATE_SELF;
        database.beginTransaction();
        try {
            // Only a version-1 database is changed; any other older version just commits an empty
            // transaction.
            if (oldVersion == 1) {
                String sql = "SELECT * FROM _self";
                Cursor cursor = database.rawQuery(sql, null);
                try {
                    int mailIndex = cursor.getColumnIndex("userEmail");
                    cursor.moveToFirst();
                    // Stepping back before the first row lets the while loop visit every row,
                    // including the first; on an empty table the loop does not run and only _self
                    // is altered.
                    cursor.moveToPrevious();
                    while (cursor.moveToNext()) {
                        String email = cursor.getString(mailIndex);
                        // This reuses the contactsDetailTable field, so after an upgrade it holds
                        // the last account's table name until setUserTables runs again.
                        contactsDetailTable = hashTableName(email
                                + "_contacts_detail");
                        database.execSQL("ALTER TABLE " + contactsDetailTable
                                + " ADD COLUMN nickname TEXT DEFAULT ''");
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Runs after the per-account changes in the same transaction, so an ALTER failure
                // on any contacts table also leaves _self without the new column.
                database.execSQL("ALTER TABLE _self ADD COLUMN contactsNicknameVersion TEXT DEFAULT ''");
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

}
