/*
 * Shows the user's submitted site requests in a two-tab list backed by a local SQLite table, with
 * a button that opens the request dialog. RequestDatabaseHelper stores Request rows and reads them
 * back newest first. RequestAdapter binds those rows to list items, and the tab listener swaps the
 * adapter's list between all requests and approved ones. The helper and the activity share the
 * "requestUpdate" boolean in the "file1" preferences: marking a request approved sets it, and
 * opening this screen clears it. Each helper method that reads or writes rows opens a database
 * handle and closes it before returning.
 */
package com.mz.SmartApps.KosherWeb;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class MyRequestActivity extends AppCompatActivity {
    FloatingActionButton addBtn;
    private TabLayout tabLayout;
    /**
     * Shared by onCreate and the tab listener, which queries it again on every tab change instead
     * of caching the lists.
     */
    RequestDatabaseHelper requestDB;
    private ListView listView;
    RequestAdapter requestAdapter;
    AdView banner;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_request);
        setTitle("הבקשות שלי");
        tabLayout = findViewById(R.id.tabLayoutMR);
        listView = findViewById(R.id.listViewMR);
        addBtn = findViewById(R.id.add_site_btn3);
        banner = findViewById(R.id.banner_request);

        new AdManager(this).showBanner(banner);

        requestDB = new RequestDatabaseHelper(this);

        // The list starts on the first tab, so it is loaded with every stored row; the tab
        // listener later replaces this list through updateArr.
        requestAdapter = new RequestAdapter(this, requestDB.getAllRequests());
        listView.setAdapter(requestAdapter);

        // getEmptyView attaches its text view to the content before returning it, and the ListView
        // then shows that view only while the adapter's isEmpty returns true.
        listView.setEmptyView(getEmptyView());

        setTabLayout();

        // Opening this screen consumes the pending-update flag;
        // RequestDatabaseHelper.setApprovedByRequestId raises it again on the next status change.
        clearRequestUpdate();

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogManager.openRequestSiteDialog(MyRequestActivity.this, null);
            }
        });
    }

    /**
     * Builds a centred message that fills the whole content area. addContentView places it in the
     * window so that the ListView can toggle its visibility as the empty view; without it the view
     * would never appear.
     */
    private View getEmptyView() {
        TextView textView = new TextView(this);
        textView.setText(Html.fromHtml("<b>ריק כאן לבנתייים</b><br>הגש בקשה באמצעות כפתור ה '+' בתחתית המסך"));
        textView.setTextColor(Color.BLACK);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(16f);
        addContentView(textView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return textView;
    }

    private void clearRequestUpdate(){
        // Reading first skips a disk write when the flag is already false. commit writes
        // synchronously, so the flag is cleared before onCreate continues.
        SharedPreferences sp = getSharedPreferences("file1", MODE_PRIVATE);
        boolean updateRequests = sp.getBoolean("requestUpdate", false);
        if(updateRequests) {
            SharedPreferences.Editor spe = sp.edit();
            spe.putBoolean("requestUpdate", false);
            spe.commit();
        }
    }

    /**
     * Each tab carries an id that the listener reads instead of the tab position: id 1 loads
     * approved requests, and any other id loads all requests.
     */
    private void setTabLayout(){
        TabLayout.Tab tabMyRequests = tabLayout.newTab().setText("הבקשות שלי").setId(0);
        TabLayout.Tab tabApprovedReq = tabLayout.newTab().setText("בקשות שאושרו").setId(1);
        tabLayout.addTab(tabMyRequests);
        tabLayout.addTab(tabApprovedReq);

        // Only a change of selection reloads the list; the unselected and reselected callbacks are
        // empty, so tapping the current tab again does not refresh it.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if(tab.getId() == 1)
                    requestAdapter.updateArr(requestDB.getAllApprovedRequests());
                else
                    requestAdapter.updateArr(requestDB.getAllRequests());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Back starts HomeActivity and then finishes this screen, rather than simply returning to
     * whatever started it.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(MyRequestActivity.this, HomeActivity.class));
        finish();
    }

    // RequestDatabaseHelper Class
    public static class RequestDatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "RequestDB";
        /**
         * onUpgrade has an empty body, so raising this version would leave an existing table as it
         * is.
         */
        private static final int DATABASE_VERSION = 1;

        private static final String TABLE_REQUESTS = "requests";
        private static final String COLUMN_ID = "id";
        /**
         * request_id is UNIQUE, so inserting a repeated id makes insertOrThrow fail and addRequest
         * return false.
         */
        private static final String COLUMN_REQUEST_ID = "request_id";
        private static final String COLUMN_SITE_NAME = "site_name";
        private static final String COLUMN_SITE_URL = "site_url";
        private static final String COLUMN_DETAILS = "details";
        private static final String COLUMN_TIME = "time";
        private static final String COLUMN_APPROVED = "approved";
        private static final String COLUMN_LEVEL = "level";

        /**
         * Kept for setUpdateMyRequests, which writes the shared preference flag through it.
         */
        private Context context;

        public RequestDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String createTable = "CREATE TABLE " + TABLE_REQUESTS + "("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + COLUMN_REQUEST_ID + " TEXT UNIQUE,"
                    + COLUMN_SITE_NAME + " TEXT,"
                    + COLUMN_SITE_URL + " TEXT,"
                    + COLUMN_DETAILS + " TEXT,"
                    + COLUMN_TIME + " INTEGER,"
                    + COLUMN_APPROVED + " INTEGER,"
                    + COLUMN_LEVEL + " INTEGER" + ")";
            db.execSQL(createTable);
        }

        /**
         * Returns true only when a row is inserted. insertOrThrow raises SQLException on a
         * constraint failure such as a repeated request_id; the empty catch leaves i at -1, so
         * that case returns false. approved is stored as 1 or 0 because the column is INTEGER, and
         * the readers compare it against 1.
         */
        public boolean addRequest(Request request) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(COLUMN_REQUEST_ID, request.getRequestId());
            values.put(COLUMN_SITE_NAME, request.getSiteName());
            values.put(COLUMN_SITE_URL, request.getSiteUrl());
            values.put(COLUMN_DETAILS, request.getDetails());
            values.put(COLUMN_TIME, request.getTime());
            values.put(COLUMN_APPROVED, request.isApproved() ? 1 : 0);

            long i = -1;
            try {
                i = db.insertOrThrow(TABLE_REQUESTS, null, values);
            } catch (SQLException e) {}
            db.close();
            return i != -1;
        }

        /**
         * Builds one Request per row and turns the INTEGER approved column back into a boolean (1
         * is true, any other value false). It then reverses the list: rows that the cursor returns
         * as A, B, C come back as C, B, A.
         */
        public ArrayList<Request> getAllRequests() {
            ArrayList<Request> requests = new ArrayList<>();

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query(TABLE_REQUESTS, null, null, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    String requestId = cursor.getString(cursor.getColumnIndex(COLUMN_REQUEST_ID));
                    String siteName = cursor.getString(cursor.getColumnIndex(COLUMN_SITE_NAME));
                    String siteUrl = cursor.getString(cursor.getColumnIndex(COLUMN_SITE_URL));
                    String details = cursor.getString(cursor.getColumnIndex(COLUMN_DETAILS));
                    long time = cursor.getLong(cursor.getColumnIndex(COLUMN_TIME));
                    boolean approved = cursor.getInt(cursor.getColumnIndex(COLUMN_APPROVED)) == 1;

                    Request request = new Request(requestId, siteName, siteUrl, details, time, approved);
                    requests.add(request);
                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();

            Collections.reverse(requests); // Reverse the order of requests (newest first).
            return requests;
        }

        /**
         * Uses the same row mapping as getAllRequests, but filters on approved = "1". The bound
         * text argument compares as the number 1 because the column has INTEGER affinity.
         */
        public ArrayList<Request> getAllApprovedRequests() {
            ArrayList<Request> approvedRequests = new ArrayList<>();

            SQLiteDatabase db = this.getReadableDatabase();
            String selection = COLUMN_APPROVED + " = ?";
            String[] selectionArgs = { "1" }; // 1 indicates true (approved)

            Cursor cursor = db.query(TABLE_REQUESTS, null, selection, selectionArgs, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    String requestId = cursor.getString(cursor.getColumnIndex(COLUMN_REQUEST_ID));
                    String siteName = cursor.getString(cursor.getColumnIndex(COLUMN_SITE_NAME));
                    String siteUrl = cursor.getString(cursor.getColumnIndex(COLUMN_SITE_URL));
                    String details = cursor.getString(cursor.getColumnIndex(COLUMN_DETAILS));
                    long time = cursor.getLong(cursor.getColumnIndex(COLUMN_TIME));
                    boolean approved = cursor.getInt(cursor.getColumnIndex(COLUMN_APPROVED)) == 1;

                    Request request = new Request(requestId, siteName, siteUrl, details, time, approved);
                    approvedRequests.add(request);
                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();

            Collections.reverse(approvedRequests); // Reverse the order of requests (newest first).
            return approvedRequests;
        }

        /**
         * Does nothing once a request is already approved, so this method never sets an approved
         * row back to pending. In every other case it raises the shared update flag before
         * writing, even when approved is false or no row has this request_id, because
         * isRequestApproved returns false for a missing row. The update matches on the unique
         * request_id, so at most one row changes.
         */
        public void setApprovedByRequestId(String requestId, boolean approved) {
            if (isRequestApproved(requestId))
                return;
            setUpdateMyRequests();
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(COLUMN_APPROVED, approved ? 1 : 0);

            String selection = COLUMN_REQUEST_ID + " = ?";
            String[] selectionArgs = { requestId };

            db.update(TABLE_REQUESTS, values, selection, selectionArgs);
            db.close();
        }

        /**
         * commit writes synchronously, so the flag is stored before the row update runs.
         * MyRequestActivity.clearRequestUpdate reads and resets the same key in the same file.
         */
        private void setUpdateMyRequests() {
            SharedPreferences sp = context.getSharedPreferences("file1", MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putBoolean("requestUpdate", true);
            spe.commit();
        }

        /**
         * Returns false both for a pending request and for an id with no row, because isApproved
         * keeps its default when the cursor is empty. It closes the database before returning, so
         * the caller then opens a fresh writable handle.
         */
        private boolean isRequestApproved(String requestId) {
            SQLiteDatabase db = this.getReadableDatabase();
            String selection = COLUMN_REQUEST_ID + " = ?";
            String[] selectionArgs = { requestId };
            String[] columns = { COLUMN_APPROVED };

            Cursor cursor = db.query(TABLE_REQUESTS, columns, selection, selectionArgs, null, null, null);

            boolean isApproved = false;
            if (cursor.moveToFirst()) {
                int approvedIndex = cursor.getColumnIndex(COLUMN_APPROVED);
                isApproved = cursor.getInt(approvedIndex) == 1;
            }

            cursor.close();
            db.close();

            return isApproved;
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
    // Request Class
    public static class Request{
        private String requestId;
        private String siteName;
        private String siteUrl;
        private String details;
        private boolean approved;
        /**
         * Epoch milliseconds; RequestsActivity fills it from System.currentTimeMillis when it
         * saves a submitted request.
         */
        private long time;

        public Request(String requestId, String siteName, String siteUrl, String details, long time, boolean approved) {
            this.siteName = siteName;
            this.siteUrl = siteUrl;
            this.details = details;
            this.time = time;
            this.approved = approved;
            this.requestId = requestId;
        }

        public String getRequestId() {
            return requestId;
        }
        public String getSiteName() {
            return siteName;
        }
        public String getSiteUrl() {
            return siteUrl;
        }
        public String getDetails() {
            return details;
        }
        public boolean isApproved() {
            return approved;
        }
        public long getTime() {
            return time;
        }
        /**
         * Formats the stored milliseconds in the device's time zone and locale as
         * day/month/four-digit year followed by 24-hour time. A new formatter is built on each
         * call.
         */
        public String getTimeDate() {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            Date date = new Date(time);
            return sdf.format(date);
        }
        public void setApproved(boolean approved) {
            this.approved = approved;
        }
    }

    //RequestAdapter Class
    public class RequestAdapter extends BaseAdapter {
        /**
         * Replaced as a whole by updateArr. The adapter holds the reference it is given, so it
         * reads whatever list the caller passed in.
         */
        private ArrayList<Request> requestList;
        private Context context;

        public RequestAdapter(Context context, ArrayList<Request> requestList) {
            this.context = context;
            this.requestList = requestList;
        }

        @Override
        public boolean isEmpty() {
            // Treats a null list as empty, so the ListView shows the empty view in that case.
            return requestList == null || requestList.isEmpty();
        }

        @Override
        public int getCount() {
            return requestList.size();
        }

        @Override
        public Object getItem(int position) {
            return requestList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids change whenever the list is replaced or
            // reordered.
            return position;
        }

        /**
         * Reuses convertView when the ListView supplies a recycled row. Every visible property,
         * including visibility and text colour, is therefore set on each call, so no value from a
         * previous item carries over.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_request, parent, false);
            }

            Request request = requestList.get(position);

            TextView siteNameTextView = convertView.findViewById(R.id.siteNameTextView);
            TextView siteUrlTextView = convertView.findViewById(R.id.siteUrlTextView);
            TextView detailsTextView = convertView.findViewById(R.id.detailsTextView);
            TextView approvedTextView = convertView.findViewById(R.id.approvedTextView);
            TextView timeTextView = convertView.findViewById(R.id.timeTextView);

            siteNameTextView.setText(request.getSiteName());
            siteUrlTextView.setText(request.getSiteUrl());
            detailsTextView.setText(request.getDetails());
            timeTextView.setText(request.getTimeDate());

            // Null or empty fields are hidden so the item collapses instead of showing blank
            // lines. Each branch sets visibility explicitly because a recycled view may have been
            // hidden for an earlier item.
            if(request.getSiteName() == null || request.getSiteName().isEmpty())
                siteNameTextView.setVisibility(View.GONE);
            else
                siteNameTextView.setVisibility(View.VISIBLE);
            if(request.getSiteUrl() == null || request.getSiteUrl().isEmpty())
                siteUrlTextView.setVisibility(View.GONE);
            else
                siteUrlTextView.setVisibility(View.VISIBLE);
            if(request.getDetails() == null || request.getDetails().isEmpty())
                detailsTextView.setVisibility(View.GONE);
            else
                detailsTextView.setVisibility(View.VISIBLE);



            // Approved rows are green; pending rows are set back to black, which also undoes the
            // green that a recycled view may still carry.
            approvedTextView.setText(request.isApproved() ? "אושר" : "בהמתנה");
            if(request.isApproved())
                approvedTextView.setTextColor(Color.GREEN);
            else
                approvedTextView.setTextColor(Color.BLACK);

            return convertView;
        }

        /**
         * Swaps in the new list and runs notifyDataSetChanged on the UI thread, so a caller on
         * another thread can use it. As an inner class it reaches the activity's runOnUiThread,
         * which runs the notification at once when it is already called on the UI thread.
         */
        public void updateArr(ArrayList<Request> requestList) {
            this.requestList = requestList;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }
}
