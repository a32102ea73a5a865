/*
 * Shows a web page in a WebView: either the URL passed as the "url" extra, with ad-mode titles, or
 * the form page from a string resource. A WebViewClient checks each navigation the WebView hands
 * it against a prefix list, lets one non-matching navigation through, then cancels the rest.
 */
package com.mz.SmartApps.KosherWeb;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class RequestSitesActivity extends AppCompatActivity {
    WebView webView;
    String[] allowdUrls={"https://www.googleadservices.com/"};
    /**
     * Lives as long as the activity; once set, every non-matching navigation is refused.
     */
    boolean firstNonAllowed =false ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_sites);
        setTitle("בקשה להוספת אתרים");
         webView = findViewById(R.id.web_view_request);
        WebViewSettings.setSimpleSettings(webView);

        // Without extras or a "url" entry this is null, so the default form page loads instead.
        final String url = getIntent().getExtras() != null ? getIntent().getExtras().getString("url") : null;
        if (url != null) {
            webView.loadUrl(url);
            setTitle("מצב הצגת פרסומות");
            getSupportActionBar().setSubtitle("לא ניתן לעבור מכאן לאתרים אחרים");
        }
        else
            webView.loadUrl(getString(R.string.forms_request_sites));

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("outputmz2", "shouldOverrideUrlLoading: "+ url);
                // Returning true cancels the navigation; false lets the WebView load it.
                return !isAllowsUrl(url);
            }
        });
    }

    private boolean isAllowsUrl(String url) {
        for (String allowedUrl:allowdUrls) {
            if(url.startsWith(allowedUrl))
                return true;
        }
        // The first navigation outside the allowed list is let through once
        if(!firstNonAllowed)
        {
            // Set before returning so the next non-matching URL reaches the false branch.
            firstNonAllowed=true;
            return true;
        }
        return false;
    }
}
