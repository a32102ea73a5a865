// Stand-in for com.google.android.material.navigation.NavigationView, written for
// this project (no registry here serves it): the app:menu menu as rows of icon and title,
// rebuilt when shown.
package com.google.android.material.navigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Builds one row per visible top-level menu item each time the view becomes visible or the tint is
 * set, and a tap on a row hands its item to the listener.
 */
public class NavigationView extends ScrollView {
    private final Menu menu;
    private final LinearLayout rows;
    private OnNavigationItemSelectedListener listener;
    private ColorStateList iconTint;

    public NavigationView(Context context) {
        this(context, null);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A platform PopupMenu only serves to give an empty android.view.Menu.
        menu = new PopupMenu(context, this).getMenu();
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("menu".equals(attrs.getAttributeName(i))) {
                new MenuInflater(context).inflate(attrs.getAttributeResourceValue(i, 0), menu);
            }
        }
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows);
    }

    public Menu getMenu() {
        return menu;
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    /** Null keeps each icon's own colours. */
    public void setItemIconTintList(ColorStateList tint) {
        iconTint = tint;
        buildRows();
    }

    /** Also called when attached: rows are built whenever the view is shown. */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            buildRows();
        }
    }

    private void buildRows() {
        if (rows == null) {
            return; // called from the super constructor, before the fields are set
        }
        rows.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);
        // Changes to getMenu() after the view is shown appear only at the next rebuild, unlike the
        // library, which refreshes its list as items change.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(item.getIcon());
            icon.setImageTintList(iconTint);
            row.addView(icon, (int) (24 * density), (int) (24 * density));
            TextView title = new TextView(getContext());
            title.setText(item.getTitle());
            title.setPaddingRelative(pad * 2, 0, 0, 0);
            row.addView(title);
            row.setOnClickListener(v -> {
                if (listener != null) {
                    // The returned boolean is ignored, so the tapped item is never shown as
                    // checked, unlike the library.
                    listener.onNavigationItemSelected(item);
                }
            });
            rows.addView(row);
        }
    }

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }
}
