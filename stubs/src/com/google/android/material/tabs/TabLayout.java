// Stand-in for com.google.android.material.tabs.TabLayout, written for this project
// (no registry here serves it): a row of tab texts, the selected one bold and shaded; a tap
// selects.
package com.google.android.material.tabs;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tabs are equal-width text views in one row, and select() keeps a single tab marked, reporting
 * unselect before select, or reselect for the current tab.
 */
public class TabLayout extends LinearLayout {
    private Tab selected;
    private OnTabSelectedListener listener;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public Tab newTab() {
        return new Tab(new TextView(getContext()));
    }

    /** The first tab added becomes the selected one. */
    public void addTab(Tab tab) {
        addView(tab.view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        tab.view.setOnClickListener(v -> select(tab));
        if (selected == null) {
            select(tab);
        } else {
            mark(tab, false);
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    private void select(Tab tab) {
        Tab old = selected;
        if (old == tab) {
            if (listener != null) {
                listener.onTabReselected(tab);
            }
            return;
        }
        selected = tab;
        if (old != null) {
            mark(old, false);
        }
        mark(tab, true);
        if (listener != null) {
            if (old != null) {
                listener.onTabUnselected(old);
            }
            listener.onTabSelected(tab);
        }
    }

    private static void mark(Tab tab, boolean on) {
        tab.view.setSelected(on);
        tab.view.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
        // Selection is shown by a grey wash on the text rather than the library's underline
        // indicator.
        tab.view.setBackgroundColor(on ? 0x22000000 : 0);
    }

    public static class Tab {
        final TextView view;
        private int id = NO_ID;

        Tab(TextView view) {
            this.view = view;
            int pad = (int) (12 * view.getResources().getDisplayMetrics().density);
            view.setPadding(pad, pad, pad, pad);
            view.setGravity(Gravity.CENTER);
        }

        public Tab setText(CharSequence text) {
            view.setText(text);
            return this;
        }

        public Tab setId(int id) {
            this.id = id;
            return this;
        }

        public int getId() {
            return id;
        }
    }

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }
}
