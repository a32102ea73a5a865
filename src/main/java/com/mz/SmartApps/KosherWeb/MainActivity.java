/*
 * Shows one web page in a WebView set up by WebViewSettings, with a URL bar, home button,
 * swipe-to-refresh, a popup of browser actions and a banner. The page comes from the intent's data
 * Uri when another app opens an http or https link; otherwise it comes from the "curl" extra set
 * by HomeActivity's search header. Ad-click links are sent once to AdWebActivity while the shared
 * "ad" preference is true. Back presses walk the WebView history, stepping over the block page,
 * before leaving the activity. File-chooser results are handed back to WebViewSettings' pending
 * upload callback.
 */
package com.mz.SmartApps.KosherWeb;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;

public class MainActivity extends AppCompatActivity {
    WebView web;
    Button menu_btn;
    ProgressBar pbww;
    TextView urlTextView;
    Button homeBtn;
    FrameLayout fullScreenFrameL;
    String Tag = "outputmz";
    /**
     * Each MainActivity's own view; its WebViewSettings calls stopSwipeRefresh on this activity.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    AdView banner;
    SitesDatabase sitesDatabase;
    SharedPreferences sharedPreferences;
    Boolean otherAppLunchedMyApp = false;
    WebViewSettings webViewSettings;
    AdManager adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        web = findViewById(R.id.web);
        pbww = findViewById(R.id.pbww);
        urlTextView = findViewById(R.id.urlTextView);
        homeBtn = findViewById(R.id.homeBtn);
        menu_btn = findViewById(R.id.menu_btn);
        fullScreenFrameL = findViewById(R.id.full_frame);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        banner = findViewById(R.id.banner_main_activity);

        sitesDatabase = new SitesDatabase(this);
        sharedPreferences = getSharedPreferences("file1", MODE_PRIVATE);

        adManager = new AdManager(this);
        adManager.showBanner(banner);

        // Created before any loadUrl below, with the views it updates and the banner.
        webViewSettings = new WebViewSettings(this, web, pbww, urlTextView, fullScreenFrameL, banner);

        Uri data = getIntent().getData();
        if (data != null){
            String url = data.toString();
            // Data Uris with any other scheme are not loaded.
            if (url.startsWith("http://") || url.startsWith("https://")){
                Log.d(Tag, "we in uri " + url);
                boolean shouldAdShowUp = sharedPreferences.getBoolean("ad", false);
                // Both conditions are needed. When the "ad" flag is false, ad links load in the
                // WebView like any other page.
                if ((url.startsWith("https://googleads.g.doubleclick.net/") || url.startsWith("https://adclick.g.doubleclick.net/")) && shouldAdShowUp){
                    // an ad link is shown once in AdWebActivity, then the "ad" flag is cleared
                    cancelMyAd();
                    Intent intent = new Intent(this, AdWebActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
                else{
                    web.loadUrl(url);
                }
                otherAppLunchedMyApp = false;
            }
        }
        else{
            // This branch expects the launching intent to carry a "curl" extra, as HomeActivity's
            // search header provides.
            String url = getIntent().getExtras().getString("curl");
            Log.d(Tag, "we in bundle " + url);
            web.loadUrl(url);
            otherAppLunchedMyApp = true;
        }

        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimaryDark), getResources().getColor(R.color.colorPrimary),getResources().getColor(R.color.colorAccent));// set the colors of the refresh indicator
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh spinner is stopped through stopSwipeRefresh, not here.
                web.reload();
            }
        });

        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, HomeActivity.class);
                // Loading is stopped before the home screen opens.
                web.stopLoading();
                startActivity(intent);
            }
        });

        menu_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCustomPopupMenu(view);
            }
        });

        urlTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(MainActivity.this, urlTextView);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()){
                            case R.id.copy_url:
                                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                // Copies whatever the URL bar shows, which on the block page is
                                // that page's label.
                                ClipData clipData = ClipData.newPlainText("url", urlTextView.getText().toString());
                                clipboardManager.setPrimaryClip(clipData);
                                break;
                        }
                        return true;
                    }
                });
                popupMenu.inflate(R.menu.url_menu);
                popupMenu.show();
            }
        });
        // Counts each creation of this activity, up to the limit in plus1EnterCounter.
        plus1EnterCounter();
    }

    public void stopSwipeRefresh(){
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Example: a stored count of 14 becomes 15. At 15 no write happens, so the value never goes
     * past the limit. commit writes synchronously.
     */
    private void plus1EnterCounter(){
        final int limit = 15;
        int n = sharedPreferences.getInt("enterCounter", 0);
        if (n < limit){// the counter stops growing at the limit
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("enterCounter", ++n);
            editor.commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The callback gets exactly one answer, null on cancel or when no intent or Uri comes back,
        // and is then cleared so it cannot be answered twice.
        if (requestCode == WebViewSettings.FILE_CHOOSER_REQUEST_CODE && webViewSettings.fileUploadCallback != null) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getData() != null) {
                    // Only the single Uri from getData is passed on.
                    Uri[] results = new Uri[]{data.getData()};
                    webViewSettings.fileUploadCallback.onReceiveValue(results);
                }else {
                    webViewSettings.fileUploadCallback.onReceiveValue(null);
                }
            } else {
                webViewSettings.fileUploadCallback.onReceiveValue(null);
            }
            webViewSettings.fileUploadCallback = null;
        }
    }

    private void showCustomPopupMenu(View view) {
        // Inflate the custom layout
        View customView = getLayoutInflater().inflate(R.layout.main_popup_menu, null);

        // Create a PopupWindow
        PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);

        LinearLayout share = customView.findViewById(R.id.share_mm);
        ImageButton refresh = customView.findViewById(R.id.refresh_mm);
        ImageButton back = customView.findViewById(R.id.back_mm);
        ImageButton forward = customView.findViewById(R.id.forward_mm);

        // Only share dismisses the popup; refresh, back and forward leave it open for repeated
        // taps.
        share.setOnClickListener(view1 -> {
            shareText(this, urlTextView.getText().toString());
            popupWindow.dismiss();
        });

        refresh.setOnClickListener(view1 -> {
            web.reload();
        });

        back.setOnClickListener(view1 -> {
            // Goes through onBackPressed so the block-page handling there applies, and it can
            // close the activity when there is no history.
            onBackPressed();
        });

        forward.setOnClickListener(view1 -> {
            if (web.canGoForward()){
                web.goForward();
            }
        });

        // Show the PopupWindow near the anchor view
        popupWindow.showAsDropDown(view);
    }

    /**
     * Static so HomeActivity can share the app text through it; the chooser lets the user pick the
     * target app.
     */
    public static void shareText(Context myContext, String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        myContext.startActivity(Intent.createChooser(sendIntent, "שתף באמצעות"));
    }

    /**
     * Clears the flag checked in onCreate, so later ad links load in the WebView.
     */
    private void cancelMyAd() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("ad", false);
        editor.commit();
    }

    @Override
    public void onBackPressed() {
        // With history B then the block page, the first goBack lands on B. canGoBack is then
        // false, so the activity exits. With A, B and the block page, it ends on A.
        if ("KosherWeb:block".contentEquals(urlTextView.getText())){
            Log.d(Tag, "we in block site");
            web.goBack();// to get from the blocksite
            if (web.canGoBack()){
                web.goBack();// the last url
            }
            else{
                super.onBackPressed();// will exit
            }
            return;
        }
        if(web.canGoBack()){
            Log.d(Tag, "we can go back");
            web.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        Log.d(Tag, "onDestroy: ");
        // Set before web.destroy, so WebViewSettings learns of the teardown first.
        if (webViewSettings!=null)
            webViewSettings.setDestroyed(true);
        // The WebView is destroyed before super.onDestroy.
        web.destroy();
        super.onDestroy();
    }
}
