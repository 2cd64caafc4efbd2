/*
 * Opens the app's SQLite database at schema version 2. It creates the mychannel and epg tables on
 * first open, and adds epg when upgrading from version 1.
 */
package cn.seldanix.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SeldanixLiveDB extends SQLiteOpenHelper {
    protected SeldanixLiveDB() {
        super(null, null, 0, null);
    }

    /** Version 2: onUpgrade from 1 adds the epg table. */
    public SeldanixLiveDB(Context context) {
        super(context, "seldanix_live.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table mychannel(code varchar(20),tabnum integer,channelnum integer)");
        db.execSQL("create table epg(code varchar(20),timems integer,day varchar(20),title varchar(20),time varchar(20))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade from version 1 creates epg, because mychannel already exists there; any
        // other oldVersion changes nothing.
        if (oldVersion == 1) {
            db.execSQL("create table epg(code varchar(20),timems integer,day varchar(20),title varchar(20),time varchar(20))");
        }
    }
}
