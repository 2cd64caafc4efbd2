/*
 * Opens or creates the SQLite file videohistory.db at schema version 1 and creates its
 * video_history_list table on first open.
 */
package cn.seldanix.process_utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    public DBHelper(Context context) {
        super(context, "videohistory.db", null, 1);
    }

//这个方法在创建数据库的时候就创建好
    @Override
    public void onCreate(SQLiteDatabase db) {
      // Runs only when the database file does not exist yet; _id is filled in automatically on
      // each insert.
      db.execSQL("create table video_history_list(_id integer PRIMARY KEY AUTOINCREMENT, poster_url char, sid char, title char, duration integer"
          + ", score integer)");

    }
    @Override
    public void onUpgrade(SQLiteDatabase db,
                          int oldVersion, int newVersion) {
    //这个方法用在数据库升级时用，当初始化一个DBHelper，传入版本号，
    //这个版本号和之前创建的版本号一比较就知道是不是要进行升级了
    }
}
