// Stand-in for androidx.swiperefreshlayout.widget.SwipeRefreshLayout, written for
// this project (no registry here serves it): a pull down while the child is at its top calls
// the listener, and a spinner shows until setRefreshing(false).
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Watches each gesture in dispatchTouchEvent: a down while the first non-indicator child is at its
 * top arms a pull, and a move of pullDistance (64 dp) past the start shows the spinner and calls
 * the listener once, until setRefreshing(false).
 */
public class SwipeRefreshLayout extends FrameLayout {
    private final ProgressBar indicator;
    private final float pullDistance;
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean pulling;
    private float startY;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        pullDistance = 64 * density;
        indicator = new ProgressBar(context);
        indicator.setIndeterminate(true);
        indicator.setVisibility(GONE);
        LayoutParams params = new LayoutParams((int) (40 * density), (int) (40 * density),
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = (int) (16 * density);
        addView(indicator, params);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Only the first colour is used, unlike the library, which cycles through all of them.
     */
    public void setColorSchemeColors(int... colors) {
        if (colors.length > 0) {
            indicator.setIndeterminateTintList(ColorStateList.valueOf(colors[0]));
        }
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        indicator.setVisibility(refreshing ? VISIBLE : GONE);
        if (refreshing) {
            indicator.bringToFront();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View target = getTarget();
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startY = ev.getY();
            pulling = target != null && !target.canScrollVertically(-1);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && pulling && !refreshing
                && ev.getY() - startY > pullDistance && !target.canScrollVertically(-1)) {
            // Refresh starts mid-move, as soon as the distance is passed, unlike the library,
            // which starts it on release.
            pulling = false;
            setRefreshing(true);
            if (listener != null) {
                listener.onRefresh();
            }
        }
        // The gesture still reaches the child, unlike the library, which intercepts the drag.
        return super.dispatchTouchEvent(ev);
    }

    /** Keeps the gesture coming here even when the child does not take it. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return true;
    }

    private View getTarget() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != indicator) {
                return getChildAt(i);
            }
        }
        return null;
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
