/*
 * Stores favourite pages as rows of page index and title in a one-table SQLite database reached
 * through an SQLiteOpenHelper. open must be called before any query. Every read orders by rowid,
 * so lists come back in the order pages were added. Titles and ids are read in separate queries
 * with the same order, so position i of both lists is the same favourite.
 */
package com.Talnelor.deepsleep.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Favourite pages (page index and title) in SQLite, in the order they were starred.
 */
public class FavoritesManager {

    private static final String TABLE = "favorites";

    private final SQLiteOpenHelper helper;
    private SQLiteDatabase db;

    public FavoritesManager(Context context) {
        helper = new SQLiteOpenHelper(context, "favorites.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // No key or unique constraint; rowid gives the insertion order the reads rely on.
                db.execSQL("CREATE TABLE " + TABLE + " (page INTEGER, title TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open() {
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    // returns the number of rows removed
    public int deleteAll() {
        // The "1" where clause deletes every row and makes delete return how many there were.
        return db.delete(TABLE, "1", null);
    }

    public List<String> getFavoriteTitles() {
        List<String> titles = new ArrayList<>();
        Cursor c = db.query(TABLE, new String[]{"title"}, null, null, null, null, "rowid");
        while (c.moveToNext())
            titles.add(c.getString(0));
        c.close();
        return titles;
    }

    public List<Integer> getFavoriteIds() {
        List<Integer> ids = new ArrayList<>();
        Cursor c = db.query(TABLE, new String[]{"page"}, null, null, null, null, "rowid");
        while (c.moveToNext())
            ids.add(c.getInt(0));
        c.close();
        return ids;
    }

    // first favourite page, or -1
    public int getStartPosition() {
        List<Integer> ids = getFavoriteIds();
        // Example: pages 3 and then 0 starred gives 3.
        return ids.isEmpty() ? -1 : ids.get(0);
    }

    public boolean isFavorite(int page) {
        // True when at least one row has this page.
        return DatabaseUtils.queryNumEntries(db, TABLE, "page = ?", new String[]{String.valueOf(page)}) > 0;
    }

    public void add(int page, String title) {
        ContentValues values = new ContentValues();
        values.put("page", page);
        values.put("title", title);
        // add does not check isFavorite, so adding a page twice stores two rows; remove then
        // deletes both.
        db.insert(TABLE, null, values);
    }

    public void remove(int page) {
        db.delete(TABLE, "page = ?", new String[]{String.valueOf(page)});
    }
}
