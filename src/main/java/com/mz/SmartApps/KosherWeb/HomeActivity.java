/*
 * Builds the home screen: a fixed-height category grid, a grid of recently visited sites, a
 * banner, a drawer menu and an action-bar search that swaps the scrolling content for a filtered
 * site list. On create it first fetches favicons for stored sites that lack one, and only after
 * that lets DialogManager decide on a startup dialog. It also starts a network fetch of the site
 * list. On success that fetch updates the database, refreshes the default hosts and runs a second
 * favicon pass. Both favicon downloaders are kept in fields so onDestroy can flag them. A query
 * that looks like an http or https address adds a header row that opens it in MainActivity.
 */
package com.mz.SmartApps.KosherWeb;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

public class HomeActivity extends AppCompatActivity {
    /**
     * Log tag shared with other classes, including the certificate checks in MyApplication.
     */
    public static final String TAG = "outputmz";
    GridView categoryGird, lastGridView;
    /**
     * The same count drives both setNumColumns and the height computed in setGridViewHeight, so
     * the two stay in step.
     */
    public static final int CATEGORIES_NUM_COLUMN = 3;
    FloatingActionButton addSiteBtn;
    AdView banner;
    /**
     * Pixel height computed by setGridViewHeight and applied to the category grid's layout params.
     */
    int gridViewHeight;
    FaviconDownloader faviconDownloader, updateFaviconDownloader;
    /**
     * Inflated on the first URL-like query and reused after that; it stays null until then, which
     * is why removal is guarded.
     */
    private View searchHeaderView = null;
    private Dialog addSiteDialog;
    SitesDatabase sitesDatabase;
    SharedPreferences sharedPreferences;
    Button searchBtn;
    SearchView searchView;
    ListView searchSites;
    SitesAdapter sitesAdapter;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    ScrollView scrollViewMain;
    private TextView urlHeaderTV;
    AdManager adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, or the window is built
        // with the manifest theme.
        setTheme(R.style.home);// note: here we change the invisible action bar style
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        setTitle(R.string.app_name);

        categoryGird = findViewById(R.id.categoryGird);
        searchSites = findViewById(R.id.searchSites);
        addSiteBtn = findViewById(R.id.add_site_btn);
        banner = findViewById(R.id.banner_choose_category);
        lastGridView = findViewById(R.id.last_gridview);
        searchBtn = findViewById(R.id.searchBtn);
        scrollViewMain = findViewById(R.id.scrollViewMain);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        // "file1" is the same preferences file MainActivity reads and writes, so flags such as
        // "ad" are shared between the screens.
        sharedPreferences = getSharedPreferences("file1", MODE_PRIVATE);

        sitesDatabase = new SitesDatabase(this);
        DialogManager dialogManager = new DialogManager(this); // the dialog is opened only after the favicons finished downloading
        ArrayList<Site> sitesWithNullIcon = sitesDatabase.getSitesWithNullIcon();
        // When no icon is missing, the dialog check runs at once instead of waiting for a download
        // callback.
        if (sitesWithNullIcon.size()>0) {
            faviconDownloader = new FaviconDownloader(this, new FaviconDownloader.OnFinishDownloadFavicon() {
                @Override
                public void onFinish() {
                    // Rebuilt after the download so the recent-sites grid shows the newly stored
                    // icons.
                    lastGridView.setAdapter(new SitesAdapter(HomeActivity.this, sitesDatabase.getLastSites(), 50));
                    dialogManager.openDialogIfNeeded();
                }
            });
            faviconDownloader.execute(sitesWithNullIcon);
        }
        else{
            dialogManager.openDialogIfNeeded();
        }

        adManager = new AdManager(this);
        adManager.showBanner(banner);

        categoryGird.setNumColumns(CATEGORIES_NUM_COLUMN);
        // Runs after setNumColumns and before the adapter is set, so the grid already has its
        // final height when it is laid out.
        setGridViewHeight(CATEGORIES_NUM_COLUMN);
        categoryGird.setAdapter(new CategotyAdapter(this, SitesDatabase.getAllCategories()));

        addSiteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogManager.openRequestSiteDialog(HomeActivity.this, null);
            }
        });

        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
        // Shows the drawer toggle icon in the action bar, so the theme set above must still
        // provide a support action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setUpdateInNavView();

        navigationView.setItemIconTintList(null); //this is to set icon to be like its set in the xml(in the menu file)
        // note: if you dont do it the icon will be like it's filter aa greyscale (black and white)
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()){
                    case R.id.rate_us_mm:
                        DialogManager.openRateUsDialog(HomeActivity.this);
                        break;
                    case R.id.share_app_mm:
                        MainActivity.shareText(HomeActivity.this, getResources().getString(R.string.share_app_str));
                        break;
                    case R.id.contact_us_mm:
                        contantUsByMail();
                        break;
                    case R.id.my_request_mm:
                        Intent intent1 = new Intent(HomeActivity.this, MyRequestActivity.class);
                        startActivity(intent1);
                        break;
                    case R.id.settings_mm:
                        Intent intent2 = new Intent(HomeActivity.this, SettingsActivity.class);
                        startActivity(intent2);
                        break;
                    case R.id.request_site_mm:
                        DialogManager.openRequestSiteDialog(HomeActivity.this, null);
                        break;
                }
                // Returns true for every id, including ones no case handles, so any tapped item is
                // reported as handled.
                return true;
            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // searchView is assigned only in onCreateOptionsMenu, so this button depends on
                // the options menu having been created.
                searchView.setIconified(false);// this is to open the search
            }
        });

        SitesUpdater.GetSitesFromNet getSitesFromNet = new SitesUpdater.GetSitesFromNet(new SitesUpdater.GetSitesFromNet.OnGetKosherSites() {
            @Override
            public void onGetData(boolean success, ArrayList<Site> sites, int sitesVersion) {
                // On failure nothing changes, and the sites already in the database stay in use.
                if(success){
                    sitesDatabase.updateSitesDatabase(sites, sitesVersion);
                    SitesUpdater.updateDefaultKosherHostsFromNet(HomeActivity.this);
                    // A field of its own, so onDestroy flags this downloader and the first one. Its
                    // finish callback does nothing.
                    updateFaviconDownloader = new FaviconDownloader(HomeActivity.this, new FaviconDownloader.OnFinishDownloadFavicon() {
                    @Override
                    public void onFinish() {
                    }
                });
                    // The null-icon query is run again after the update, so it also picks up sites
                    // the update just added.
                    updateFaviconDownloader.execute(sitesDatabase.getSitesWithNullIcon());
                    SitesUpdater.showSucceedToastMsg(HomeActivity.this);
                }
            }
        }, this);
        getSitesFromNet.execute();
    }

    /**
     * When the "requestUpdate" flag is true, a red-dot drawable is layered over the My Requests
     * menu icon with a LayerDrawable. When the flag is false or absent, the icon is left as it is.
     */
    private void setUpdateInNavView(){
        boolean isUpdate = sharedPreferences.getBoolean("requestUpdate", false);
        if(isUpdate){
            MenuItem menuItem = navigationView.getMenu().findItem(R.id.my_request_mm);
            Drawable icon = menuItem.getIcon();
            Drawable[] layers = {icon, getResources().getDrawable(R.drawable.red_dot)};
            LayerDrawable layerDrawable = new LayerDrawable(layers);
            menuItem.setIcon(layerDrawable);
        }
    }

    /**
     * The catch means a device with no app for mailto simply does nothing visible.
     */
    private void contantUsByMail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);//this is for sending mail
        intent.setData(Uri.parse("mailto:" + "contact@mail.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {// no mail app
            e.printStackTrace();
        }
    }

    /**
     * Computes the grid's height from the screen width so all rows show without scrolling.
     * Example: width 1080, 3 columns, 10 categories gives a row height of 360. Then 10/3 = 3 full
     * rows makes 1080, and the remainder of 1 adds one more row, for 1440. It uses the whole
     * display width from Resources.getSystem, not the grid's own width.
     */
    private void setGridViewHeight(int numColumns){
        int numItems = SitesDatabase.getAllCategories().length;

        Resources r = Resources.getSystem();
        int screenWidth = r.getDisplayMetrics().widthPixels;

        int hight = screenWidth / numColumns;// each row is as high as a column is wide
        gridViewHeight = (numItems / numColumns) * hight;
        if ((numItems % numColumns) != 0)
            gridViewHeight += hight;


        ViewGroup.LayoutParams params = categoryGird.getLayoutParams();
        params.height = gridViewHeight;
        categoryGird.setLayoutParams(params);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The drawer toggle takes the home-button tap to open or close the drawer; every other
        // item goes to the superclass.
        if (actionBarDrawerToggle.onOptionsItemSelected(item)){
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // The listeners below swap between the main scroll content and the search list.
        searchView = (SearchView) item.getActionView();
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searchSites.setVisibility(View.GONE);
                searchBtn.setVisibility(View.VISIBLE);
                scrollViewMain.setVisibility(View.VISIBLE);
                // Returning false keeps SearchView's own close behavior of clearing the text and
                // collapsing.
                return false;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The search list itself is shown only once the query has text, in
                // onQueryTextChange.
                searchBtn.setVisibility(View.GONE);
                scrollViewMain.setVisibility(View.GONE);
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if(s!=null && s.length()!=0){
                    // A new adapter over all sites is built each time the list goes from hidden to
                    // shown, so sites changed since the last search are included.
                    if(searchSites.getVisibility()!=View.VISIBLE){
                        sitesAdapter = new SitesAdapter(HomeActivity.this, sitesDatabase.getAllSites(), -1);
                        searchSites.setAdapter(sitesAdapter);
                        searchSites.setVisibility(View.VISIBLE);
                        searchSites.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                // Position i counts header rows, so with the URL header present a
                                // tap at i = 1 maps to index 0 of the adapter's sites.
                                Site s = sitesAdapter.getSites().get(i - searchSites.getHeaderViewsCount());
                                sitesAdapter.clickUrl(HomeActivity.this, s.getUrl(), s.getId());
                            }
                        });

                    }
                    // Filter.filter runs asynchronously, so the list updates after the call
                    // returns.
                    sitesAdapter.getFilter().filter(s );

                    if(isURL(s)){
                        setHeaderSearch(s);
                    }
                    else{
                        // The header is removed once the query no longer looks like a URL.
                        if (searchHeaderView!=null)
                            searchSites.removeHeaderView(searchHeaderView);
                    }
                }
                else{
                    // An empty query hides only the list; the search view stays open with the main
                    // content still hidden.
                    searchSites.setVisibility(View.GONE);
                }
                return true;
            }
        });
        return true;
    }

    /**
     * The header is inflated once and its text is then updated on each keystroke. It is added only
     * while the list has no header, since each addHeaderView call adds another row.
     */
    private void setHeaderSearch(String s) {
        if(searchHeaderView == null){
            searchHeaderView = getLayoutInflater().inflate(R.layout.url_search_header, null);
            urlHeaderTV = searchHeaderView.findViewById(R.id.url_header);
            urlHeaderTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(HomeActivity.this, MainActivity.class);
                    // Reads the text at click time, so the latest query is sent; MainActivity
                    // reads the same "curl" key when its intent has no data Uri.
                    intent.putExtra("curl", urlHeaderTV.getText().toString());
                    startActivity(intent);
                }
            });
        }
        urlHeaderTV.setText(s);

        if(searchSites.getHeaderViewsCount() == 0) {
            searchSites.addHeaderView(searchHeaderView);
        }
    }

    public boolean isURL(String s){
        return s.matches("^https?://[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}.*");
        //this will match both "http://" and "https://", followed by a domain name, and then ".domain"
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, for example after browsing in MainActivity, so the
        // recent sites list stays current.
        lastGridView.setAdapter(new SitesAdapter(HomeActivity.this, sitesDatabase.getLastSites(), 50));
    }

    @Override
    public void onBackPressed() {
        // An open search is closed first, and only a second back press leaves the screen.
        if (searchView != null && !searchView.isIconified())
            searchView.setIconified(true);
        else {
            // go to the device home screen instead of returning to the previous activity
            Intent setIntent = new Intent(Intent.ACTION_MAIN);
            setIntent.addCategory(Intent.CATEGORY_HOME);
            // NEW_TASK is needed to bring up the home screen activity; this activity stays in its
            // task and is not finished.
            setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(setIntent);
        }
    }

    @Override
    protected void onDestroy() {
        // The downloaders are told the activity is going away before super.onDestroy().
        if (faviconDownloader!=null)
            faviconDownloader.setDestroyed(true);
        if (updateFaviconDownloader!=null)
            updateFaviconDownloader.setDestroyed(true);
        // The flags are set before super.onDestroy, so the downloaders are told while the activity
        // is being torn down.
        super.onDestroy();
    }
}
