/*
 * Lists the sites of one category in a grid. The launching intent supplies the category index,
 * which picks the title from SitesDatabase.getAllCategories and the rows from getSitesByCategory.
 * SitesAdapter builds each cell, and tapping a cell's icon opens that site. A floating button
 * opens RequestsActivity.
 */
package com.mz.SmartApps.KosherWeb;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class SitesActivity extends AppCompatActivity {
    SitesDatabase sitesDatabase;
    GridView GVsites;
    FloatingActionButton addSiteBtn;
    AdManager adManager;
    AdView banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sites);
        GVsites = findViewById(R.id.GVsites);
        banner = findViewById(R.id.banner_sites_activity);
        addSiteBtn = findViewById(R.id.add_site_btn2);
        adManager = new AdManager(this);
        adManager.showBanner(banner);
        // The intent must carry extras, and "category" must be a valid index into getAllCategories
        // (0 to 15); a missing key reads as 0.
        Bundle extras = getIntent().getExtras();
        int categoryId = extras.getInt("category");
        // Constructing SitesDatabase also runs its CSV sync, so the rows read below reflect that
        // update.
        sitesDatabase = new SitesDatabase(this);
        setTitle(SitesDatabase.getAllCategories()[categoryId].getName());

        ArrayList<Site> sites = sitesDatabase.getSitesByCategory(categoryId);
        int screenDimensionProportion = 100;
        int itemProportionSize = 3;
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int itemSizePx = (screenWidth - dpToPx(screenDimensionProportion))/itemProportionSize;

        // 80 is the icon padding in pixels on each side; any size other than -1 selects the
        // tappable grid layout.
        SitesAdapter sitesAdapter = new SitesAdapter(this, sites,80);
        GVsites.setAdapter(sitesAdapter);

        addSiteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addSite = new Intent(SitesActivity.this, RequestsActivity.class);
                startActivity(addSite);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Multiplies by screen density and truncates, e.g. 100 dp at density 2.75 gives 275 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
