/*
 * Loads and refreshes two data sets kept in SharedPreferences: a versioned site list and a
 * newline-separated host list. Site rows come either from the bundled sites.csv asset through
 * getSitesFromCsv or from a remote copy fetched by GetSitesFromNet. Both readers skip lines until
 * a <version-sites> tag, compare its number with the version stored under "currentSitesVersion" in
 * "file1", and turn every later line into a Site through line2Site. The host list lives under
 * "kosherHosts" in "webKosher". It is seeded from the kosherHosts.txt asset and replaced by a
 * downloaded copy whenever that copy arrives non-empty.
 */
package com.mz.SmartApps.KosherWeb;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class SitesUpdater {
    public static final String URL_KOSHER_HOSTS = "https://updates.example/KosherWeb/main/kosherHosts.txt";
    /**
     * Version reported when nothing has been stored yet, so any list tagged 1 or higher counts as
     * newer on a fresh install.
     */
    public static final int CURRENT_VERSION = 0;
    /**
     * Set only by the constructor; the no-argument getCurrentVersion reads it and requires an
     * instance to have been built first.
     */
    static SharedPreferences preferences;
    private Context context;
    /**
     * Captures the digits of a tag such as <version-sites>7</version-sites>; find() lets the tag
     * sit anywhere within a line.
     */
    static Pattern patternVersionSites = Pattern.compile("<version-sites>(\\d+)</version-sites>");
    /**
     * Stays -1 until getSitesFromCsv meets the version tag, and keeps the tag's value even when
     * that call returns null.
     */
    public static int VERSION_LOCAL_CSV = -1;

    public SitesUpdater(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("file1", Context.MODE_PRIVATE);
    }

    public static int getCurrentVersion(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("file1", Context.MODE_PRIVATE);
        return preferences.getInt("currentSitesVersion", CURRENT_VERSION);
    }

    public static void setCurrentVersion(Context context, int version) {
        SharedPreferences preferences = context.getSharedPreferences("file1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("currentSitesVersion", version);
        // commit() writes synchronously, so a getCurrentVersion call right after this sees the new
        // value.
        editor.commit();
    }

    public static int getCurrentVersion() {
        // Requires an earlier SitesUpdater construction, since until then preferences is null.
        return preferences.getInt("currentSitesVersion", CURRENT_VERSION);
    }


    public static int getVersionLocalCsv(){
        return VERSION_LOCAL_CSV;
    }

    // Returns null when the bundled list is not newer than the stored version.
    public static ArrayList<Site> getSitesFromCsv(Context context) {
        ArrayList<Site> sites = new ArrayList<>();
        AssetManager assetManager = context.getAssets();
        try (InputStream inputStream = assetManager.open("sites.csv");
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            // Lines before the version tag are skipped and only lines after it are parsed as rows;
            // an asset with no tag ends the loop with an empty list rather than null.
            boolean isSitesStart = false;
            while ((line = reader.readLine()) != null) {
                if (!isSitesStart) {
                    Matcher matcher = patternVersionSites.matcher(line);
                    if (matcher.find()) {
                        isSitesStart = true;
                        VERSION_LOCAL_CSV = Integer.parseInt(matcher.group(1));
                        // Example: with stored version 3, a tag of 5 goes on to parse the rows,
                        // while a tag of 3 returns null at once.
                        if (VERSION_LOCAL_CSV <= getCurrentVersion(context)) {
                            return null;
                        }
                    }
                } else {
                    // Only IOException is caught below, so a NumberFormatException or
                    // ArrayIndexOutOfBoundsException thrown by line2Site leaves this method.
                    sites.add(line2Site(line));
                }
            }
        } catch (IOException e) {
            // A read error returns the rows gathered so far, which may be an empty list.
            e.printStackTrace();
        }
        return sites;
    }

    /**
     * Overwrites the stored host list with the bundled text every time, unlike
     * getDefaultKosherHosts, which only seeds it when nothing is stored.
     */
    public static void updateDefaultKosherHosts(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("webKosher", Context.MODE_PRIVATE);
        String kosherHostsText = readAssestText(context, "kosherHosts.txt");
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("kosherHosts", kosherHostsText);
        editor.commit();
    }

    public static String[] getDefaultKosherHosts(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("webKosher", Context.MODE_PRIVATE);
        String kosherHostsText = preferences.getString("kosherHosts", null);
        // Only the first use seeds from the asset; later calls return whatever was stored,
        // including a downloaded list.
        if (kosherHostsText == null) {
            kosherHostsText = readAssestText(context, "kosherHosts.txt");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("kosherHosts", kosherHostsText);
            editor.commit();
        }
        // The stored text ends in a newline and split drops trailing empty strings, so
        // "a.com\nb.com\n" gives two hosts; empty text gives one empty string.
        return kosherHostsText.split("\n");
    }

    private static String readAssestText(Context context, String fileName) {
        AssetManager assetManager = context.getAssets();
        StringBuilder text = new StringBuilder();
        try (InputStream inputStream = assetManager.open(fileName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is re-terminated with "\n", the separator getDefaultKosherHosts splits
                // on.
                text.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text.toString();
    }

    public static void updateDefaultKosherHostsFromNet(Context context) {
        // Fetched on the caller's thread before the background work starts; the Runnable uses it
        // only to write.
        SharedPreferences preferences = context.getSharedPreferences("webKosher", Context.MODE_PRIVATE);
        // Runs on AsyncTask's shared executor and returns at once; nothing reports completion back
        // to the caller.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                StringBuilder textData = new StringBuilder();
                try {
                    URL url = new URL(URL_KOSHER_HOSTS);
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            textData.append(line).append("\n");
                        }
                    }
                } catch (IOException e) {
                    Log.e("outputmz", "Error fetching text data: " + e.getMessage());
                    textData.setLength(0);// a list cut off midway is not saved
                }
                // A failed request, a read cut off midway, a non-200 response or an empty body
                // leaves the stored host list untouched.
                if (!textData.toString().isEmpty()) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("kosherHosts", textData.toString());
                    editor.commit();
                }
            }
        });
    }


    /**
     * Downloads the remote sites.csv off the main thread and hands the result to the callback on
     * the main thread; like any AsyncTask, an instance can be executed once.
     */
    public static class GetSitesFromNet extends AsyncTask<Void, Void, ArrayList<Site>> {
        private static final String CSV_URL = "https://updates.example/KosherWeb/main/sites.csv";

        public interface OnGetKosherSites {
            void onGetData(boolean needUpdate, ArrayList<Site> sites, int versionNum);
        }

        OnGetKosherSites onGetKosherSites;
        Context context;
        /**
         * Written in doInBackground and read in onPostExecute. Stays false when the request fails
         * or the remote version is not newer, and is false again when the read breaks off.
         */
        boolean needUpdate = false;
        /**
         * Holds the remote tag's number once seen; stays -1 when the request fails or no tag is
         * read.
         */
        int versionNum = -1;

        public GetSitesFromNet(OnGetKosherSites onGetKosherSites, Context context) {
            this.onGetKosherSites = onGetKosherSites;
            this.context = context;
        }

        @Override
        protected ArrayList<Site> doInBackground(Void... voids) {
            ArrayList<Site> sites = new ArrayList<>();
            try {
                URL url = new URL(CSV_URL);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // needUpdate doubles as the tag-seen flag: once the remote version beats
                        // the stored one, every later line is parsed as a row.
                        if (!needUpdate) {
                            Matcher matcher = patternVersionSites.matcher(line);
                            if (matcher.find()) {
                                versionNum = Integer.parseInt(matcher.group(1));
                                // Example: stored version 3 and remote tag 4 set needUpdate and
                                // parse the rows; a remote tag of 3 stops reading with an empty
                                // list.
                                if (versionNum > getCurrentVersion(context)) {
                                    needUpdate = true;
                                } else {
                                    break;// onPostExecute reports needUpdate false
                                }
                            }
                        } else {
                            sites.add(line2Site(line));
                        }
                    }
                } else {
                    // A non-200 response returns an empty list with needUpdate false.
                    Log.e("outputmz", "Failed to fetch CSV data. Response code: " + responseCode);
                }
            } catch (IOException e) {
                Log.e("outputmz", "Error fetching CSV data: " + e.getMessage());
                needUpdate = false;// a list cut off midway is no update
            }
            return sites;
        }

        @Override
        protected void onPostExecute(ArrayList<Site> sites) {
            // Runs on the main thread, so the callback may touch views; sites can still hold rows
            // with needUpdate false when an IOException struck after rows were added.
            onGetKosherSites.onGetData(needUpdate, sites, versionNum);
        }
    }

    /**
     * Shows a long toast with a custom layout near the top of the screen, 50 pixels down, starting
     * its image animation before showing it.
     */
    public static void showSucceedToastMsg(Context context) {
        // The cast requires an Activity context; any other Context throws ClassCastException.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast, null);
        ImageView vAnimation = layout.findViewById(R.id.vImg_toast);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.draw_v_animation);
        vAnimation.startAnimation(animation);
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.TOP, 0, 50);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }


    public static Site line2Site(String line) {
        // Expected row is name,url,id,category,requestId, for example "A,https://a.com,1,0,x".
        // The limit -1 keeps trailing empty fields, so an empty fifth field gives an empty requestId.
        String[] parts = line.split(",", -1);
        // Strips a U+FEFF byte order mark that a UTF-8 file can carry at the start of its text.
        String siteName = parts[0].replace("\uFEFF", "");
        String hostUrl = parts[1];
        int id = Integer.parseInt(parts[2]);
        int category = Integer.parseInt(parts[3]);
        String requestId = parts[4];
        Site site = new Site(id, hostUrl, siteName, category);
        site.setRequestId(requestId);
        return site;
    }
}
