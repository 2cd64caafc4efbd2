package cn.seldanix.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The favourite channels, by code, in SeldanixLiveDB's table mychannel.
 */
public class CollectionDao {
    /**
     * Every call opens its database through this helper, which is created once per dao.
     */
    private final SeldanixLiveDB db;

    public CollectionDao(Context context) {
        db = new SeldanixLiveDB(context);
    }

    /** Codes of all favourite channels, in the order they were stored. */
    public ArrayList<String> getCodes() {
        ArrayList<String> codes = new ArrayList<>();
        SQLiteDatabase database = db.getReadableDatabase();
        try (Cursor cursor = database.rawQuery("select code from mychannel", null)) {
            while (cursor.moveToNext()) {
                codes.add(cursor.getString(0));
            }
        }
        return codes;
    }

    /** Deletes the favourite with this code. */
    public void delete(String code) {
        db.getWritableDatabase().delete("mychannel", "code=?", new String[]{code});
    }
}
