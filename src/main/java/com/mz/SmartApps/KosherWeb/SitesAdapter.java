/*
 * Feeds Site objects to a list or grid in one of two modes chosen by size. With size -1 each row
 * uses the search layout showing name, url and a non-clickable icon, and every site is loaded from
 * SitesDatabase as the source for getFilter. Any other size uses the grid layout, pads the icon by
 * size pixels and makes the icon open the site. getFilter replaces the displayed list, and getView
 * reads whichever list is current.
 */
package com.mz.SmartApps.KosherWeb;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

public class SitesAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Site> sites;
	private ArrayList<Site> readOnlySites;
	/**
	 * Static, so all instances share the inflater of the most recently constructed adapter.
	 */
	private static LayoutInflater inflater = null;
	SitesDatabase sitesDatabase;
	/**
	 * Overwritten on each getView call; the click listener captures position, not these fields.
	 */
	View gridView;
	TextView urlS;
	TextView nameS;
	private int size = 80;
	ImageButton iconIB;

	public SitesAdapter(Context context, ArrayList<Site> sites, int size) {
		this.context = context;
		this.sites = sites;
		this.size = size;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		sitesDatabase = new SitesDatabase(context);
		// readOnlySites is loaded only in search mode, so getFilter needs an adapter built with
		// size -1.
		if(size==-1)
			this.readOnlySites = sitesDatabase.getAllSites();
	}

	@Override
	public int getCount() {
		if(sites!=null)
			return sites.size();
		return 0;
	}

	@Override
	public Object getItem(int i) {
		// Returns the position, not a Site; callers look the site up through getSites().get(i).
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		if(size==-1){
			gridView = inflater.inflate(R.layout.search_site_item, null);
			nameS = gridView.findViewById(R.id.nameSSearch);
			iconIB = gridView.findViewById(R.id.iconSSesrch);
			iconIB.setClickable(false);
			iconIB.setFocusable(false);
			urlS = gridView.findViewById(R.id.urlSSearch);
			urlS.setText(sites.get(position).getUrl());
		}else {
			gridView = inflater.inflate(R.layout.site_item, null);
			nameS = gridView.findViewById(R.id.nameS);
			iconIB = gridView.findViewById(R.id.iconIB);
			iconIB.setPadding(size, size, size, size);
			iconIB.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickUrl(context,sites.get(position).getUrl(),sites.get(position).getId());
				}
			});
		}

		nameS.setText(sites.get(position).getName());
		// A missing or undecodable icon falls back to the placeholder drawable.
		Bitmap icon = sites.get(position).getIcon();
		if(icon!=null){
			iconIB.setImageBitmap(icon);
		}else{
			iconIB.setImageResource(R.drawable.ic_no_icon);
		}

		return gridView;
	}

	public void clickUrl(Context context, String url, int id) {
		// Stamping the current time in the last column is what ranks this site first in
		// SitesDatabase.getLastSites.
		sitesDatabase.updateLastColumnById(id,Calendar.getInstance().getTimeInMillis());
		Intent openPage = new Intent(context, MainActivity.class);
        // MainActivity receives the address under the "curl" extra.
        openPage.putExtra("curl",url);
        context.startActivity(openPage);
	}

	//filter by text
	public Filter getFilter() {
		return new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				if(constraint!=null && constraint.length()!=0){
					ArrayList<Site> filteredSites = new ArrayList<>();
					constraint = constraint.toString().toLowerCase();
					for (Site site : readOnlySites) {
						if (site.getName().toLowerCase().contains(constraint) || site.getUrl().toLowerCase().contains(constraint))
							filteredSites.add(site);
						results.count = filteredSites.size();
						results.values = filteredSites;
					}
				}else{
					results.count = readOnlySites.size();
					results.values = readOnlySites;
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Runs on the UI thread; the swapped-in list is what getCount and getView use from
				// the next redraw.
				sites = (ArrayList<Site>) results.values;
				notifyDataSetChanged();
			}
		};
	}

	public ArrayList<Site> getSites(){
		return sites;
	}

}
