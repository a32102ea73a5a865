/*
 * Robolectric tests for the request form, the saved-request list and its approval flag,
 * DialogManager's staged dialogs, the rate dialog and UpdaterActivity. Tests share state through
 * the "file1" SharedPreferences and the request database, which prefs() and db() reopen on the
 * application context, so a test can check what an activity wrote. The step helper backdates
 * "lastDialog", runs one openDialogIfNeeded and finds any new dialog by comparing Robolectric's
 * shown-dialog list before and after. DialogManager.rating is static, so it is reset before every
 * test.
 */
package com.mz.SmartApps.KosherWeb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.mz.SmartApps.KosherWeb.MyRequestActivity.Request;
import com.mz.SmartApps.KosherWeb.MyRequestActivity.RequestDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** Request form, my requests, approval, the dialog sequence, the rate dialog and UpdaterActivity. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
    /**
     * Passed to the form as the "blockedUrl" extra; the first test expects it to prefill siteUrlET
     * and to become the stored request's URL.
     */
    private static final String BLOCKED = "https://blocked.example/page";
    /**
     * One hour in milliseconds, used to backdate "lastDialog": 24 * HOUR is 86,400,000.
     */
    private static final long HOUR = 3_600_000L;

    @Before
    public void resetRating() {
        DialogManager.rating = -1; // static, so it outlives the previous test
    }

    // ---- request form ----

    @Test
    public void requestForm_validSendIsStoredAndOpensMyRequests() throws Exception {
        // setup() takes the form through create, start and resume, so its views and listeners
        // exist before typing.
        RequestsActivity form = openForm();
        Button send = form.findViewById(R.id.sendButton);
        assertEquals(BLOCKED, text(form, R.id.siteUrlET));

        // Send stays disabled until both fields pass: "not-a-mail" disables it, and so does a
        // valid mail with the one-letter name "א"; only a valid mail plus a longer name enables
        // it.
        type(form, R.id.siteNameET, "אתר חדש");
        type(form, R.id.mailET, "not-a-mail");
        assertFalse(send.isEnabled());
        type(form, R.id.mailET, "user@example.com");
        type(form, R.id.siteNameET, "א");
        assertFalse(send.isEnabled());
        type(form, R.id.siteNameET, "אתר חדש");
        assertTrue(send.isEnabled());

        // The button is disabled as soon as it is clicked, before the send completes; the checks
        // after Background.settle see the finished send.
        send.performClick();
        assertFalse(send.isEnabled());
        Background.settle();

        // A new helper on the same application context reads the rows the activity wrote.
        List<Request> stored = db().getAllRequests();
        assertEquals(1, stored.size());
        Request request = stored.get(0);
        // The request id is the user id, a dash, then a suffix.
        assertTrue(request.getRequestId().startsWith(RequestsActivity.getUserId(form) + "-"));
        assertEquals("אתר חדש", request.getSiteName());
        assertEquals(BLOCKED, request.getSiteUrl());
        assertFalse(request.isApproved());
        // The mail is saved only after a successful send; the failure test expects it to stay
        // null.
        assertEquals("user@example.com", prefs().getString("userMail", null));
        assertEquals("בקשתך התקבלה בהצלחה", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity pops the next intent the form started, here the one that opens
        // the request list.
        assertEquals(MyRequestActivity.class.getName(),
                shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void requestForm_failedSendAsksToRetryAndStoresNothing() throws Exception {
        RequestsActivity form = openForm();
        Button send = form.findViewById(R.id.sendButton);
        type(form, R.id.mailET, "user@example.com");
        type(form, R.id.siteNameET, "אתר חדש");

        // A socket factory that trusts no certificate makes the connection to the server fail.
        KeyStore empty = KeyStore.getInstance(KeyStore.getDefaultType());
        // A KeyStore must be loaded before use; load(null, null) makes it empty, so the trust
        // manager accepts no server.
        empty.load(null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(empty);
        SSLContext trustNothing = SSLContext.getInstance("TLS");
        trustNothing.init(null, trust.getTrustManagers(), null);
        // The previous default is restored in finally, so later tests in the same JVM get normal
        // trust even if the send throws.
        SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(trustNothing.getSocketFactory());
        try {
            send.performClick();
            Background.settle();
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(previous);
        }

        // On failure the button is enabled again, no row is stored, no mail is saved and nothing
        // is opened.
        assertEquals("הבקשה נכשלה, נסה שוב.", ShadowToast.getTextOfLatestToast());
        assertTrue(send.isEnabled());
        assertTrue(db().getAllRequests().isEmpty());
        assertNull(prefs().getString("userMail", null));
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    // ---- my requests and approval ----

    @Test
    public void myRequests_listsNewestFirstTabsFilterApprovedAndFlagIsCleared() {
        // Timestamps 1000 and 2000: newest first puts the 2000 row ahead in the list.
        RequestDatabaseHelper db = db();
        db.addRequest(new Request("u-1", "ישן", "https://old.example", "", 1000, false));
        db.addRequest(new Request("u-2", "חדש", "https://new.example", "", 2000, false));
        // Approving raises "requestUpdate"; opening the list clears it.
        db.setApprovedByRequestId("u-1", true);
        assertTrue(prefs().getBoolean("requestUpdate", false));

        MyRequestActivity screen = Robolectric.buildActivity(MyRequestActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listViewMR);
        TabLayout tabs = screen.findViewById(R.id.tabLayoutMR);
        assertFalse(prefs().getBoolean("requestUpdate", true));
        // Each row is the site name, a space and its status label.
        assertEquals(Arrays.asList("חדש בהמתנה", "ישן אושר"), rows(list));
        assertEquals(View.GONE, list.getEmptyView().getVisibility());

        // Tab 1 shows only approved rows and tab 0 shows all of them again; idle() runs the posted
        // main-looper work before rows() reads the adapter.
        tabs.getChildAt(1).performClick();
        idle();
        assertEquals(Arrays.asList("ישן אושר"), rows(list));
        tabs.getChildAt(0).performClick();
        idle();
        assertEquals(Arrays.asList("חדש בהמתנה", "ישן אושר"), rows(list));
    }

    @Test
    public void myRequests_showsEmptyViewWithoutRequests() {
        MyRequestActivity screen = Robolectric.buildActivity(MyRequestActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listViewMR);
        // With no rows the empty view is visible and the list itself is GONE.
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void approval_isOneWay() {
        RequestDatabaseHelper db = db();
        db.addRequest(new Request("u-1", "אתר", "https://site.example", "", 1000, false));
        db.setApprovedByRequestId("u-1", true);
        assertTrue(db.getAllRequests().get(0).isApproved());
        assertTrue(prefs().getBoolean("requestUpdate", false));

        prefs().edit().putBoolean("requestUpdate", false).commit();
        db.setApprovedByRequestId("u-1", false);
        assertTrue(db.getAllRequests().get(0).isApproved());
        assertEquals(1, db.getAllApprovedRequests().size());
        assertFalse(prefs().getBoolean("requestUpdate", false));
    }

    // ---- dialog sequence ----

    @Test
    public void dialogSequence_showsOneDialogPerStageInOrder() {
        // preferAnotherBrowser makes the app not the default browser, so stage 0 shows the
        // default-browser dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        preferAnotherBrowser(activity);
        DialogManager dialogs = new DialogManager(activity);

        // An offset of 0 leaves "lastDialog" untouched, so stage 0 needs no waiting.
        Dialog browser = step(dialogs, 0);
        assertEquals(ShadowAlertDialog.getLatestAlertDialog(), browser);
        assertEquals(activity.getString(R.string.default_browser_title),
                shadowOf((AlertDialog) browser).getTitle().toString());
        // "currentDialog" is the next stage: 1 after stage 0, 4 after all four.
        assertEquals(1, prefs().getInt("currentDialog", 0));

        // Stage 1 needs an hour to pass; its help dialog cannot be cancelled.
        Dialog help = step(dialogs, HOUR);
        assertEquals("הבנתי", text(help, R.id.closeButton));
        assertFalse(shadowOf(help).isCancelable());

        // Stages 2 and 3 each need 24 hours; the rate dialog is recognised by its rating bar.
        Dialog rate = step(dialogs, 24 * HOUR);
        assertTrue(rate.findViewById(R.id.ratingBar) != null);

        Dialog share = step(dialogs, 24 * HOUR);
        assertEquals("שתף עם חברים", text(share, R.id.closeButton));
        assertEquals(activity.getString(R.string.helpus_grow_msg), text(share, R.id.dialogDescription));
        assertTrue(shadowOf(share).isCancelable());
        assertEquals(4, prefs().getInt("currentDialog", 0));

        // While dialogs are being shown, no update check is stamped; once all four stages are
        // done, not even 1000 hours brings a dialog, but the check stamps "lastCheck" and the
        // stage stays at 4.
        assertEquals(0, prefs().getLong("lastCheck", 0));
        assertNull(step(dialogs, 1000 * HOUR));
        assertTrue(prefs().getLong("lastCheck", 0) > 0);
        assertEquals(4, prefs().getInt("currentDialog", 0));
    }

    @Test
    public void dialogSequence_waitsTheHoursAndChecksUpdatesAtMostEvery12Hours() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogManager dialogs = new DialogManager(activity);

        // Under Robolectric the app's MainActivity is the only http handler: it is the default
        // browser, so stage 0 shows nothing but still moves on.
        assertNull(step(dialogs, 0));
        assertEquals(1, prefs().getInt("currentDialog", 0));

        // Stage 1 within its hour: no dialog, the update check runs instead.
        assertNull(step(dialogs, HOUR - 60_000));
        assertEquals(1, prefs().getInt("currentDialog", 0));
        assertTrue(prefs().getLong("lastCheck", 0) > 0);

        // Stage 2 within its 24 hours, last check 11 hours ago: neither dialog nor check.
        long lastCheck = System.currentTimeMillis() - 11 * HOUR;
        prefs().edit().putInt("currentDialog", 2).putLong("lastCheck", lastCheck).commit();
        assertNull(step(dialogs, 23 * HOUR));
        assertEquals(2, prefs().getInt("currentDialog", 0));
        assertEquals(lastCheck, prefs().getLong("lastCheck", 0));
    }

    // ---- rate dialog ----

    @Test
    public void rateDialog_fourStarsThanksRunsReviewThenOpensPlayStore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // openRateDialog sets the stars directly on the rating bar.
        Dialog dialog = openRateDialog(activity, 4);
        Button submit = dialog.findViewById(R.id.submitButton);

        // With 4 stars, the first click shows a thank-you, hides the bar and relabels the button;
        // the second click closes the dialog and opens the Play Store listing.
        submit.performClick();
        assertEquals("תודה רבה על המשוב!", text(dialog, R.id.rate_d_title));
        assertEquals(activity.getString(R.string.rate_positive), text(dialog, R.id.rate_d_msg));
        assertEquals(activity.getString(R.string.rate_on_google_play), submit.getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.ratingBar).getVisibility());
        // After the review flow's callbacks have run, the dialog is still open.
        idle(); // the review flow's callbacks
        assertTrue(dialog.isShowing());

        submit.performClick();
        assertFalse(dialog.isShowing());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.mz.SmartApps.KosherWeb",
                store.getDataString());
    }

    @Test
    public void rateDialog_threeStarsOnlyCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With 3 stars, the first click only thanks the user, and the second click closes the
        // dialog without starting any activity.
        Dialog dialog = openRateDialog(activity, 3);
        Button submit = dialog.findViewById(R.id.submitButton);

        submit.performClick();
        assertEquals("תודה רבה על המשוב!", text(dialog, R.id.rate_d_title));
        assertEquals(activity.getString(R.string.msg_rate), text(dialog, R.id.rate_d_msg));
        assertEquals("סגור", submit.getText().toString());

        submit.performClick();
        assertFalse(dialog.isShowing());
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // ---- UpdaterActivity ----

    @Test
    public void updater_holdsBackUntilTheUpdateIsDone() {
        // The "newVersion" extra, here 7, is what lets the updater finish.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdaterActivity.class)
                .putExtra("newVersion", 7);
        UpdaterActivity updater = Robolectric.buildActivity(UpdaterActivity.class, intent).setup().get();

        // Back and OK are both ignored before the update completes.
        updater.onBackPressed();
        updater.findViewById(R.id.ok_button_updater).performClick();
        assertFalse(updater.isFinishing());

        // idleFor moves the main looper's clock forward 3 seconds and runs any tasks that come
        // due; after that the success title is shown and back finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("הדפדפן עודכן בהצלחה!", text(updater, R.id.title_tv_updater));
        updater.onBackPressed();
        assertTrue(updater.isFinishing());
    }

    @Test
    public void updater_withoutExtrasNeverLetsGo() {
        // Without extras, even a minute of idling leaves back and OK without effect.
        UpdaterActivity updater = Robolectric.buildActivity(UpdaterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        updater.onBackPressed();
        updater.findViewById(R.id.ok_button_updater).performClick();
        assertFalse(updater.isFinishing());
    }

    // ---- helpers ----

    private static RequestsActivity openForm() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestsActivity.class)
                .putExtra("blockedUrl", BLOCKED);
        return Robolectric.buildActivity(RequestsActivity.class, intent).setup().get();
    }

    /**
     * setText calls any attached TextWatcher at once, so the send button's state can be checked
     * right after typing.
     */
    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * Reads a TextView's text from an activity; the overload below does the same for a dialog.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; "file1" is the file whose flags the app is expected to write.
        return RuntimeEnvironment.getApplication().getSharedPreferences("file1", 0);
    }

    private static RequestDatabaseHelper db() {
        // Each call returns a new helper on the same database.
        return new RequestDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        // idle() runs only the main-looper tasks due now; delayed ones need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each row as the list draws it: site name and status. */
    private static List<String> rows(ListView list) {
        // getView with a null convertView builds each row anew, whether or not the ListView has
        // laid it out.
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.siteNameTextView)).getText() + " "
                    + ((TextView) row.findViewById(R.id.approvedTextView)).getText());
        }
        return rows;
    }

    /** Sets "lastDialog" that long ago, runs one openDialogIfNeeded and returns the new dialog, if any. */
    private static Dialog step(DialogManager dialogs, long ago) {
        // With ago 0, "lastDialog" is not written, so stage 0's first call sees its initial value.
        if (ago > 0) {
            prefs().edit().putLong("lastDialog", System.currentTimeMillis() - ago).commit();
        }
        // A new dialog is found when the shown list grows; the last one added is returned.
        int before = ShadowDialog.getShownDialogs().size();
        dialogs.openDialogIfNeeded();
        // Runs the posted work, such as dialog shows, before the shown list is counted again.
        idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        return shown.size() > before ? shown.get(shown.size() - 1) : null;
    }

    /** Registers another browser ahead of the app for http links, so the app is not the default. */
    private static void preferAnotherBrowser(Activity activity) {
        ComponentName other = new ComponentName("org.other.browser", "org.other.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        // Priority 1 ranks this filter above filters at the default priority 0.
        filter.setPriority(1);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(other, filter);
    }

    private static Dialog openRateDialog(Activity activity, int stars) {
        // Opens the dialog straight away, without going through the stage sequence.
        DialogManager.openRateUsDialog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(stars);
        return dialog;
    }
}
