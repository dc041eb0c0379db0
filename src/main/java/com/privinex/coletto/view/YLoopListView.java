/*
 * Extends ListView so a scrolled column comes to rest with a whole row at the top and then reports
 * where it stopped. The view listens to its own scroll state. A touch scroll arms fixPending, and
 * an idle state posts fixPositionRunnable after 300 ms. That runnable aligns the top row and then
 * reports the position, either at once or, when looping, through selectFixedPositionRunnable after
 * reselecting it. onTouchEvent supplies a missing idle state when a finger lifts without a fling,
 * and setEnabled gates touches and tells an OnEnableChangedListener.
 */
package com.privinex.coletto.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class YLoopListView extends ListView implements AbsListView.OnScrollListener {

	private OnPositionFixedListener positionFixedListener;
	public OnEnableChangedListener enableChangedListener;
	private float itemHeight;
	private int middleIndex;
	/**
	 * When false, the snap reports its position directly and skips the delayed reselect.
	 */
	private boolean loopEnabled;

	public YLoopListView(Context context) {
		super(context);
		itemHeight = 0;
		middleIndex = 0;
		loopEnabled = true;
		init();
	}

	public YLoopListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		itemHeight = 0;
		middleIndex = 0;
		loopEnabled = true;
		init();
	}

	public YLoopListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		itemHeight = 0;
		middleIndex = 0;
		loopEnabled = true;
		init();
	}

	public void setLoopEnabled(boolean isLoopEnabled) {
		loopEnabled = isLoopEnabled;
	}

	/**
	 * Header or footer rows would be counted by pointToPosition and getFirstVisiblePosition,
	 * shifting every position the callbacks report.
	 */
	@Deprecated
	public void addHeaderView(View v) {
		super.addHeaderView(v);
	}

	@Deprecated
	public void addHeaderView(View v, Object data, boolean isSelectable) {
		super.addHeaderView(v, data, isSelectable);
	}

	@Deprecated
	public void addFooterView(View v) {
		super.addFooterView(v);
	}

	@Deprecated
	public void addFooterView(View v, Object data, boolean isSelectable) {
		super.addFooterView(v, data, isSelectable);
	}

	private void init() {
		// Uses super directly, so the internal listener is not wrapped by the override below.
		super.setOnScrollListener(this);
	}

	/**
	 * A zero-distance smooth scroll ends any fling still running, so the fling cannot carry the
	 * list away from the new selection.
	 */
	public void setSelection(final int position) {
		smoothScrollBy(0, 1);
		super.setSelection(position);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		lastScrollState = scrollState;
		// Flings and other non-idle states leave fixPending unchanged. Each idle state with items
		// restarts the 300 ms timer, so only the last idle state in a burst snaps.
		if (getAdapter() == null || scrollState != SCROLL_STATE_IDLE) {
			if (scrollState == SCROLL_STATE_TOUCH_SCROLL && !fixPending) {
				fixPending = true;
			}
		} else if (getAdapter().getCount() > 0) {
			removeCallbacks(fixPositionRunnable);
			postDelayed(fixPositionRunnable, 300);
		}
	}

	/**
	 * Wraps the caller's listener so snapping still runs after it; l must not be null, because
	 * both callbacks forward to it.
	 */
	public void setOnScrollListener(final OnScrollListener l) {
		super.setOnScrollListener(new OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				l.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				l.onScrollStateChanged(view, scrollState);
				YLoopListView.this.onScrollStateChanged(view, scrollState);
			}
		});
	}

	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// The adapter must not be null, because its count is read straight away.
		calculateUpdatePosition();
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	public void setEnabled(boolean enabled) {
		touchEnabled = enabled;
		if (enableChangedListener != null) {
			enableChangedListener.onEnableChanged(enabled);
		}
	}

	public void calculateUpdatePosition() {
		middleIndex = getAdapter().getCount() / 3;
	}

	public int getSelectedItemVisiblePosition() {
		return getSelectedItemPosition() - getFirstVisiblePosition();
	}

	/**
	 * Returns the row under the vertical centre, or -1 from pointToPosition when no row is there.
	 */
	public int getSelectedItemPosition() {
		return pointToPosition(0, getHeight() / 2);
	}

	public void setItemHeight(float height) {
		if (height > 0) {
			itemHeight = height;
		}
	}

	public float getItemHeight() {
		return itemHeight;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false leaves the gesture unhandled, so a disabled column cannot be scrolled by
		// touch.
		if (!touchEnabled) {
			return false;
		}

		// If no fling is running 10 ms after the finger lifts, idle (state 0) is raised by hand
		// so a release without a fling still snaps.
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			final int position = getScrollY();
			postDelayed(new Runnable() {
				public void run() {
					if (getScrollY() - position == 0 && lastScrollState != SCROLL_STATE_FLING) {
						onScrollStateChanged(YLoopListView.this, 0);
					}
				}
			}, 10);
		}
		return super.onTouchEvent(ev);
	}

	// Snaps the list to the nearest item once scrolling has stopped.
	private Runnable fixPositionRunnable = new Runnable() {
		public void run() {
			// fixPending is false when no touch scroll has happened since the last snap, so the
			// idle state raised by the runnable's own scroll does not snap again.
			if (!fixPending) {
				removeCallbacks(this);
				return;
			}

			smoothScrollBy(0, 10);
			fixPending = false;

			int position = getFirstVisiblePosition();
			// Takes the row half an item below the top. With itemHeight 60 and the first row's top
			// at -40, y 30 hits the next row, so the list scrolls by the first row's bottom, 20
			// pixels. If the first row's top were -20, y 30 would hit that row, and scrolling by
			// -20 pulls it fully back in.
			int status = pointToPosition(0, (int) (itemHeight / 2f));
			View scrollTo = null;
			int duration = 50;
			if (status > position) {
				if ((scrollTo = getChildAt(0)) != null) {
					position = status;
					smoothScrollBy(scrollTo.getBottom(), duration);
				}
			} else {
				scrollTo = getChildAt(0);
				smoothScrollBy(scrollTo.getTop(), duration);
			}
			if (loopEnabled) {
				removeCallbacks(selectFixedPositionRunnable);
				// The 100 ms delay lets the 50 ms alignment finish before the row is read again.
				postDelayed(selectFixedPositionRunnable, 100);
			} else if (positionFixedListener != null) {
				positionFixedListener.onPositionFixed(position);
			}
		}
	};

	private Runnable selectFixedPositionRunnable = new Runnable() {
		public void run() {
			int position = pointToPosition(0, (int) (itemHeight / 2f));
			if (position == -1) {
				position = getFirstVisiblePosition();
			}
			setSelection(position);
			if (positionFixedListener != null) {
				positionFixedListener.onPositionFixed(position);
			}
		}
	};

	/**
	 * Starts true, so the first idle state after setup can snap without a touch scroll.
	 */
	private boolean fixPending = true;
	private boolean touchEnabled = true;
	private int lastScrollState = SCROLL_STATE_IDLE;

	public static interface OnPositionFixedListener {
		public void onPositionFixed(int position);
	}

	public void setOnPositionFixedListener(OnPositionFixedListener listener) {
		this.positionFixedListener = listener;
	}

	public static interface OnEnableChangedListener {
		public void onEnableChanged(boolean enabled);
	}

	public void setOnEnableChangedListener(OnEnableChangedListener onEnableChangedListener) {
		this.enableChangedListener = onEnableChangedListener;
	}
}
