/*
 * Runs once per process before any screen, publishing static state that the rest of the app reads
 * directly. It starts Realm and opens library.db, creating its four tables if they are absent.
 * BaseActivity.onCreate later rewrites the mIsPortrait value set here; the other fields keep the
 * values set here. Code that uses mSharedDB or mFolderPath depends on this method having run
 * first.
 */
package com.evmerix.core;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;

import com.evmerix.ds.Size;

import java.io.File;

import io.realm.Realm;

/**
 * The application: sets the app-wide values, Realm and the SQLite library before any screen opens.
 */
public class AppContext extends Application {

    public static Context mcontext;
    public static boolean mIsPortrait;
    public static boolean mIsTablet;
    public static Size mThumbSize;
    public static String mFolderPath;
    /**
     * One open connection, shared by Bookmark, Document and Link; it is not closed here.
     */
    public static SQLiteDatabase mSharedDB;

    /**
     * The page table's column order is the one Page reads by position (column 3 is document_id).
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS document (_id INTEGER PRIMARY KEY AUTOINCREMENT, doc_id TEXT, title TEXT,"
                    + " page_count INTEGER, base_url TEXT, thumb_url TEXT, page_url TEXT, page_hires_url TEXT,"
                    + " thumb_image_path TEXT, full_image_path TEXT, publish_date TEXT, download_status INTEGER DEFAULT 1)",
            "CREATE TABLE IF NOT EXISTS page (_id INTEGER PRIMARY KEY AUTOINCREMENT, page_id TEXT, page_index INTEGER,"
                    + " document_id INTEGER, thumb_image_name TEXT, normal_image_name TEXT, hires_image_name TEXT,"
                    + " thumb_image_path TEXT, full_image_path TEXT, width INTEGER, height INTEGER,"
                    + " has_links INTEGER DEFAULT 0, version INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS link (_id INTEGER PRIMARY KEY AUTOINCREMENT, page_id INTEGER, start_x INTEGER,"
                    + " start_y INTEGER, width INTEGER, height INTEGER, color TEXT, link_type INTEGER, url TEXT, opacity REAL)",
            "CREATE TABLE IF NOT EXISTS bookmark (_id INTEGER PRIMARY KEY AUTOINCREMENT, document_id TEXT,"
                    + " document_title TEXT, page INTEGER, text TEXT)"
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mcontext = getApplicationContext();
        Realm.init(this);

        Configuration configuration = getResources().getConfiguration();
        // A smallest width of 600dp or more counts as a tablet, whatever the orientation at
        // launch.
        mIsTablet = configuration.smallestScreenWidthDp >= 600;
        mIsPortrait = configuration.orientation != Configuration.ORIENTATION_LANDSCAPE;

        // Thumbnail strip cells in portrait; landscape swaps width and height.
        float density = getResources().getDisplayMetrics().density;
        // Sizes in dp are scaled to pixels: at density 2.0 a tablet cell is 240 by 320 pixels and
        // a phone cell is 180 by 240.
        mThumbSize = mIsTablet ? new Size((int) (120 * density), (int) (160 * density))
                : new Size((int) (90 * density), (int) (120 * density));

        // Ends with the separator, so callers append a file name directly, as RLMDocument and
        // RLMPage do.
        mFolderPath = getFilesDir().getAbsolutePath() + File.separator;

        mSharedDB = openOrCreateDatabase("library.db", MODE_PRIVATE, null);
        // IF NOT EXISTS lets these statements run at every launch without error; a table that
        // already exists is left unchanged, so new columns are not added to it.
        for (String statement : SCHEMA) {
            mSharedDB.execSQL(statement);
        }
    }
}
