/*
 * Stores the search app's local data in one SQLite file: favorite and recent listing codes, saved
 * "my markets" queries, search keywords ranked by use, a photo cache and per-instance key/value
 * state. The constructor opens the database through the nested OpenHelper, which creates any
 * missing tables, then compiles the insert, count and cleanup statements once for reuse. Read
 * methods turn query cursors into model objects and always close the cursor; write methods either
 * bind a compiled statement or use the database's update and delete helpers. Everything depends on
 * the single open connection, so no method works after close().
 */
package org.vp.android.apps.search.common.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.vp.android.apps.search.common.model.InstanceStateItem;
import org.vp.android.apps.search.common.model.KeywordText;
import org.vp.android.apps.search.common.model.MyMarket;

/**
 * Gives access to the app's local database.
 *
 * <ul>
 *     Tables Available:
 *     <li>favorites</li>
 *     <li>recents</li>
 *     <li>my_markets</li>
 *     <li>photo_cache</li>
 *     <li>keywords</li>
 *     <li>instance_state_item</li>
 * </ul>
 *
 * @see android.database.sqlite.SQLiteOpenHelper
 */
public class DataHelper {
    private static final String _TAG = DataHelper.class.getName();

    private static final String DATABASE_NAME = "vp.db";
    /**
     * Raising this number makes the open helper run onUpgrade on devices holding an older file.
     */
    private static final int DATABASE_VERSION = 9;
    private static final String FAVORITES = "favorites";
    private static final String RECENTS = "recents";
    private static final String KEYWORDS = "keywords";
    private static final String MY_MARKETS = "my_markets";
    private static final String INSTANCE_STATE_ITEM = "instance_state_item";
    private static final String PHOTO_CACHE = "photo_cache";

    /**
     * Each insert lists its columns explicitly, and the bind calls below number the ? placeholders
     * from 1 in this same order.
     */
    private static final String INSERT_FAVORITES = "insert into "
            + FAVORITES + "(cd_MLS) values (?)";
    private static final String INSERT_RECENTS = "insert into "
            + RECENTS + "(cd_MLS) values (?)";
    private static final String INSERT_MY_MARKETS = "insert into "
            + MY_MARKETS + "(tpQuery, nmQuery, dsQuery, mapTypeSetting, drawing ) values (?, ?, ?, ?, ?)";
    private static final String INSERT_KEYWORDS = "insert into "
            + KEYWORDS + "(text, field, lastUpdated, frequency) values (?,?,?,?)";
    private static final String INSERT_INSTANCE_STATE_ITEM = "insert into "
            + INSTANCE_STATE_ITEM + "(instanceKey, key, value, created) values (?,?,?,?)";
    /**
     * Deletes the single row with the smallest id; for ids 3, 4 and 7 only row 3 goes, and an
     * empty table is left unchanged.
     */
    private static final String CLEAR_OLDEST_RECENT = "delete from "+RECENTS+" where id = (select min(id) from "+RECENTS+");";

    /**
     * These counts name their tables literally instead of using the constants above, so a table
     * rename has to update both places.
     */
    private static final String RECENTS_COUNT = "select count(*) from recents";
    private static final String FAVORITES_COUNT = "select count(*) from favorites";
    private static final String PHOTO_CACHE_COUNT = "select count(*) from photo_cache";

    /**
     * Opened writable in the constructor and shared by every method and compiled statement until
     * close().
     */
    private SQLiteDatabase db;
    private Context context;

    /**
     * Compiled once per connection and reused; a statement keeps its previous bindings, so each
     * use clears them before binding new values.
     */
    private SQLiteStatement recentsInsertStmt;
    private SQLiteStatement favoritesInsertStmt;
    private SQLiteStatement myMarketsInsertStmt;
    private SQLiteStatement keywordInsertStmt;
    private SQLiteStatement instanceStateItemInsertStmt;

    private SQLiteStatement recentsCount;
    private SQLiteStatement favoritesCount;
    private SQLiteStatement photoCacheCount;

    private SQLiteStatement clearOldestRecent;

    /**
     * Constructor
     *
     * @param context the application context
     */
    public DataHelper(Context context) {
        this.context = context;
        OpenHelper openHelper = new OpenHelper(this.context);
        // Getting the writable database is what triggers OpenHelper.onCreate or onUpgrade, so the
        // tables exist before the statements below are compiled against them.
        this.db = openHelper.getWritableDatabase();

        this.favoritesInsertStmt = this.db.compileStatement(INSERT_FAVORITES);
        this.recentsInsertStmt = this.db.compileStatement(INSERT_RECENTS);
        this.myMarketsInsertStmt = this.db.compileStatement(INSERT_MY_MARKETS);
        this.keywordInsertStmt = this.db.compileStatement(INSERT_KEYWORDS);
        this.instanceStateItemInsertStmt = this.db.compileStatement(INSERT_INSTANCE_STATE_ITEM);

        this.recentsCount = this.db.compileStatement(RECENTS_COUNT);
        this.favoritesCount = this.db.compileStatement(FAVORITES_COUNT);
        this.photoCacheCount = this.db.compileStatement(PHOTO_CACHE_COUNT);

        this.clearOldestRecent = this.db.compileStatement(CLEAR_OLDEST_RECENT);

    }

    /**
     * Selects my markets from the D.B. based on the type of markets to select.
     *
     * @param type tpQuery type
     * @return a cursor over the matching rows, newest first
     */
    private Cursor selectMyMarketsCursor(int type) {
        // The type is bound as text; SQLite converts it for comparison because tpQuery has INTEGER
        // affinity. Ordering by _id desc puts the latest inserted market first.
        Cursor cursor = db.query(MY_MARKETS, new String[]{
                        "_id", "tpQuery", "nmQuery", "dsQuery", "mapTypeSetting", "drawing"},
                "tpQuery=?",
                new String[]{"" + type},
                null, null, "_id desc");
        return cursor;
    }

    /**
     * Selects my markets from the D.B. based on the type of markets to select.
     *
     * @param type tpQuery type
     * @return the matching markets, newest first
     */
    public List<MyMarket> selectMyMarkets(int type) {
        List<MyMarket> list = new ArrayList<MyMarket>();
        Cursor cursor = selectMyMarketsCursor(type);
        try {
            if (cursor.moveToFirst()) {
                do {
                    // Cursor indexes follow the projection order in selectMyMarketsCursor, so
                    // changing that column list means changing these indexes too.
                    MyMarket myMarket = new MyMarket(
                            cursor.getInt(0),
                            cursor.getInt(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getInt(4),
                            cursor.getString(5));
                    list.add(myMarket);
                } while (cursor.moveToNext());
            }
        } finally {
            // Closing in finally releases the cursor even when building a model object throws.
            cursor.close();
        }
        return list;
    }

    private Cursor selectInstanceStateItemCursor(String instanceKey, String key) {
        Cursor cursor = db.query(INSTANCE_STATE_ITEM,
                new String[]{"_id", "instanceKey", "key", "value", "created"}, "instanceKey=? and key=?",
                new String[]{instanceKey, key},
                null, null, "created desc");
        return cursor;
    }

    private Cursor selectKeywordCursor(String field) {
        Cursor cursor = db.query(KEYWORDS,
                new String[]{"_id", "text", "field", "lastUpdated", "frequency"}, "field=?",
                new String[]{field},
                null, null, "frequency desc, lastUpdated desc");
        return cursor;
    }

    private Cursor selectKeywordCursorWithName(String name, String field) {
        Cursor cursor = db.query(KEYWORDS,
                new String[]{"_id", "text", "field", "lastUpdated", "frequency"}, "text=? and field=?",
                new String[]{name, field},
                null, null, "frequency desc, lastUpdated desc");
        return cursor;
    }

    private Cursor selectKeywordCursorWithId(long rowId) {
        Cursor cursor = db.query(KEYWORDS,
                new String[]{"_id", "text", "field", "lastUpdated", "frequency"}, "_id=?",
                new String[]{"" + rowId},
                null, null, "frequency desc, lastUpdated desc");
        return cursor;
    }

    /**
     * Returns an empty list, never null, when no keyword has this field.
     */
    public ArrayList<KeywordText> selectKeywordsWithField(String field) {
        ArrayList<KeywordText> list = new ArrayList<KeywordText>();
        Cursor cursor = selectKeywordCursor(field);
        try {
            if (cursor.moveToFirst()) {
                do {
                    KeywordText keyword = new KeywordText(
                            cursor.getLong(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getLong(3),
                            cursor.getInt(4));
                    list.add(keyword);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public KeywordText selectKeywordByName(String name, String field) {
        KeywordText keyword = null;
        Cursor cursor = selectKeywordCursorWithName(name, field);
        try {
            if (cursor.moveToFirst()) {
                // Each row overwrites the previous one, so the result is the row read last in
                // frequency-then-recency order, or null when nothing matches.
                do {
                    keyword = new KeywordText(
                            cursor.getLong(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getLong(3),
                            cursor.getInt(4));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return keyword;
    }

    /**
     * _id is the primary key, so at most one row comes back; null means no keyword has that id.
     */
    public KeywordText selectKeywordById(long id) {
        KeywordText keyword = null;
        Cursor cursor = selectKeywordCursorWithId(id);
        try {
            if (cursor.moveToFirst()) {
                do {
                    keyword = new KeywordText(
                            cursor.getLong(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getLong(3),
                            cursor.getInt(4));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return keyword;
    }

    public List<InstanceStateItem> selectInstanceStateItemsBy(String instanceKey, String key) {
        List<InstanceStateItem> list = new ArrayList<InstanceStateItem>();
        Cursor cursor = selectInstanceStateItemCursor(instanceKey, key);
        try {
            if (cursor.moveToFirst()) {
                do {
                    InstanceStateItem item = new InstanceStateItem();
                    item.setId(cursor.getLong(0));
                    item.setInstanceKey(cursor.getString(1));
                    item.setKey(cursor.getString(2));
                    item.setValue(cursor.getString(3));
                    // created is read back as milliseconds for the Date constructor, and rows
                    // arrive newest first.
                    item.setCreated(new Date(cursor.getLong(4)));

                    list.add(item);

                    VPLog.d("DataHelper", "added item with rowId: " + item.getId() + " instanceKey: " + item.getInstanceKey() + " key: " + item.getKey() + " value: " + item.getValue());
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Text, field and lastUpdated must be non-null: getTime() needs a Date and bindString rejects
     * null. Returns the new row id, or -1 if the insert fails.
     */
    public long addKeywordText(KeywordText keywordText) {
        this.keywordInsertStmt.clearBindings();
        this.keywordInsertStmt.bindString(1, keywordText.getText());
        this.keywordInsertStmt.bindString(2, keywordText.getField());
        this.keywordInsertStmt.bindLong(3, keywordText.getLastUpdated().getTime());
        this.keywordInsertStmt.bindLong(4, keywordText.getFrequency());
        return this.keywordInsertStmt.executeInsert();
    }

    /**
     * Same null rule for instanceKey, key and value; getCreatedAsEpoch supplies the number stored
     * in created.
     */
    public long saveInstanceStateItem(InstanceStateItem item) {
        this.instanceStateItemInsertStmt.clearBindings();
        this.instanceStateItemInsertStmt.bindString(1, item.getInstanceKey());
        this.instanceStateItemInsertStmt.bindString(2, item.getKey());
        this.instanceStateItemInsertStmt.bindString(3, item.getValue());
        this.instanceStateItemInsertStmt.bindLong(4, item.getCreatedAsEpoch());

        return this.instanceStateItemInsertStmt.executeInsert();
    }

    public void updateKeyword(KeywordText keyword) {
        ContentValues values = new ContentValues();
        values.put("text", keyword.getText());
        values.put("field", keyword.getField());
        values.put("lastUpdated", keyword.getLastUpdated().getTime());
        values.put("frequency", keyword.getFrequency());
        // Overwrites all four columns of the row whose _id matches; when no row has that id
        // nothing changes and no error is raised.
        db.update(KEYWORDS,
                values,
                "_id=?",
                new String[]{"" + keyword.getId()});

    }

    public int deleteKeywordText(long id) {
        // Returns how many rows were deleted, 0 or 1 since _id is unique.
        return db.delete(KEYWORDS, "_id=?", new String[]{"" + id});
    }

    /**
     * Removes every key stored under the instance key; the overload below removes just one key
     * under it.
     */
    public int deleteInstanceStateItemsWith(String instanceKey) {
        return db.delete(INSTANCE_STATE_ITEM, "instanceKey=?", new String[]{instanceKey});
    }

    public int deleteInstanceStateItemsWith(String instanceKey, String key) {
        return db.delete(INSTANCE_STATE_ITEM, "instanceKey=? AND key=?", new String[]{instanceKey, key});
    }

    // Items saved by DataManager are never removed here.
    public void deleteInstanceStateItemsOlderThan(int days) {
        Calendar c = Calendar.getInstance(Locale.getDefault());
        c.add(Calendar.DAY_OF_YEAR, days * -1);
        // The cutoff is now minus the given number of days, turned into whole seconds; with days =
        // 7 it is the current time less 604800 seconds. A negative count moves the cutoff into the
        // future.
        long time = c.getTimeInMillis()/1000;
        String createdTime = String.valueOf(time);
        // The cutoff is bound as text but compared numerically against created because of that
        // column's INTEGER affinity.
        db.delete(INSTANCE_STATE_ITEM, "created<=? AND instanceKey != ?", new String[]{createdTime, DataManager.INSTANCE_STATE_KEY});
    }

    public void deleteAllMyMarkets() {
        // A null where clause deletes every row in the table.
        db.delete(MY_MARKETS, null, null);
    }

    public void deleteMyMarkets(int type) {
        db.delete(MY_MARKETS, "tpQuery=?",
                new String[]{"" + type});
    }

    public List<String> selectAllFavorites() {
        List<String> list = new ArrayList<String>();

        // Codes are sorted as text, not numbers, so "9" comes before "10" in this descending
        // order.
        Cursor cursor = db.query(FAVORITES,
                new String[]{"cd_MLS"}, null,
                null,
                null, null, "cd_MLS desc");
        try {
            if (cursor.moveToFirst()) {
                do {
                    String cd_MLS = cursor.getString(0);
                    list.add(cd_MLS);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return list;

    }

    public void deleteAllFavorites() {
        db.delete(FAVORITES, null, null);
    }

    /**
     * Closes the compiled statements and db; after this every query on db fails. A second call
     * does nothing because isOpen() is false.
     */
    public void close() {
        if (db != null) {
            if (db.isOpen()) {
                // Each compiled statement is closed before the database that owns it.
                for (SQLiteStatement stmt : new SQLiteStatement[]{favoritesInsertStmt, recentsInsertStmt, myMarketsInsertStmt,
                        keywordInsertStmt, instanceStateItemInsertStmt, recentsCount, favoritesCount, photoCacheCount, clearOldestRecent}) {
                    stmt.close();
                }
                db.close();
            }
        }

    }

    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class OpenHelper extends SQLiteOpenHelper {
        private static final String _TAG = OpenHelper.class.getName();

        OpenHelper(Context context) {
            // Passing a null factory makes queries use the default cursor type.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Favorites and recents key on id, the other tables on _id; the queries above rely on
            // these exact column names.
            String sql = "CREATE TABLE IF NOT EXISTS " + FAVORITES + " (id INTEGER PRIMARY KEY, cd_MLS TEXT)";

            db.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS " + RECENTS + " (id INTEGER PRIMARY KEY, cd_MLS TEXT)";

            db.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS " + MY_MARKETS + " (_id INTEGER PRIMARY KEY, tpQuery INTEGER, nmQuery TEXT, dsQuery TEXT, mapTypeSetting INTEGER , drawing TEXT)";

            db.execSQL(sql);

            // image is declared not null, so a cached photo row cannot be stored without its
            // bytes.
            sql = "CREATE TABLE IF NOT EXISTS " + PHOTO_CACHE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, image blob not null)";

            db.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS " + KEYWORDS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT, field TEXT, lastUpdated INTEGER, frequency INTEGER)";

            db.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS " + INSTANCE_STATE_ITEM + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, instanceKey TEXT, key TEXT, value TEXT, created INTEGER)";

            db.execSQL(sql);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            VPLog.w("Example",
                    "Upgrading database, this will drop tables and recreate.");
            // Because every CREATE uses IF NOT EXISTS, this adds only tables missing from the
            // older file and leaves existing tables and their rows as they were.
            onCreate(db);


        }
    }
}
