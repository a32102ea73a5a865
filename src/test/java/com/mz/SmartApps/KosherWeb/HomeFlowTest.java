/*
 * Robolectric tests of the home flow: HomeActivity from the launcher intent, the bundled site
 * catalogue in SitesDatabase, SitesUpdater's version checks and server updates, stored favicons,
 * the category screen, search and the navigation drawer. Most tests call launch, which waits
 * through Background.settle until the app's start-up AsyncTasks and what they post to the main
 * looper are done, so assertions see the finished update. The update, favicon and search results
 * come from what those tasks fetch and store. One test routes the app's https traffic through a
 * local proxy that cuts each response short, to check that partial lists are neither applied nor
 * saved.
 */
package com.mz.SmartApps.KosherWeb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/** Home screen, catalogue, update from the server, favicons, category screen, search and drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeFlowTest {
    /**
     * Starts with the user_id that the update test stores and ends with the number given to that
     * test's Request, so the server update can match it as this user's request and approve it.
     */
    private static final String REQUEST_ID = "Usr1765000000000-1765000000001";
    private final Context context = RuntimeEnvironment.getApplication();

    /** HomeActivity from the launcher intent, with its start-up network tasks finished. */
    private ActivityController<HomeActivity> launch() throws InterruptedException {
        // The launcher intent, as the system would send it; the controller still builds
        // HomeActivity directly.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        Background.settle();
        return controller;
    }

    /**
     * Linear search by id that returns null when no site matches, so callers assert not-null
     * before using the result.
     */
    private static Site byId(List<Site> sites, int id) {
        for (Site site : sites) {
            if (site.getId() == id) return site;
        }
        return null;
    }

    /**
     * Builds a fresh, unattached row for the position by passing no view to reuse; clicks on its
     * children run that row's own listeners.
     */
    private static View item(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    @Test
    public void homeShowsCategoriesAndRecentSiteFirst() throws Exception {
        ActivityController<HomeActivity> controller = launch();
        HomeActivity home = controller.get();
        GridView categories = home.findViewById(R.id.categoryGird);
        // The grid holds 16 categories, in a fixed order that the tests below check by position.
        assertEquals(16, categories.getAdapter().getCount());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            names.add(((TextView) item(categories, i).findViewById(R.id.textC)).getText().toString());
        }
        assertEquals("חדשות", names.get(0));
        assertEquals("אתרים ממשלתים", names.get(6));
        assertEquals("אינטרנט כשר", names.get(15));

        // Setting site 12's last-opened time to now and pausing and resuming makes the recent grid
        // rebuild with that site first.
        new SitesDatabase(context).updateLastColumnById(12, System.currentTimeMillis());
        controller.pause().resume();
        GridView last = home.findViewById(R.id.last_gridview);
        assertEquals(12, ((SitesAdapter) last.getAdapter()).getSites().get(0).getId());
    }

    @Test
    public void freshInstallLoadsBundledCatalogue() {
        SitesDatabase db = new SitesDatabase(context);
        ArrayList<Site> sites = db.getAllSites();
        // A fresh install fills the database from the bundled CSV: 24 sites, each with an https
        // URL and a name without a scheme. It also stores the version as 1 and saves the default
        // kosher host list.
        assertEquals(24, sites.size());
        for (Site site : sites) {
            assertTrue(site.getUrl(), site.getUrl().startsWith("https://"));
            assertFalse(site.getName(), site.getName().contains("://"));
        }
        Site wiki = byId(sites, 5);
        assertEquals("ויקיפדיה", wiki.getName());
        assertEquals("https://he.wikipedia.org", wiki.getUrl());
        assertEquals(2, wiki.getCategory());
        assertEquals(1, SitesUpdater.getCurrentVersion(context));
        String stored = context.getSharedPreferences("webKosher", Context.MODE_PRIVATE).getString("kosherHosts", null);
        assertNotNull(stored);
        assertEquals("he.m.wikipedia.org", SitesUpdater.getDefaultKosherHosts(context)[0]);
    }

    @Test
    public void serverUpdateAddsSiteApprovesOwnRequestAndShowsRedDot() throws Exception {
        // A stored user id and an unapproved request set up the update. The server's newer list
        // then adds site 25 in category 9, raises the version to 2, approves the matching request
        // and sets requestUpdate.
        context.getSharedPreferences("file1", Context.MODE_PRIVATE).edit()
                .putString("user_id", "Usr1765000000000").commit();
        MyRequestActivity.RequestDatabaseHelper requests = new MyRequestActivity.RequestDatabaseHelper(context);
        requests.addRequest(new MyRequestActivity.Request(REQUEST_ID, "מאוחדת",
                "https://www.meuhedet.co.il", "", 1765000000001L, false));

        launch();

        Site added = byId(new SitesDatabase(context).getSitesByCategory(9), 25);
        assertNotNull(added);
        assertEquals("מאוחדת", added.getName());
        assertEquals("https://www.meuhedet.co.il", added.getUrl());
        assertEquals(2, SitesUpdater.getCurrentVersion(context));
        assertTrue(requests.getAllRequests().get(0).isApproved());
        assertTrue(context.getSharedPreferences("file1", Context.MODE_PRIVATE).getBoolean("requestUpdate", false));

        // A second launch reads requestUpdate and shows the drawer item's icon as a layered
        // drawable carrying the dot.
        NavigationView nav = launch().get().findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.my_request_mm).getIcon() instanceof LayerDrawable);
    }

    @Test
    public void faviconsAreStoredAndMissingOnesMarkedNull() throws Exception {
        ActivityController<HomeActivity> controller = launch();
        SitesDatabase db = new SitesDatabase(context);
        ArrayList<Site> sites = db.getAllSites();
        // After the favicon task, sites with an icon have it stored, and a failed fetch is stored
        // as a marker that reads back as null; no site is left waiting for a fetch.
        assertNotNull(byId(sites, 5).getIcon());   // he.wikipedia.org
        assertNotNull(byId(sites, 10).getIcon());  // www.gov.il
        assertNull(byId(sites, 1).getIcon());      // www.kikar.co.il: 404, stored as "null"
        assertTrue(db.getSitesWithNullIcon().isEmpty());

        // Making site 1 the most recent puts it at position 0 of the recent grid, where a site
        // without an icon shows ic_no_icon.
        db.updateLastColumnById(1, System.currentTimeMillis());
        controller.pause().resume();
        ImageView kikar = item(controller.get().findViewById(R.id.last_gridview), 0).findViewById(R.id.iconIB);
        assertEquals(R.drawable.ic_no_icon, shadowOf(kikar.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void categoryOpensItsSitesAndSiteOpensInBrowser() throws Exception {
        HomeActivity home = launch().get();
        // Position 6 is the government category; its button opens SitesActivity with the position
        // as the "category" extra.
        item(home.findViewById(R.id.categoryGird), 6).findViewById(R.id.buttonC).performClick();
        Intent toCategory = shadowOf(home).getNextStartedActivity();
        assertEquals(SitesActivity.class.getName(), toCategory.getComponent().getClassName());
        assertEquals(6, toCategory.getIntExtra("category", -1));

        // The category screen takes its title from the category and shows exactly the database's
        // sites for it.
        SitesActivity category = Robolectric.buildActivity(SitesActivity.class, toCategory).setup().get();
        assertEquals("אתרים ממשלתים", category.getTitle().toString());
        GridView grid = category.findViewById(R.id.GVsites);
        ArrayList<Site> shown = ((SitesAdapter) grid.getAdapter()).getSites();
        assertEquals(new SitesDatabase(context).getSitesByCategory(6).size(), shown.size());
        for (Site site : shown) assertEquals(6, site.getCategory());

        Site second = shown.get(1);
        // Tapping the second site's icon records it as the most recently opened and opens the
        // browser with its URL in "curl".
        item(grid, 1).findViewById(R.id.iconIB).performClick();
        assertEquals(second.getId(), new SitesDatabase(context).getLastSites().get(0).getId());
        Intent toBrowser = shadowOf(category).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toBrowser.getComponent().getClassName());
        assertEquals(second.getUrl(), toBrowser.getStringExtra("curl"));
    }

    @Test
    public void searchFiltersByNameAndUrlAndOpensTypedOrTappedAddress() throws Exception {
        HomeActivity home = launch().get();
        SearchView search = home.getWindow().getDecorView().findViewById(R.id.action_search);
        ListView list = home.findViewById(R.id.searchSites);

        // A name fragment finds one site; settle runs what the query change started before the
        // list is read.
        search.setQuery("ויקי", false);
        Background.settle();
        assertEquals(View.VISIBLE, list.getVisibility());
        ArrayList<Site> found = home.sitesAdapter.getSites();
        assertEquals(1, found.size());
        assertEquals(5, found.get(0).getId());

        // A URL fragment matches by address; no header appears because the query is not a full
        // address.
        search.setQuery("gov.il", false);
        Background.settle();
        found = home.sitesAdapter.getSites();
        assertTrue(found.size() > 1);
        for (Site site : found) assertTrue(site.getUrl().contains("gov.il"));
        assertEquals(0, list.getHeaderViewsCount());

        // A full address adds one header row, which opens the typed address itself, and narrows
        // the list to the one matching site.
        search.setQuery("https://www.gov.il", false);
        Background.settle();
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(1, home.sitesAdapter.getSites().size());
        list.getAdapter().getView(0, null, list).findViewById(R.id.url_header).performClick();
        assertEquals("https://www.gov.il", shadowOf(home).getNextStartedActivity().getStringExtra("curl"));

        // the first row under the header opens that very site
        View row = list.getAdapter().getView(1, null, list);
        String rowUrl = ((TextView) row.findViewById(R.id.urlSSearch)).getText().toString();
        list.performItemClick(row, 1, 1);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(rowUrl, opened.getStringExtra("curl"));
        assertEquals(10, new SitesDatabase(context).getLastSites().get(0).getId());

        // A bare word is not an address, so the header is removed again.
        search.setQuery("gov", false);
        Background.settle();
        assertEquals(0, list.getHeaderViewsCount());
    }

    @Test
    public void drawerOpensFromHomeButtonAndEachItemDoesItsJob() throws Exception {
        HomeActivity home = launch().get();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // The toolbar's home item opens the drawer from the start edge.
        assertTrue(home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        // The drawer's first child holds its item rows; each one is clicked in turn and its effect
        // is recorded.
        ViewGroup rows = (ViewGroup) ((NavigationView) home.findViewById(R.id.nav_view)).getChildAt(0);
        List<String> outcomes = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            rows.getChildAt(i).performClick();
            outcomes.add(outcome(home));
        }
        assertEquals(Arrays.asList("MyRequestActivity", "request dialog", "SettingsActivity",
                "rate dialog", Intent.ACTION_CHOOSER, Intent.ACTION_SENDTO + " mailto"), outcomes);
    }

    /** What the last drawer tap did: the activity or action started, or the dialog shown. */
    private static String outcome(HomeActivity home) {
        // Reading the next started activity also removes it, so each row's outcome is read fresh.
        // For an explicit component the short class name loses its leading dot, for example
        // ".SettingsActivity" becomes "SettingsActivity". For an implicit intent the result is the
        // action plus the data's scheme, if there is one.
        Intent started = shadowOf(home).getNextStartedActivity();
        if (started != null) {
            if (started.getComponent() != null) return started.getComponent().getShortClassName().substring(1);
            return started.getAction() + (started.getData() == null ? "" : " " + started.getData().getScheme());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return "nothing";
        // A dialog is told apart by a view only it contains, and it is dismissed so that the next
        // row's check does not find it still showing.
        String shown = dialog.findViewById(R.id.ratingBar) != null ? "rate dialog"
                : dialog.findViewById(R.id.as_dialog_watch_btn) != null ? "request dialog" : "other dialog";
        dialog.dismiss();
        return shown;
    }

    @Test
    public void bundledListIsReadOnlyWhenNewerThanStoredVersion() {
        // The bundled CSV is read only while its version, 1, is above the stored one. At stored
        // version 0 it returns all 24 sites, and at stored version 1 it returns null.
        SitesUpdater.setCurrentVersion(context, 0);
        ArrayList<Site> sites = SitesUpdater.getSitesFromCsv(context);
        assertEquals(24, sites.size());
        assertEquals(1, SitesUpdater.getVersionLocalCsv());
        SitesUpdater.setCurrentVersion(context, 1);
        assertNull(SitesUpdater.getSitesFromCsv(context));
        // A CSV line whose last field is empty gives an empty request id.
        assertEquals("", SitesUpdater.line2Site("אתר,https://a.example,30,1,").getRequestId());
    }

    @Test
    public void listNotNewerOnServerIsReportedOnceOnTheMainThread() throws Exception {
        // With the stored version at 2 the server list is not newer, so the callback must fire
        // once with needUpdate false, and on the main looper.
        SitesUpdater.setCurrentVersion(context, 2);
        List<Boolean> calls = new ArrayList<>();
        new SitesUpdater.GetSitesFromNet((needUpdate, sites, version) ->
                calls.add(!needUpdate && Looper.myLooper() == Looper.getMainLooper()), context).execute();
        Background.settle();
        assertEquals(Arrays.asList(true), calls);
    }

    @Test
    public void listsCutOffMidwayAreNeitherDeliveredNorSaved() throws Exception {
        String hosts = context.getSharedPreferences("webKosher", Context.MODE_PRIVATE).getString("kosherHosts", null);
        List<Boolean> updates = new ArrayList<>();
        // The body declares version 99 and one row, but arrives cut off. Setting the JVM's
        // https.proxy properties sends the app's HTTPS requests through the proxy, and clearing
        // them in finally keeps later tests off it.
        try (ServerSocket proxy = cutOffProxy("<version-sites>99</version-sites>\nנקטע,https://cut.example,30,1,0\n")) {
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            new SitesUpdater.GetSitesFromNet((needUpdate, sites, version) -> updates.add(needUpdate), context).execute();
            SitesUpdater.updateDefaultKosherHostsFromNet(context);
            Background.settle();
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // The site update reports needUpdate false, and the stored kosher host list is unchanged.
        assertEquals(Arrays.asList(false), updates);
        assertEquals(hosts, context.getSharedPreferences("webKosher", Context.MODE_PRIVATE).getString("kosherHosts", null));
    }

    /**
     * A proxy for the app's https requests that answers each, as the stand-in server's certificate
     * holder, with one chunk of the body and then drops the connection.
     */
    private static ServerSocket cutOffProxy(String body) throws Exception {
        // A server-side TLS context is built from the stub server's keystore, so the app's
        // connection completes its handshake through the proxy.
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/keystore.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        // Port 0 picks a free port; binding to loopback keeps the proxy local.
        ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Runs until the test's try-with-resources closes the server socket; accept then
            // throws, the exception is swallowed, and the loop ends.
            while (!server.isClosed()) {
                // Each connection gets the tunnel's CONNECT answered, then TLS as server on the
                // same socket. One chunk follows, its size in hex, for example "46" for 70 bytes.
                // The terminating zero-size chunk is never sent, so the body stays incomplete when
                // the socket closes.
                try (Socket plain = server.accept()) {
                    readHead(plain.getInputStream());
                    plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                    SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(plain, null, plain.getPort(), false);
                    tls.setUseClientMode(false);
                    readHead(tls.getInputStream());
                    OutputStream out = tls.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + Integer.toHexString(data.length) + "\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(data);
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    Thread.sleep(300); // the app reads the rows, then the connection drops
                } catch (Exception e) {
                    // closed
                }
            }
        }).start();
        return server;
    }

    private static void readHead(InputStream in) throws IOException {
        // Counts how many characters of CRLF CRLF have matched in a row; a mismatch restarts at 1
        // if the character is a carriage return, else at 0. For "\r\n\r\r\n\r\n" the count goes 1,
        // 2, 3, back to 1, then 2, 3, 4 and stops; it also stops at end of stream.
        for (int c, matched = 0; matched < 4 && (c = in.read()) >= 0; ) {
            matched = c == "\r\n\r\n".charAt(matched) ? matched + 1 : (c == '\r' ? 1 : 0);
        }
    }

    @Test
    public void homeClosedBeforeFaviconsArriveOpensNoDialog() throws Exception {
        CountDownLatch hold = new CountDownLatch(1); // the app's tasks queue behind this one
        AsyncTask.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // The activity is destroyed while the blocking task holds the queue, so the app's tasks
        // finish only after it is gone. Settling afterwards lets them deliver to the destroyed
        // screen, and currentDialog must stay at 0.
        Robolectric.buildActivity(HomeActivity.class).setup().pause().stop().destroy();
        hold.countDown();
        Background.settle();
        assertEquals(0, context.getSharedPreferences("file1", Context.MODE_PRIVATE).getInt("currentDialog", 0));
    }

    @Test
    public void updateKeepsLastAndIconUpdatesFieldsInsertsAndDeletes() {
        // Site 5 gets a last-opened time and an icon so the test can see which fields an update
        // keeps.
        SitesDatabase db = new SitesDatabase(context);
        db.updateLastColumnById(5, 1234L);
        db.setIcon(5, "kept");
        Site changed = new Site(5, "https://he.wikipedia.org/wiki", "ויקיפדיה העברית", 3);
        changed.setRequestId("0");
        Site added = new Site(99, "https://new.example", "חדש", 7);
        added.setRequestId("0");

        // Updating with two sites and version 7 keeps site 5's last time and icon, replaces its
        // URL, name and category, and inserts site 99 without an icon. It deletes every other
        // site, so 24 become 2, and stores 7 as the current version.
        db.updateSitesDatabase(new ArrayList<>(Arrays.asList(changed, added)), 7);

        ArrayList<Site> sites = db.getAllSites();
        assertEquals(2, sites.size());
        Site kept = byId(sites, 5);
        assertEquals(1234L, kept.getLast());
        assertEquals("ויקיפדיה העברית", kept.getName());
        assertEquals("https://he.wikipedia.org/wiki", kept.getUrl());
        assertEquals(3, kept.getCategory());
        ArrayList<Site> noIcon = db.getSitesWithNullIcon();
        assertEquals(1, noIcon.size());
        assertEquals(99, noIcon.get(0).getId());
        assertEquals(7, byId(sites, 99).getCategory());
        assertEquals(7, SitesUpdater.getCurrentVersion(context));
    }
}
