/*
 * Shows a page passed in the "url" extra inside a restricted WebView. Navigation is allowed only
 * to URLs starting with a prefix in allowdUrls, plus a single other URL per activity. After every
 * page finishes, the URL held in the java_script_form string resource is loaded into the same
 * WebView. A JavaScript bridge named "Android" is exposed whose form-submit method only logs what
 * it receives.
 */
package com.mz.SmartApps.KosherWeb;

import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class AdWebActivity extends AppCompatActivity {

    WebView webView;
    /**
     * Matched with startsWith, so scheme and host must match exactly; another scheme or a
     * subdomain does not pass.
     */
    String[] allowdUrls = new String[]{"https://www.googleadservices.com/"};
    /**
     * Never reset, so the one free pass is spent on the first non-prefixed URL for the whole life
     * of the activity.
     */
    boolean firstNonAllowed = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_sites);

        webView = findViewById(R.id.web_view_request);
        WebViewSettings.setSimpleSettings(webView);
        Bundle extras = getIntent().getExtras();
        String url = null;
        if (extras != null) {
            url = extras.getString("url");

        }
        webView.addJavascriptInterface(new MyJavaScriptInterface(),"Android");// before the first page, so it sees it
        // Without the extra nothing is loaded and the title and subtitle stay unchanged.
        if (url != null) {
            webView.loadUrl(url);
            setTitle("מצב הצגת פרסומות");
            getSupportActionBar().setSubtitle("לא ניתן לעבור מכאן לאתרים אחרים");
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("outputmz2", "shouldOverrideUrlLoading: " + url);
                return !isAllowsUrl(url);//returning true keeps the url out of the webView
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("outputmz", "onPageFinished: " + url);
                // Runs after every finished page, including pages reached through allowed links.
                webView.loadUrl(getString(R.string.java_script_form));

                super.onPageFinished(view, url);
            }
        });
    }

    // Allowed prefixes always pass; the first other url is let through once.
    private boolean isAllowsUrl(String url) {
        for (String u :
                allowdUrls) {
            if (url.startsWith(u)) {
                return true;
            }
        }
        // Example: the first URL outside the prefixes returns true and sets the flag, and a second
        // such URL then returns false and is blocked.
        if (!firstNonAllowed) {
            firstNonAllowed = true;
            return true;
        }

        return false;
    }

    private static class MyJavaScriptInterface {

        @JavascriptInterface
        public void onFormSubmit(String url) {
            Log.d("outputmz", "onFormSubmit: " + url);
        }
    }
}
