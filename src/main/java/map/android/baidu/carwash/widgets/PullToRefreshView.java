/*
 * Adds a pull-to-refresh gesture to any vertical content by placing a TextView header at child
 * index 0 with zero height and growing it while the finger pulls. onInterceptTouchEvent watches
 * downward moves and takes over the touch stream only when the move passes the touch slop and
 * isContentAtTop agrees. From then on onTouchEvent sets the header height to half the travel, and
 * on release either enters refreshing or collapses. While refreshing, both handlers pass every
 * event through, so the list keeps scrolling until setRefreshing(false). downY, dragging and
 * refreshing are shared by all of these and reset at each gesture's start.
 */
package map.android.baidu.carwash.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import map.android.baidu.carwash.R;

/**
 * A vertical LinearLayout around a list. Pulling the list down while it is at its top opens a
 * header; releasing once the header is fully open calls the listener, and the header stays open
 * until setRefreshing(false).
 */
public class PullToRefreshView extends LinearLayout {
	public interface OnRefreshListener {
		public void onRefresh();
	}

	private OnRefreshListener listener;
	private TextView header;
	/**
	 * Header height in pixels at which a release refreshes; the refreshing header is also opened
	 * to exactly this height.
	 */
	private final int threshold;
	/**
	 * Downward travel below this many pixels counts as a tap or jitter and never starts a drag.
	 */
	private final int touchSlop;
	private float downY;
	/**
	 * True once this view owns the gesture; onInterceptTouchEvent returns it, and true makes the
	 * parent steal the rest of the stream from the list.
	 */
	private boolean dragging;
	private boolean refreshing;

	public PullToRefreshView(Context context) {
		this(context, null);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// 60 dp in pixels: at density 2 the threshold is 120 px.
		threshold = Math.round(60 * getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setTextColor(getResources().getColor(R.color.pull_to_refresh_text));
		// The header has index 0 and starts at height 0; isContentAtTop relies on that index to
		// skip it.
		addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows or closes the refreshing header. It does not call the listener.
	 */
	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		// Cleared so a drag in progress cannot resize the header after the caller opens or closes
		// it.
		dragging = false;
		if (refreshing) {
			header.setText(R.string.pull_to_refresh_refreshing);
			setHeaderHeight(threshold);
		} else {
			setHeaderHeight(0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// No interception while refreshing, so the list keeps getting its own scroll events.
		if (refreshing) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a downward move beyond the slop starts a drag, and only when the content cannot
			// scroll further up, so ordinary upward and mid-list scrolls stay with the list.
			if (ev.getY() - downY > touchSlop && isContentAtTop()) {
				dragging = true;
			}
			break;
		default:
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshing) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			// Returning true on DOWN keeps the later MOVE and UP events coming here when no child
			// handles the touch.
			return true;
		case MotionEvent.ACTION_MOVE:
			// Repeats the intercept check for gestures that reach this view directly, without a
			// child consuming the DOWN.
			if (!dragging && ev.getY() - downY > touchSlop && isContentAtTop()) {
				dragging = true;
			}
			if (dragging) {
				// Half the finger's travel, so the header lags behind the pull.
				int pull = Math.max(0, Math.round((ev.getY() - downY) / 2));
				// With a 120 px threshold, 240 px of finger travel gives pull 120 and switches the
				// text to the release prompt; 200 px gives 100 and keeps the pull prompt.
				header.setText(pull >= threshold ? R.string.pull_to_refresh_release : R.string.pull_to_refresh_pull);
				setHeaderHeight(pull);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Refreshes only on a real UP of an active drag whose header reached the threshold;
			// CANCEL or a short pull collapses the header instead.
			boolean release = dragging && ev.getActionMasked() == MotionEvent.ACTION_UP
					&& header.getLayoutParams().height >= threshold;
			dragging = false;
			if (release) {
				// Opens the header at the threshold before the callback, so a listener that
				// finishes at once and calls setRefreshing(false) closes it again.
				setRefreshing(true);
				if (listener != null) {
					listener.onRefresh();
				}
			} else {
				setHeaderHeight(0);
			}
			return true;
		default:
			return dragging;
		}
	}

	/**
	 * The content is the first visible child after the header; a list is at its top when its first
	 * row is fully shown.
	 */
	private boolean isContentAtTop() {
		// Starts at 1 to skip the header, and stops at the first visible child.
		for (int i = 1; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.VISIBLE) {
				continue;
			}
			if (child instanceof AbsListView) {
				AbsListView list = (AbsListView) child;
				// An empty list counts as at its top; otherwise row 0 must be first and its top
				// must not sit above the list's top padding.
				return list.getChildCount() == 0 || (list.getFirstVisiblePosition() == 0
						&& list.getChildAt(0).getTop() >= list.getPaddingTop());
			}
			// Other views are at their top when they cannot scroll further up.
			return !child.canScrollVertically(-1);
		}
		// With no visible content a pull is always allowed.
		return true;
	}

	private void setHeaderHeight(int height) {
		// Changes the params in place and asks for a new layout; the header keeps the params
		// object from addView.
		header.getLayoutParams().height = height;
		header.requestLayout();
	}
}
