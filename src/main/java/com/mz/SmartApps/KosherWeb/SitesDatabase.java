/*
 * Stores the site catalogue in the SQLite table "sites", one row per site keyed by id, with url,
 * name, category, last-opened time and icon. Each construction first asks SitesUpdater for a CSV
 * site list and, when one comes back, updates the default hosts and makes the table match that
 * list through updateSitesDatabase. Read methods map cursor rows to Site objects or host strings;
 * write methods upsert, edit, delete, set icons and stamp the last-opened time. The categories are
 * a fixed array whose index is the number stored in the category column.
 */
package com.mz.SmartApps.KosherWeb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class SitesDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "sites.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which drops and recreates the table,
     * discarding every row with its last-opened time and icon.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "sites";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_CATEGORY = "category";
    private static final String COLUMN_LAST = "last";
    private static final String COLUMN_ICON = "icon";
    private static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    COLUMN_ID + " INTEGER PRIMARY KEY, " +
                    COLUMN_URL + " TEXT, " +
                    COLUMN_NAME + " TEXT, " +
                    COLUMN_CATEGORY + " INTEGER, " +
                    COLUMN_LAST + " INTEGER, " +
                    COLUMN_ICON + " TEXT);";

    private Context context;

    public SitesDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;

        // The sync runs on the calling thread during construction, so each new SitesDatabase costs
        // a CSV read plus one lookup and one write per listed site.
        ArrayList<Site> sites = SitesUpdater.getSitesFromCsv(context);
        if(sites!=null) {
            SitesUpdater.updateDefaultKosherHosts(context);
            updateSitesDatabase(sites, SitesUpdater.getVersionLocalCsv());
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Called by SQLiteOpenHelper only when the database file is first created.
        db.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void addSite(Site site) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, site.getId());
        values.put(COLUMN_URL, site.getUrl());
        values.put(COLUMN_NAME, site.getName());
        values.put(COLUMN_CATEGORY, site.getCategory());
        // CONFLICT_REPLACE deletes any row with the same id and inserts a new one, so its last and
        // icon columns become NULL because they are not supplied here.
        db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void editSite(Site site) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_URL, site.getUrl());
        values.put(COLUMN_NAME, site.getName());
        values.put(COLUMN_CATEGORY, site.getCategory());
        // Unlike addSite, only url, name and category change, and last and icon are kept; no row
        // with this id means nothing changes.
        db.update(TABLE_NAME, values, COLUMN_ID + " = ?", new String[]{String.valueOf(site.getId())});
    }

    public void deleteSite(int siteId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_NAME, COLUMN_ID + " = ?", new String[]{String.valueOf(siteId)});
    }

    public ArrayList<Site> getAllSites() {
        ArrayList<Site> sites = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // No ORDER BY, so rows come back in whatever order SQLite yields.
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
                String url = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
                String name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
                int category = cursor.getInt(cursor.getColumnIndex(COLUMN_CATEGORY));
                long last = cursor.getLong(cursor.getColumnIndex(COLUMN_LAST));
                String icon = cursor.getString(cursor.getColumnIndex(COLUMN_ICON));
                Site site = new Site(id, url, name, category, last, icon);
                sites.add(site);
            }
            cursor.close();
        }
        return sites;
    }

    public void setIcon(int id, String value) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // The value is the Base64 text that Site.getIcon later decodes; an id with no row changes
        // nothing.
        values.put(COLUMN_ICON, value);

        db.update(TABLE_NAME, values, COLUMN_ID + " = ?", new String[]{String.valueOf(id)});
    }

    public ArrayList<Site> getSitesWithNullIcon() {
        ArrayList<Site> sites = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        // Only rows that have never had an icon stored, the candidates for setIcon.
        String selection = COLUMN_ICON + " IS NULL";
        String[] projection = {COLUMN_ID, COLUMN_URL, COLUMN_NAME, COLUMN_CATEGORY, COLUMN_LAST, COLUMN_ICON};

        Cursor cursor = db.query(
                TABLE_NAME, projection, selection, null, null, null, null
        );

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
                String url = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
                String name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
                int category = cursor.getInt(cursor.getColumnIndex(COLUMN_CATEGORY));
                long last = cursor.getLong(cursor.getColumnIndex(COLUMN_LAST));
                String icon = cursor.getString(cursor.getColumnIndex(COLUMN_ICON));
                Site site = new Site(id, url, name, category, last, icon);
                sites.add(site);
            }
            cursor.close();
        }

        return sites;
    }

    public int getSiteCount () {
        SQLiteDatabase db = getReadableDatabase();
        String countQuery = "SELECT COUNT(*) FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = 0;

        if (cursor != null) {
            // COUNT(*) always yields exactly one row, so column 0 is the row count, 0 for an empty
            // table.
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        }

        return count;
    }

    public ArrayList<Site> getLastSites() {
        ArrayList<Site> sites = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        String[] projection = {COLUMN_ID, COLUMN_URL, COLUMN_NAME, COLUMN_CATEGORY, COLUMN_LAST, COLUMN_ICON};
        // Most recent first, at most four rows; a NULL last sorts below every number in descending
        // order, so unopened sites appear only when fewer than four were opened.
        String orderBy = COLUMN_LAST + " DESC";
        String limit = String.valueOf(4);

        Cursor cursor = db.query(
                TABLE_NAME, projection, null, null, null, null, orderBy, limit
        );

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
                String url = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
                String name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
                int category = cursor.getInt(cursor.getColumnIndex(COLUMN_CATEGORY));
                long last = cursor.getLong(cursor.getColumnIndex(COLUMN_LAST));
                String icon = cursor.getString(cursor.getColumnIndex(COLUMN_ICON));
                Site site = new Site(id, url, name, category, last, icon);
                sites.add(site);
            }
            cursor.close();
        }

        return sites;
    }

    public void updateLastColumnById(int id, long newValue) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_LAST, newValue);

        String selection = COLUMN_ID + " = ?";
        String[] selectionArgs = { String.valueOf(id) };

        // An id with no row updates nothing and raises no error.
        db.update(TABLE_NAME, values, selection, selectionArgs);
    }

    public ArrayList<Site> getSitesByCategory(int id) {
        ArrayList<Site> sites = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String[] projection = {COLUMN_ID, COLUMN_URL, COLUMN_NAME, COLUMN_CATEGORY, COLUMN_LAST, COLUMN_ICON};
        String selection = COLUMN_CATEGORY + " = ?";
        // Bound as text, but the INTEGER affinity of the category column makes "3" compare equal
        // to a stored 3.
        String[] selectionArgs = { String.valueOf(id) };

        Cursor cursor = db.query(
                TABLE_NAME, projection, selection, selectionArgs, null, null, null
        );

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int siteId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
                String url = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
                String name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
                int category = cursor.getInt(cursor.getColumnIndex(COLUMN_CATEGORY));
                long last = cursor.getLong(cursor.getColumnIndex(COLUMN_LAST));
                String icon = cursor.getString(cursor.getColumnIndex(COLUMN_ICON));
                Site site = new Site(siteId, url, name, category, last, icon);
                sites.add(site);
            }
            cursor.close();
        }

        return sites;
    }

    /**
     * Keeps only the host of each stored url, dropping scheme, port and path; values java.net.URL
     * cannot parse, such as ones without a scheme, are skipped after their stack trace is printed.
     */
    public ArrayList<String> getAllHosts(){
        ArrayList<String> urls = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String[] projection = {COLUMN_URL};
        Cursor cursor = db.query(TABLE_NAME, projection, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String url = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
                try {
                    URL url1 = new URL(url);
                    urls.add(url1.getHost());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }
        return urls;
    }

    /**
     * Makes the table match the given list: each site is updated in place when its id exists,
     * keeping last and icon, or inserted otherwise; then every row whose id is not in the list is
     * deleted, and the version is recorded last.
     */
    public void updateSitesDatabase(ArrayList<Site> sites, int version) {
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<Integer> siteIds = new ArrayList<>();
        String userId = RequestsActivity.getUserId(context);
        MyRequestActivity.RequestDatabaseHelper myRequestDatabaseHelper = new MyRequestActivity.RequestDatabaseHelper(context);
        for (Site site : sites) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_URL, site.getUrl());
            values.put(COLUMN_NAME, site.getName());
            values.put(COLUMN_CATEGORY, site.getCategory());
            // Every site passed here needs a non-null request id; one starting with the id from
            // RequestsActivity.getUserId marks the matching request as approved.
            if(site.getRequestId().startsWith(userId)){
                myRequestDatabaseHelper.setApprovedByRequestId(site.getRequestId(), true);
            }
            Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_ID},
                    COLUMN_ID + " = ?", new String[]{String.valueOf(site.getId())},
                    null, null, null);

            if (cursor.moveToFirst()) {
                db.update(TABLE_NAME, values, COLUMN_ID + " = ?", new String[]{String.valueOf(site.getId())});
            } else {
                // Inserted with the source list's id so later syncs find the same row.
                values.put(COLUMN_ID, site.getId());
                db.insert(TABLE_NAME, null, values);
            }
            cursor.close();

            siteIds.add(site.getId());
        }
        // Ids are ints, so joining needs no quoting: after syncing ids 1, 2 and 5 this runs DELETE
        // FROM sites WHERE id NOT IN (1,2,5), removing any other row, including one added through
        // addSite.
        db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + COLUMN_ID + " NOT IN ("
                + TextUtils.join(",", siteIds) + ")");

        // Reached only when every write above finished without an exception, so a failure earlier
        // leaves the previous version recorded.
        SitesUpdater.setCurrentVersion(context, version);
    }

    public static Category[] getAllCategories() {
        // A new array on each call with sixteen entries; the position, 0 to 15, is the number
        // stored in the category column and passed as the "category" extra.
        return new Category[] {
                new Category("חדשות", R.drawable.news),
                new Category("יהדות", R.drawable.judaism),
                new Category("לימודים",R.drawable.study),
                new Category("תנועות נוער", R.drawable.ic_noar),
                new Category("קניות", R.drawable.shopping),
                new Category("כלים", R.drawable.tools),
                new Category("אתרים ממשלתים", R.drawable.gov),
                new Category("מוזיקה", R.drawable.ic_music),
                new Category("פיננסי", R.drawable.ic_financial),
                new Category("בריאות", R.drawable.ic_medical),
                new Category("סרטים וסרטונים", R.drawable.ic_movie),
                new Category("תרבות ופנאי", R.drawable.ic_leisure),
                new Category("עיריות ומועצות", R.drawable.ic_council),
                new Category("עמותות", R.drawable.ic_volunteer),
                new Category("רכב", R.drawable.ic_car),
                new Category("אינטרנט כשר", R.drawable.ic_kosher),
        };
    }
}
