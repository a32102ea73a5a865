/*
 * Robolectric tests of the browser screen, MainActivity, and of the WebViews in AdWebActivity and
 * RequestSitesActivity. Instead of loading real pages, each test builds the activity, takes the
 * WebViewClient or WebChromeClient from the WebView's shadow and calls its callbacks directly. It
 * then reads the outcome from the shadow: the last loaded URL, the last evaluated script, the
 * goBack count or the next started activity. Settings reach the browser through the "file1"
 * preferences, which SettingsActivity's switches write and a MainActivity built afterwards reads.
 * The helpers below wrap these steps.
 */
package com.mz.SmartApps.KosherWeb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * Asset page the filter sends the WebView to; tests compare the last loaded URL against it to
     * tell blocked from allowed.
     */
    private static final String BLOCK = "file:///android_asset/kosher_web.html";
    private static final String SITE = "https://www.rimon.net.il/";     // sites.csv only
    private static final String OTHER = "https://www.example.com/page";  // on no list
    /**
     * A doubleclick ad link; whether opening it diverts to AdWebActivity depends on the "ad" flag
     * that the banner click sets.
     */
    private static final String AD_LINK = "https://googleads.g.doubleclick.net/pagead/aclk?sa=L";

    /**
     * Builds MainActivity the way an outside link would, with a VIEW intent whose data is the URL,
     * and runs it through create, start and resume.
     */
    private static MainActivity open(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * The client MainActivity installed on its web field, read back from the shadow so its
     * callbacks can be called without a real page load.
     */
    private static WebViewClient client(MainActivity a) {
        return shadowOf(a.web).getWebViewClient();
    }

    /**
     * The preferences file that the settings switches and the banner's ad flag write, and that
     * MainActivity reads.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("file1", Context.MODE_PRIVATE);
    }

    /**
     * Runs the tasks posted to the main looper, such as dialog results and delayed callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a stream to the end and closes it; used to compare response bodies byte for byte.
     */
    private static byte[] bytes(InputStream in) throws IOException {
        try (InputStream s = in) {
            return s.readAllBytes();
        }
    }

    /** True when onPageStarted for the url sends the WebView to the block page. */
    private static boolean blocked(MainActivity a, String url) {
        // Resets the last loaded URL first, so that a BLOCK left by an earlier call cannot make an
        // allowed URL look blocked.
        a.web.loadUrl("about:blank");
        client(a).onPageStarted(a.web, url, null);
        return BLOCK.equals(shadowOf(a.web).getLastLoadedUrl());
    }

    /** Clicks the SettingsActivity switches with the given ids. */
    private static void switchOn(int... ids) {
        // Each call builds a fresh SettingsActivity, so the clicks act on the switches as that
        // screen sets them up from the stored preferences.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (int id : ids) {
            settings.findViewById(id).performClick();
        }
    }

    /**
     * A null response means the request passes through unchanged; any other response fails the
     * test unless it is a PNG with exactly the bytes of the blocked_img.png asset.
     */
    private static boolean servesBlockedImage(MainActivity a, String url) throws IOException {
        WebResourceResponse r = client(a).shouldInterceptRequest(a.web, url);
        if (r == null) {
            return false;
        }
        assertEquals("image/png", r.getMimeType());
        byte[] asset = bytes(RuntimeEnvironment.getApplication().getAssets().open("blocked_img.png"));
        assertTrue(Arrays.equals(asset, bytes(r.getData())));
        return true;
    }

    @Test
    public void browserEntryLoadsViewLinkAndCurlExtra() {
        // The VIEW intent's data URL is loaded unchanged.
        assertEquals(SITE, shadowOf(open(SITE).web).getLastLoadedUrl());

        // An explicit intent has no data URL, so the address comes from the "curl" extra instead.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("curl", "https://www.kikar.co.il/");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("https://www.kikar.co.il/", shadowOf(a.web).getLastLoadedUrl());
    }

    @Test
    public void kosherFilterKeepsBundledSiteAndBlocksOtherHost() {
        MainActivity a = open(SITE);
        // An allowed site is shown in the URL bar and triggers no new load.
        client(a).onPageStarted(a.web, SITE, null);
        assertEquals(SITE, a.urlTextView.getText().toString());
        assertEquals(SITE, shadowOf(a.web).getLastLoadedUrl());

        // A host on no list makes the client load BLOCK; the next two calls mimic the WebView
        // starting and finishing that page. The URL bar then shows a label instead of the asset
        // path, and the finish injects the block reason through a javascript: URL.
        client(a).onPageStarted(a.web, OTHER, null);
        assertEquals(BLOCK, shadowOf(a.web).getLastLoadedUrl());
        client(a).onPageStarted(a.web, BLOCK, null);
        assertEquals("KosherWeb:block", a.urlTextView.getText().toString());
        client(a).onPageFinished(a.web, BLOCK);
        assertEquals("javascript:setCause('אינך מורשה לגשת לאתר זה')",
                shadowOf(a.web).getLastLoadedUrl());
    }

    @Test
    public void blockPageRequestGoesThroughRewardedAdToRequestsActivity() {
        // OTHER is blocked, and BLOCK then starts, so the client remembers OTHER as the blocked
        // address that the request form receives.
        MainActivity a = open(OTHER);
        client(a).onPageStarted(a.web, OTHER, null);
        client(a).onPageStarted(a.web, BLOCK, null);

        ((WebViewSettings.JavaScriptInterface) shadowOf(a.web).getJavascriptInterface("Activity"))
                .onButtonClicked();
        // The block page's button, called through the "Activity" JavaScript interface, opens a
        // dialog. Tapping its watch button closes the dialog, and the idle call runs what that
        // step posted, which ends in RequestsActivity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.as_dialog_watch_btn).performClick();
        assertFalse(dialog.isShowing());
        idle();

        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(RequestsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(OTHER, started.getStringExtra("blockedUrl"));
    }

    @Test
    public void blockImgSwitchMakesBrowserServeBlockedImage() throws IOException {
        // The click stores blockImg as true, and a MainActivity built afterwards reads it.
        switchOn(R.id.block_img_switch);
        assertTrue(prefs().getBoolean("blockImg", false));

        MainActivity a = open(SITE);
        assertTrue(servesBlockedImage(a, SITE + "logo.png"));
    }

    @Test
    public void bannerClickSetsAdFlagAndAdLinkOpensAdWebActivityOnce() {
        // The banner click arms a one-shot "ad" flag. The next browser opened with an ad link
        // passes it to AdWebActivity without loading it and clears the flag, so the third browser
        // loads the same link itself.
        MainActivity a = open(SITE);
        a.findViewById(R.id.banner_main_activity).performClick();
        idle();
        assertTrue(prefs().getBoolean("ad", false));

        MainActivity ad = open(AD_LINK);
        Intent started = shadowOf(ad).getNextStartedActivity();
        assertEquals(AdWebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(AD_LINK, started.getStringExtra("url"));
        assertNull(shadowOf(ad.web).getLastLoadedUrl());
        assertFalse(prefs().getBoolean("ad", true));

        MainActivity plain = open(AD_LINK);
        assertNull(shadowOf(plain).getNextStartedActivity());
        assertEquals(AD_LINK, shadowOf(plain.web).getLastLoadedUrl());
    }

    @Test
    public void customViewGoesFullScreenResumesVideoAfterInterstitialAndHides() {
        // Showing a custom view puts the video in full_frame and pauses the page's video through
        // evaluated script; once the interstitial has run, the video plays again.
        MainActivity a = open(SITE);
        idle(); // the interstitial stand-in finishes loading
        WebChromeClient chrome = shadowOf(a.web).getWebChromeClient();
        View video = new View(a);
        boolean[] hidden = {false};

        // The lambda records that the WebView's hide callback was called.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        ViewGroup frame = a.findViewById(R.id.full_frame);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertSame(frame, video.getParent());
        assertEquals("document.querySelector('video').pause();",
                shadowOf(a.web).getLastEvaluatedJavascript());
        idle(); // the interstitial is shown and dismissed
        assertEquals("document.querySelector('video').play();",
                shadowOf(a.web).getLastEvaluatedJavascript());

        // Hiding detaches the video, calls the callback and clears FLAG_FULLSCREEN from the
        // window.
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertEquals(0, a.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void urlPopupCopiesUrlAndPullReloadsUntilPageDone() {
        MainActivity a = open(SITE);
        open(SITE); // a newer browser screen keeps its own spinner
        client(a).onPageStarted(a.web, SITE, null);

        a.urlTextView.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener()
                .onMenuItemClick(popup.getMenu().findItem(R.id.copy_url));
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(SITE, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ViewGroup swipe = a.findViewById(R.id.swipeRefreshLayout);
        // The pull distance is 80 dp turned into pixels, for example 160 px at density 2, far
        // enough for the refresh layout to fire its refresh.
        float pull = 80 * a.getResources().getDisplayMetrics().density;
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 10 + pull, 0));
        // The pull reloads the page once and shows the spinner; progress 100 reports the page done
        // and hides it. The spinner is whichever of the first two children is a ProgressBar.
        assertEquals(1, shadowOf(a.web).getReloadInvocations());
        ProgressBar spinner = (ProgressBar) (swipe.getChildAt(0) instanceof ProgressBar
                ? swipe.getChildAt(0) : swipe.getChildAt(1));
        assertEquals(View.VISIBLE, spinner.getVisibility());
        shadowOf(a.web).getWebChromeClient().onProgressChanged(a.web, 100);
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void kosherSiteRulesPrefixesGovIlAndHostList() {
        MainActivity a = open(SITE);
        // google.com is allowed only under listed path prefixes, so the forms page passes and
        // search is blocked. Hosts ending in gov.il pass, while listed hosts must match exactly,
        // so names that merely contain them are blocked.
        assertFalse(blocked(a, "https://www.google.com/forms/about/"));
        assertTrue(blocked(a, "https://www.google.com/search?q=x"));
        assertFalse(blocked(a, "https://www.health.gov.il/"));
        assertFalse(blocked(a, "https://upload.wikimedia.org/x.svg")); // kosherHosts.txt only
        assertTrue(blocked(a, "https://kikar.co.il.example.com/"));    // hosts match exactly
        assertTrue(blocked(a, "https://www.gov.il.example.com/"));
        assertTrue(blocked(a, OTHER));
    }

    @Test
    public void adUrlsGetEmptyTextOthersPassThrough() throws IOException {
        MainActivity a = open(SITE);
        // Each ad host gets an empty text/plain body, so its script or page loads nothing.
        for (String url : new String[]{"https://ad.doubleclick.net/x", "https://cdn.taboola.com/l.js",
                "https://pagead2.googlesyndication.com/p.js"}) {
            WebResourceResponse r = client(a).shouldInterceptRequest(a.web, url);
            assertEquals(url, "text/plain", r.getMimeType());
            assertEquals(0, bytes(r.getData()).length);
        }
        // Ordinary resources return null and load normally; with blockImg off, which is the
        // default in this test, images also pass.
        assertNull(client(a).shouldInterceptRequest(a.web, SITE + "app.js"));
        assertNull(client(a).shouldInterceptRequest(a.web, SITE + "photo.jpg")); // blocking off
    }

    @Test
    public void imageAndVideoPatternsFollowTheirSwitches() throws IOException {
        switchOn(R.id.block_img_switch);
        MainActivity a = open(SITE);
        // The image pattern ignores case and any query string; mp4 is not an image and a path
        // without an extension matches neither pattern.
        assertTrue(servesBlockedImage(a, SITE + "a/photo.JPG?w=10"));
        assertTrue(servesBlockedImage(a, SITE + "b.webp"));
        assertFalse(servesBlockedImage(a, SITE + "clip.mp4"));
        assertFalse(servesBlockedImage(a, SITE + "about"));

        // Turning the video switch on in a second settings screen leaves images blocked and adds
        // video files and googlevideo playback URLs, all answered with the same PNG.
        switchOn(R.id.block_video_switch);
        MainActivity b = open(SITE);
        assertTrue(servesBlockedImage(b, SITE + "clip.mp4"));
        assertTrue(servesBlockedImage(b, "https://r1---sn.googlevideo.com/videoplayback?id=1"));
        assertFalse(servesBlockedImage(b, SITE + "about"));
    }

    @Test
    public void backOnBlockPageSkipsOverIt() {
        MainActivity a = open(SITE);
        client(a).onPageStarted(a.web, SITE, null);
        // With history available, back on a normal page calls goBack once.
        shadowOf(a.web).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(a.web).getGoBackInvocations());

        // On the block page, back calls goBack twice, taking the count from 1 to 3, so it steps
        // past the block page and the page that led to it instead of landing on the blocked
        // address again.
        client(a).onPageStarted(a.web, BLOCK, null);
        a.onBackPressed();
        assertEquals(3, shadowOf(a.web).getGoBackInvocations());
        assertFalse(a.isFinishing());

        // With no history left, back finishes the activity.
        shadowOf(a.web).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void adAndRequestWebViewsLetOneOutsideAddressThrough() {
        // Both screens load their start address and share one rule. googleadservices addresses
        // always pass, the first outside address passes, and a later, different outside address is
        // stopped.
        Intent adIntent = new Intent(RuntimeEnvironment.getApplication(), AdWebActivity.class)
                .putExtra("url", AD_LINK);
        AdWebActivity ad = Robolectric.buildActivity(AdWebActivity.class, adIntent).setup().get();
        RequestSitesActivity req = Robolectric.buildActivity(RequestSitesActivity.class).setup().get();
        assertEquals(AD_LINK, shadowOf(ad.webView).getLastLoadedUrl());
        assertEquals(req.getString(R.string.forms_request_sites),
                shadowOf(req.webView).getLastLoadedUrl());

        for (WebView web : new WebView[]{ad.webView, req.webView}) {
            WebViewClient c = shadowOf(web).getWebViewClient();
            assertFalse(c.shouldOverrideUrlLoading(web, "https://www.googleadservices.com/a"));
            assertFalse(c.shouldOverrideUrlLoading(web, "https://shop.example.com/"));
            assertFalse(c.shouldOverrideUrlLoading(web, "https://www.googleadservices.com/b"));
            assertTrue(c.shouldOverrideUrlLoading(web, "https://other.example.com/"));
        }
    }

    @Test
    public void fileChooserAnswersOnceWithThePickedFileOrNull() {
        MainActivity a = open(SITE);
        WebChromeClient chrome = shadowOf(a.web).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        Uri picked = Uri.parse("content://files/1");

        // Returning true claims the chooser. Each activity result under FILE_CHOOSER_REQUEST_CODE
        // answers the pending callback once, with the picked Uri or with null when there is no
        // data, and then clears the stored callback.
        assertTrue(chrome.onShowFileChooser(a.web, answers::add, null));
        a.onActivityResult(WebViewSettings.FILE_CHOOSER_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(picked));
        chrome.onShowFileChooser(a.web, answers::add, null);
        a.onActivityResult(WebViewSettings.FILE_CHOOSER_REQUEST_CODE, Activity.RESULT_OK, null);

        assertEquals(2, answers.size());
        assertEquals(picked, answers.get(0)[0]);
        assertNull(answers.get(1));
        assertNull(a.webViewSettings.fileUploadCallback);
    }

    @Test
    public void certificateThatOnlyNamesNetsparkAsIssuerGoesToTheUser() {
        MainActivity a = open(SITE);
        boolean[] proceeded = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        };
        // An untrusted certificate whose only sign of validity is its issuer name must not be
        // accepted silently; the handler is never told to proceed and an alert dialog asks the
        // user.
        SslCertificate forged = new SslCertificate("CN=www.rimon.net.il", "CN=www.netspark.com", "", "");
        client(a).onReceivedSslError(a.web, handler, new SslError(SslError.SSL_UNTRUSTED, forged, SITE));
        assertFalse(proceeded[0]);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void linksOpenNoInnerScreenAndNoMissingAppCrashes() {
        MainActivity a = open(SITE);
        // With checkActivities on, starting an intent that no activity resolves throws, so this
        // loop passes only if the client never starts such an intent unguarded. The assertion
        // below also shows that none of the four links started an activity, including the intent
        // URL that names the app's own SettingsActivity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String url : new String[]{"intent://x#Intent;component=com.mz.SmartApps.KosherWeb/.SettingsActivity;end",
                "intent://x#Intent;scheme=nochat;end", "whatsapp://send?text=hi", "tel:021234567"}) {
            client(a).shouldOverrideUrlLoading(a.web, url);
        }
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
