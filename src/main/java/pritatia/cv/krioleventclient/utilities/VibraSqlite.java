/*
 * Opens a local SQLite database with a single table of id and name. SQLiteOpenHelper calls
 * onCreate when the file does not exist yet, and onUpgrade when VERSION is higher than the stored
 * version. An upgrade drops the table and rebuilds it, so existing rows are lost and only the seed
 * row remains.
 */
package pritatia.cv.krioleventclient.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VibraSqlite extends SQLiteOpenHelper {
    /**
     * Raising this number makes every existing install run onUpgrade on its next open.
     */
    public static final int VERSION =1;
    public static final String DBNAME ="vibracart.sqlite";
    public static final String TABLE_NAME="ticket";
    public static final String ID="id";
    public static final String NAME="name";
    public VibraSqlite(Context context) {
        super(context, DBNAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createDatabase(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        String query = "DROP TABLE IF EXISTS "+TABLE_NAME;
        sqLiteDatabase.execSQL(query);
        onCreate(sqLiteDatabase);
    }

    private void createDatabase(SQLiteDatabase db) {
     // The insert below omits id, so SQLite assigns it. On a fresh table the seed row gets id 1.
     String query = "create table "+TABLE_NAME+"(id integer primary key autoincrement not null, name text );";
        db.execSQL(query);
        ContentValues values = new ContentValues();
        values.put(NAME,"Mangoes");
        // insert returns the new row id, or -1 on failure; this call ignores the result.
        db.insert(TABLE_NAME,null, values);
    }
}
