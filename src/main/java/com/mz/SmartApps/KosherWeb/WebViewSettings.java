/*
 * Turns a WebView into a filtered browser. Navigations are checked against a whitelist of URL
 * prefixes and exact hosts, built from bundled defaults plus the hosts stored in SitesDatabase. A
 * refused page is swapped for the bundled asset page, and onPageFinished then injects the reason
 * held in cause. Every resource request is also screened against ad substrings and, when the
 * switches are on, image or video extensions. Fullscreen video shows an interstitial ad, and the
 * loadAd flag decides when the next one is fetched. The owning activity must call setDestroyed and
 * pass the file chooser result on through fileUploadCallback.
 */
package com.mz.SmartApps.KosherWeb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Pattern;

public class WebViewSettings {
    /**
     * Package-visible so the same WebView this object configured can be reached from elsewhere in
     * the package.
     */
    WebView webView;
    private Context context;
    private ProgressBar progressBar;
    private TextView urlTV;
    /**
     * Read once in the constructor, so changing either switch only takes effect when a new
     * instance is built.
     */
    boolean blockImg, blockVideo;

    /**
     * The order of steps matters here. setSimpleSettings installs a plain WebChromeClient, which
     * the custom client set further down replaces. Calling setSimpleSettings again after
     * construction would drop fullscreen handling, progress updates and file choosing.
     */
    public WebViewSettings(Context context, WebView webView, ProgressBar progressBar, TextView urlTV,
                           FrameLayout customViewContainer, AdView banner) {

        this.context = context;
        this.webView = webView;
        this.progressBar = progressBar;
        this.urlTV = urlTV;
        this.blockImg = SettingsActivity.getSwitchValue(context, SettingsActivity.KEY_BLOCK_IMG);
        this.blockVideo = SettingsActivity.getSwitchValue(context, SettingsActivity.KEY_BLOCK_VIDEO);
        this.customViewContainer = customViewContainer;
        this.banner = banner;
        // SitesDatabase must exist before the whitelist below is filled from its getAllHosts
        // result.
        this.sitesDatabase = new SitesDatabase(context);
        adManager = new AdManager(context);
        this.adManager.loadInterstitialAd(context.getResources().getString(R.string.interstitial_full_screen_video));
        // The interstitial was requested just above, so one is ready for the first fullscreen
        // video while loadAd still starts as true.
        setSimpleSettings(webView);

        // Pages can reach the inner class as window.Activity. The bundled block page calls its
        // onButtonClicked after enableButton has run.
        webView.addJavascriptInterface(new JavaScriptInterface(), "Activity");
        kosherHostsArr = new ArrayList<>();
        String[] defaultKosherHosts = SitesUpdater.getDefaultKosherHosts(context);
        kosherHostsArr.addAll(Arrays.asList(defaultKosherHosts));
        kosherHostsArr.addAll(sitesDatabase.getAllHosts());
        // Prefixes that pass isKosherSite without any host check. The first entry is the block
        // page itself, so redirecting to it never triggers another block.
        mSites = new String[]{
                "file:///android_asset/kosher_web.html",
                "https://www.google.com/docs/about/",
                "https://www.google.com/forms/about/",
                "https://api.whatsapp.com/send?phone=",
                "whatsapp://send",
                "https://www.google.com/drive/"
        };
        adURL = new String[]{
                "https://adservice.google.co.il",
                ".doubleclick.",
                "https://www.googletagservices.com",
                "https://www.google.com/ads/",
                "https://pagead2.googlesyndication.com",
                "https://secure.adnxs.com",
                "https://%20%20%20%20%20%20%20%20%20%20%20%",
                "https://tag.targeting.unrulymedia.com",
                "https://pixel.advertising.com",
                "https://match.adsrvr.org",
                ".taboola."

        };
        //WebViewClient
        webView.setWebViewClient(new WebViewClient() {
            //Intercept the request to block Ads
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // WebView calls this on a background thread for every resource, subresources
                // included, not only for top-level pages.
                Log.d("mznet", url);
                if (isADurl(url)) {//If its ad url
                    // An ad request gets an empty text/plain body instead of reaching the network.
                    InputStream stream = new ByteArrayInputStream("".getBytes());
                    return getTextWebResource(stream);
                }
                // The loadUrl must be posted to the UI thread, because WebView methods cannot be
                // called from this callback's thread. This branch does not return, so the request
                // itself still goes on to the checks below.
                if (url.contains("drive.google.com/videoplayback?")) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This is the only cause containing the word that onPageFinished looks
                            // for, so only this block enables the page's request button.
                            cause = "הצפייה בסרטים בדרייב אסורה";
                            webView.loadUrl("file:///android_asset/kosher_web.html");
                        }
                    });
                }

                // When an image and video check both apply, images win. Both answers are the same
                // bundled placeholder PNG.
                if (blockImg && isImageUrl(url)) {
                    return blockedResImg(true);
                } else if (blockVideo && isVideoUrl(url)) {
                    return blockedResImg(true);//in some case video will replace by image(not all)
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                //this is for Netspark: its certificate passes only when a CA installed on the device signed it
                String cName = error.getCertificate().getIssuedBy().getCName();
                // Only a certificate whose issuer common name equals this one string, and which
                // also chains to an installed CA, is accepted silently.
                if (cName.equals("www.netspark.com") && isSignedByInstalledCa(error.getCertificate())) {
                    handler.proceed();
                } else {
                    // Any other SSL error waits for the user's choice in the dialog. The handler
                    // is only answered from its buttons.
                    openSSLErrorDialog(handler, error);
                }
            }

            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                super.onReceivedClientCertRequest(view, request);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // loadAd is false only after onShowCustomView has used an interstitial, so at most
                // one reload is queued per ad shown.
                if (!loadAd) {//avoid keep same loading ad
                    adManager.loadInterstitialAd(context.getResources().getString(R.string.interstitial_full_screen_video));
                    loadAd = true;
                }

                Log.d("mznet", "page started=" + url);
                // A refused URL is replaced by the block page. Execution still continues, so the
                // label briefly shows the refused URL until the block page's own start sets it to
                // "KosherWeb:block".
                if (!isKosherSite(url)) {
                    cause = "אינך מורשה לגשת לאתר זה";
                    // Kept for the request-site dialog opened from the block page's button. It is
                    // overwritten only by the next refused page.
                    blockedUrl = url;//save for request if needed
                    Log.d("outputmz", "onPageStarted: " + cause);
                    webView.loadUrl("file:///android_asset/kosher_web.html");
                }
                if (!url.equals("file:///android_asset/kosher_web.html")) {
                    urlTV.setText(url);
                } else {
                    urlTV.setText("KosherWeb:block");
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("outputmz2", "now url=" + url);
                // The dialer is opened instead of loading the page. true is returned even when no
                // dialer app exists, so the WebView never tries to load a tel: URL.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // On a parse error or when no activity matches, this branch falls through. The URL
                // then reaches super, which lets the WebView try to load it.
                if (url.startsWith("intent://")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        // as a browser does: browsable apps only, never a named component
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing the component and selector means only the intent's data, action
                        // and categories choose the target app.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        context.startActivity(intent);
                        return true;
                    } catch (URISyntaxException | ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                if (url.startsWith("whatsapp://send")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        context.startActivity(intent);
                        return true;
                    } catch (URISyntaxException | ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                if (!url.equals("file:///android_asset/kosher_web.html")) {//הצגת הכתובת העדכנית
                    urlTV.setText(url);
                } else {
                    urlTV.setText("KosherWeb:block");
                }

                // super returns false, so the WebView loads the URL itself, and onPageStarted then
                // applies the whitelist.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);
                if (url.equals("file:///android_asset/kosher_web.html")) {
                    // cause is placed inside single quotes in the script, so it must contain no
                    // apostrophe for setCause to receive it whole.
                    webView.loadUrl("javascript:setCause('" + cause + "')");
                    if (cause.contains("בדרייב")) {
                        webView.loadUrl("javascript:enableButton();");
                    }
                }

            }
        });

        //WebChromeClient
        webView.setWebChromeClient(new WebChromeClient() {


            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // Shows the bar again only when a new load starts while it is hidden.
                if (newProgress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }

                progressBar.setProgress(newProgress);
                // At 100 the bar hides and pull-to-refresh stops. context must be a MainActivity,
                // or this cast throws.
                if (newProgress == 100) {
                    progressBar.setVisibility(ProgressBar.GONE);
                    ((MainActivity) context).stopSwipeRefresh();
                }

            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {

                // Pauses the first video element on the page while the interstitial covers the
                // screen. The close listener below resumes it.
                webView.evaluateJavascript("document.querySelector('video').pause();", null);
                adManager.showInterstitialAd();
                // Resetting the flag makes the next onPageStarted fetch a fresh interstitial.
                loadAd = false;//avoid load twice
                adManager.setOnInterstitialAdClosed(new AdManager.OnInterstitialAdClosed() {
                    @Override
                    public void onClosed() {
                        webView.evaluateJavascript("document.querySelector('video').play();", null);
                    }
                });

                // The fullscreen view and its callback are kept so onHideCustomView can remove the
                // view and signal the WebView.
                customViewContainer.setVisibility(View.VISIBLE);
                customViewContainer.addView(view);
                customView = view;
                customViewCallback = callback;
                customViewContainer.bringToFront();

                // Hide the status bar while in fullscreen mode
                ((Activity) context).getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                );
                // The banner background turns black while fullscreen and is restored to white in
                // onHideCustomView.
                banner.setBackgroundColor(Color.BLACK);

            }

            @Override
            public void onHideCustomView() {
                // The null check makes a second hide call, or a hide without a show, do nothing.
                if (customView != null) {
                    customView.setVisibility(View.GONE);
                    customViewContainer.removeView(customView);
                    customView = null;
                    // Tells the WebView that fullscreen has ended, so playback returns to the
                    // inline element.
                    customViewCallback.onCustomViewHidden();

                    // Remove full screen flags
                    ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    banner.setBackgroundColor(Color.WHITE);
                }
            }


            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Ensure we are not already processing a file chooser request
                if (fileUploadCallback != null) {
                    // A pending callback is answered with null first, because WebView opens no new
                    // chooser until the previous callback has been invoked.
                    fileUploadCallback.onReceiveValue(null);
                    fileUploadCallback = null;
                }
                // Set the current file upload callback
                fileUploadCallback = filePathCallback;

                // Create an intent to select files
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*"); // Allow selecting any file type
                ((Activity) context).startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);

                // Returning true tells the WebView that this app handles the chooser. The result
                // comes back in the activity under FILE_CHOOSER_REQUEST_CODE.
                return true;
            }

        });


        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                // A video download from Drive is refused with its own cause. That cause lacks the
                // word onPageFinished checks, so the request button stays disabled.
                if (isGoogleDriveVideo(url, mimetype)) {
                    cause = "הורדת סרטים מהדרייב אסורה";
                    webView.loadUrl("file:///android_asset/kosher_web.html");

                } else {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    // The name is derived from the Content-Disposition header, the URL and the
                    // MIME type. For example, ".../report.pdf" with no disposition header gives
                    // "report.pdf".
                    String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);

                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    // The WebView's cookies for this URL are copied into the request, so downloads
                    // that need a signed-in session still succeed.
                    String cookie = CookieManager.getInstance().getCookie(url); //Get cookies from WebView
                    if (cookie != null) {
                        request.addRequestHeader("cookie", cookie);
                    }
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                    request.setMimeType(mimetype);


                    // DownloadManager runs the transfer outside the WebView and shows a
                    // notification when it finishes.
                    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    downloadManager.enqueue(request);
                    Toast.makeText(context, "ההורדה התחילה...", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * The flag is not read, so every caller gets the same bundled PNG.
     */
    private WebResourceResponse blockedResImg(boolean fromShouldInterceptRequest) {
        try {
            InputStream errorImage = context.getAssets().open("blocked_img.png");
            return new WebResourceResponse("image/png", "UTF-8", errorImage);
        } catch (IOException e) {
            // A missing or unreadable asset surfaces as an unchecked exception from
            // shouldInterceptRequest.
            throw new RuntimeException(e);
        }
    }

    /**
     * Methods here run only when annotated with JavascriptInterface, and they are called from page
     * scripts rather than the UI code.
     */
    public class JavaScriptInterface {//JavaScriptInterface


        @JavascriptInterface
        public void onButtonClicked() {
            Log.d("outputmz", "onButtonClicked: ");
            // blockedUrl holds the last URL refused in onPageStarted. It is null if no page has
            // been refused yet.
            DialogManager.openRequestSiteDialog(context, blockedUrl);
        }
    }



    /**
     * A non-cancelable dialog that makes the user either cancel the load or proceed despite the
     * SSL error.
     */
    private void openSSLErrorDialog(final SslErrorHandler handler, SslError error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomAlertDialogStyle);
        builder.setTitle("בעית אבטחה - שגיאת SSL");
        builder.setMessage("נמצאו בעיות אבטחה באתר. פרטי הבעיה: " + error.toString());
        // Back and outside taps are disabled, so the handler is only answered from the buttons.
        builder.setCancelable(false);
        builder.setPositiveButton("צא מהאתר", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
                dialog.dismiss();

            }
        });
        builder.setNegativeButton("המשך בכל זאת", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.proceed();
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        // Showing a dialog on a finished activity's window throws BadTokenException, so the owner
        // marks destruction through setDestroyed.
        if (!isDestroyed) {
            dialog.show();

        }
    }


    // True when a certificate authority installed on the device, the user's included, signed it.
    private static boolean isSignedByInstalledCa(SslCertificate certificate) {
        // getX509Certificate exists only from Android Q, so older devices always get false here.
        X509Certificate x509 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? certificate.getX509Certificate() : null;
        if (x509 == null) {
            return false;
        }
        try {
            // An expired or not-yet-valid certificate throws a GeneralSecurityException subclass,
            // which the outer catch turns into false.
            x509.checkValidity();
            // AndroidCAStore lists both the system CAs and the user-installed ones, and load(null)
            // needs no password.
            KeyStore caStore = KeyStore.getInstance("AndroidCAStore");
            caStore.load(null);
            // Each stored authority's public key is tried in turn. The first successful signature
            // check returns true, and a failure just moves to the next alias.
            for (String alias : Collections.list(caStore.aliases())) {
                try {
                    x509.verify(caStore.getCertificate(alias).getPublicKey());
                    return true;
                } catch (GeneralSecurityException e) {
                    // not this authority's
                }
            }
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Called by the owning activity when it is being destroyed, so openSSLErrorDialog skips
     * showing its dialog.
     */
    public void setDestroyed(boolean destroyed) {
        isDestroyed = destroyed;
    }

    private boolean isDestroyed;
    private View customView;
    private FrameLayout customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * The request code startActivityForResult uses for the file picker. The activity's result
     * handling must match it.
     */
    public static final int FILE_CHOOSER_REQUEST_CODE = 2121;
    /**
     * Holds at most one pending chooser callback. Whoever receives the activity result must invoke
     * it and then clear it.
     */
    public ValueCallback<Uri[]> fileUploadCallback;


    String[] mSites;
    ArrayList<String> kosherHostsArr;
    String[] adURL;

    AdManager adManager;
    private AdView banner;
    /**
     * Starts true because the constructor has already requested an interstitial.
     */
    boolean loadAd = true;
    SitesDatabase sitesDatabase;
    /**
     * Written before each redirect to the block page and read in onPageFinished to set the page's
     * message.
     */
    String cause;
    String blockedUrl;
    SharedPreferences sharedPreferences;


    /**
     * Static, so any WebView can get the same base settings. It also resets the chrome client, and
     * the caller must set its own client afterwards.
     */
    public static void setSimpleSettings(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setUserAgentString(getMyUserAgent());

        // This basic client is replaced by the constructor's custom WebChromeClient.
        webView.setWebChromeClient(new WebChromeClient());
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(true);

        // Set storage and cache options via reflection, since some of these methods may not exist
        try {
            // Each lookup stops the whole block if its method is missing, so the calls that
            // already ran stay applied and the later ones are skipped.
            Method domStorageEnabled = WebSettings.class.getMethod("setDomStorageEnabled", boolean.class);
            domStorageEnabled.invoke(webSettings, true);
            Method databaseEnabled = WebSettings.class.getMethod("setDatabaseEnabled", boolean.class);
            databaseEnabled.invoke(webSettings, true);
            Method setDatabasePathMethod = WebSettings.class.getMethod("setDatabasePath", String.class);
            setDatabasePathMethod.invoke(webSettings, "/data/data/com.mz.SmartApps.KosherWeb/databases/");
            Method setAppCacheMaxSize = WebSettings.class.getMethod("setAppCacheMaxSize", long.class);
            // 8 * 1024 * 1024 is 8,388,608 bytes.
            setAppCacheMaxSize.invoke(webSettings, 8 * 1024 * 1024);//8MB
            Method setAppCachePath = WebSettings.class.getMethod("setAppCachePath", String.class);
            setAppCachePath.invoke(webSettings, "/data/data/com.mz.SmartApps.KosherWeb/cache/");
            Method setAppCacheEnabled = WebSettings.class.getMethod("setAppCacheEnabled", boolean.class);
            setAppCacheEnabled.invoke(webSettings, true);

        } catch (NoSuchMethodException e) {
            //do nothing
        } catch (InvocationTargetException e) {
            //do nothing
        } catch (IllegalAccessException e) {
            //do nothing
        }
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    }


    /**
     * Builds a mobile Chrome user agent with this device's release and model, for example "Android
     * 13; <model>", followed by a fixed browser version.
     */
    private static String getMyUserAgent() {
        String model = Build.MODEL;
        return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + model +
                ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/94.0.4606.81 Mobile Safari/537.36";
    }

    /**
     * Returns true on the first list entry found anywhere in the URL, and false when none match.
     */
    private boolean isADurl(String url) {

        for (int i = 0; i < adURL.length; i++) {
            if (url.contains(adURL[i])) {
                return true;
            }
        }
        return false;
    }


    private final Pattern IMAGE_EXTENSION_PATTERN = Pattern.compile("\\.(?:jpg|jpeg|png|gif|bmp|webp)", Pattern.CASE_INSENSITIVE);
    private final Pattern VIDEO_EXTENSION_PATTERN = Pattern.compile("\\.(?:mp4|3gp|avi|mov|flv|wmv|mkv|m3u8|ts)", Pattern.CASE_INSENSITIVE);

    /**
     * Returns true on any extension hit from the pattern above, including ones in the path or
     * query.
     */
    private boolean isImageUrl(String url) {
        if (IMAGE_EXTENSION_PATTERN.matcher(url).find()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Streaming segments from googlevideo hosts are caught by their path before the extension
     * pattern is tried. For example, a "/seg7.ts" segment matches the pattern.
     */
    private boolean isVideoUrl(String url) {
        if (url.contains(".googlevideo.com/videoplayback?")) {
            return true;
        } else if (VIDEO_EXTENSION_PATTERN.matcher(url).find()) {
            return true;
        } else {
            return false;
        }
    }


    private boolean isKosherSite(String url) {
        //first find in the local array kosher sites
        for (int i = 0; i < mSites.length; i++) {
            if (url.startsWith(mSites[i])) {//the extra site
                return true;
            }
        }
        //switch to url in order to check by host
        try {
            // URLs whose scheme java.net.URL does not know, such as about: or data:, throw here
            // and end as not allowed.
            URL myurl = new URL(url);
            String host = myurl.getHost();
            //if the host its a in one of the sites we have, we will open it.
            for (int i = 0; i < kosherHostsArr.size(); i++) {
                if (host.endsWith(".gov.il")) {
                    return true;
                } else if (host.equals(kosherHostsArr.get(i))) {//find host and compare
                    return true;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Both conditions are needed. For example, a Drive download served as application/pdf is still
     * allowed.
     */
    private boolean isGoogleDriveVideo(String url, String mimeType) {
        if (url.contains(".googleusercontent.com/docs/") && mimeType.startsWith("video/")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Wraps the given stream as a UTF-8 text/plain response. The ad blocker passes it an empty
     * stream.
     */
    private WebResourceResponse getTextWebResource(InputStream data) {
        return new WebResourceResponse("text/plain", "UTF-8", data);
    }

}
