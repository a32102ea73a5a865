package com.mz.SmartApps.KosherWeb;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads favicons for the sites in the first list passed to execute() and stores them in
 * SitesDatabase as Base64 PNG strings.
 */
public class FaviconDownloader extends AsyncTask<ArrayList<Site>, Integer, Void> {
    OnFinishDownloadFavicon onFinishDownloadFavicon;
    private Context context;
    SitesDatabase sitesDatabase;
    private ProgressDialog progressDialog;
    private boolean isDestroyed;

    public interface OnFinishDownloadFavicon{
        void onFinish();
    }
    public FaviconDownloader(Context context, OnFinishDownloadFavicon onFinishDownloadFavicon) {
        this.context = context;
        sitesDatabase = new SitesDatabase(context);
        this.onFinishDownloadFavicon = onFinishDownloadFavicon;
    }

    // הפעולה שתתבצע לפני התחלת הרצת התהליך
    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context, R.style.CustomAlertDialogStyle);
        progressDialog.setTitle("מוריד נתונים...");
        progressDialog.setMessage("נא המתן");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        // The progress dialog is shown only until one run has finished, using the
        // "firstDownloading" flag in the same "file1" preferences.
        if(isFirst(context))
            progressDialog.show();
    }

    @Override
    protected final Void doInBackground(ArrayList<Site>... lists) { // בפעולה זו מבוצעות הפעולות הכבדות
        ArrayList<Site> array = lists[0];

        int amount = array.size();
        String curUrl;
        int progress=0;
        for (int i = 0; i < amount; i++) {
            Bitmap favicon=null;
            curUrl = array.get(i).getUrl();
            try {
                favicon = downloadIconFromUrl(curUrl);
            } catch (IOException e) {
                if(e.getMessage()!=null)
                    if(e.getMessage().startsWith("https://"))
                        sitesDatabase.setIcon(array.get(i).getId(), "null");//סימון שלא נמצא אייקון לאתר
            }
            // decodeStream returns null for data it cannot decode, and in that case nothing is
            // saved.
            if (favicon != null) {//נשמור את ה favicon
                sitesDatabase.setIcon(array.get(i).getId(), bitmap2string(favicon));
            }

            progress = ((i+1));
            publishProgress(progress, amount);

        }
        return null;//אין החזרת ערך
    }

    // הפעולה שתתבצע כל פעם שמעדכנים את ההתקדמות
    @Override
    protected void onProgressUpdate(Integer... values) {
        // Converts to a percentage. For example, 3 of 12 sites gives 25.
        int progress = (int) (((float)values[0]/values[1])*100);
        progressDialog.setProgress(progress);
    }

    // הפעולה שתתבצע בסיום הקריאה לטעינה, ובתוכה מודיעים על הסיום
    @Override
    protected void onPostExecute(Void unused) {
        if(progressDialog.isShowing() && !isDestroyed)//אם המסך ריק כי עברו ממנו, ועושים ליצירה לא יוצא דייאלוג באמצע מסך אחר בגלל זה
            progressDialog.dismiss();
        if (!isDestroyed)// the callback's views and dialogs belong to the screen
            onFinishDownloadFavicon.onFinish();
        // This is set after any finished run, even one where every download failed.
        setNoFirst(context);
    }
    public void setDestroyed(boolean destroyed) {
        isDestroyed = destroyed;
    }

    //פעולה המקבלת קישור ומורידה את ה favicon
    private Bitmap downloadIconFromUrl(String urlString) throws IOException {
        URL url = new URL("https://www.google.com/s2/favicons?sz=128&domain_url="+urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();
        return BitmapFactory.decodeStream(conn.getInputStream());
    }

    //פעולה להפיכת bitmap לstring
    public String bitmap2string(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        // Base64.DEFAULT inserts line breaks. The PNG format ignores the quality value of 100.
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    //מחזיר ערך בוליאני האם זו ההורדה הראשונה
    public static boolean isFirst(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("file1",
                Context.MODE_PRIVATE);
        return sharedPref.getBoolean("firstDownloading", true);
    }

    //שמירה בsharedPreferences שההורדה הראשונה הסתיימה
    public static void setNoFirst(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("file1", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putBoolean("firstDownloading", false);
        prefEditor.commit();
    }
}
