/*
 * A vertical LinearLayout that stacks a hidden header, the content view from XML and an optional
 * footer, and scrolls them all by changing only the header's top margin. On each move,
 * isRefreshViewScroll first decides whether the content sits at its top or bottom edge, and the
 * margin then moves by half the finger travel. On release, the view either starts a refresh and
 * calls the matching listener or snaps back. While a refresh runs, new pulls are ignored until
 * onHeaderRefreshComplete or onFooterRefreshComplete resets the state.
 */
package com.pelbevio.widget;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.CommonAndroid;

/**
 * 下拉刷新、上拉加载更多。内容为一个AdapterView或ScrollView，头部在其上方，尾部在其下方
 */
public class PullToRefreshView extends LinearLayout {

	/**
	 * Header and footer each move through PULL_TO_REFRESH, RELEASE_TO_REFRESH and REFRESHING,
	 * while the two direction values below are kept in mPullState.
	 */
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;
	private static final int PULL_UP_STATE = 0;
	private static final int PULL_DOWN_STATE = 1;

	/**
	 * Only used to hide the soft keyboard when a pull starts; leaving it null skips that step.
	 */
	public Activity mActivity;
	/**
	 * Public so callers can hide it, and a footer that is not VISIBLE stops pulling up.
	 */
	public View mFooterView;
	private View mHeaderView;
	/**
	 * Both heights are measured once in init, before any layout, and fix the margins that hide and
	 * reveal the header and footer.
	 */
	private int mHeaderViewHeight;
	private int mFooterViewHeight;
	private ImageView mHeaderImageView;
	private ImageView mFooterImageView;
	private TextView mHeaderTextView;
	private TextView mFooterTextView;
	private TextView mHeaderUpdateTextView;
	private ProgressBar mHeaderProgressBar;
	private ProgressBar mFooterProgressBar;
	private AdapterView<?> mAdapterView;
	private ScrollView mScrollView;
	private int mHeaderState = PULL_TO_REFRESH;
	private int mFooterState = PULL_TO_REFRESH;
	/**
	 * Direction of the current pull, set by isRefreshViewScroll; it starts at 0, the PULL_UP_STATE
	 * value, but is only read after a pull has been detected.
	 */
	private int mPullState;
	/**
	 * True once the current gesture is claimed as a pull; reset on each ACTION_DOWN and on
	 * release.
	 */
	private boolean mPulling;
	/**
	 * Raw screen Y, which does not change as the margin shifts the views under the finger.
	 */
	private int mLastMotionY;
	private int mTouchSlop;
	/**
	 * Comes from the addFooterLoad XML attribute and defaults to true; false means the footer is
	 * never added and pulling up never starts.
	 */
	private boolean mAddFooterLoad = true;
	private RotateAnimation mFlipAnimation;
	private RotateAnimation mReverseFlipAnimation;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	public PullToRefreshView(Context context) {
		super(context);
		init(null);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.pulltorefreshview);
			mAddFooterLoad = a.getBoolean(R.styleable.pulltorefreshview_addFooterLoad, true);
			a.recycle();
		}
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		// The flip turns the arrow half a turn about its center in 250 ms, and fillAfter holds it
		// there until the reverse animation turns it back.
		mFlipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		mFlipAnimation.setDuration(250);
		mFlipAnimation.setFillAfter(true);
		mReverseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
		mReverseFlipAnimation.setDuration(250);
		mReverseFlipAnimation.setFillAfter(true);

		// The header is added in the constructor, before XML children are inflated, so it becomes
		// the first child, above the content.
		mHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_header, this, false);
		mHeaderImageView = (ImageView) mHeaderView.findViewById(R.id.pull_to_refresh_image);
		mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.header_hint_textview);
		mHeaderUpdateTextView = (TextView) mHeaderView.findViewById(R.id.header_time);
		mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.pull_to_refresh_progress);
		mHeaderViewHeight = measureHeight(mHeaderView);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderViewHeight);
		// A negative top margin equal to the header's height pushes it fully above the visible
		// area. Example: a 120 px header sits at margin -120.
		params.topMargin = -mHeaderViewHeight;
		addView(mHeaderView, params);

		mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_footer, this, false);
		mFooterImageView = (ImageView) mFooterView.findViewById(R.id.pull_to_load_image);
		mFooterTextView = (TextView) mFooterView.findViewById(R.id.footer_hint_textview);
		mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.pull_to_load_progress);
		// The footer is only measured here; it is added after inflation, so it ends up below the
		// content.
		mFooterViewHeight = measureHeight(mFooterView);
	}

	private int measureHeight(View v) {
		// UNSPECIFIED in both directions gives the layout's natural height without a parent.
		v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return v.getMeasuredHeight();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (mAddFooterLoad) {
			// Added after the XML children, so the footer is the last child.
			addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mFooterViewHeight));
		}
		// The last AdapterView or ScrollView child is the one used; with neither, no pull is ever
		// detected.
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if (v instanceof AdapterView<?>) {
				mAdapterView = (AdapterView<?>) v;
			} else if (v instanceof ScrollView) {
				mScrollView = (ScrollView) v;
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Intercepts once the move passes the slop with the content at an edge. mLastMotionY
			// is not advanced here, so the first delta in onTouchEvent spans from the down point.
			mPulling = isRefreshViewScroll(y - mLastMotionY);
			return mPulling;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaY = y - mLastMotionY;
			// When no child took the gesture, the events come here directly, so the pull check
			// also runs here.
			if (!mPulling) {
				mPulling = isRefreshViewScroll(deltaY);
				if (!mPulling) {
					break;
				}
			}
			if (mPullState == PULL_DOWN_STATE) {
				headerPrepareToRefresh(deltaY);
			} else if (mPullState == PULL_UP_STATE) {
				footerPrepareToRefresh(deltaY);
			}
			// Moving the anchor after each step makes deltaY incremental, so the margin adds half
			// of every step.
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!mPulling) {
				break;
			}
			mPulling = false;
			int topMargin = getHeaderTopMargin();
			if (mPullState == PULL_DOWN_STATE) {
				// A release with the header fully shown, at margin 0 or more, starts a refresh; a
				// shorter pull hides the header again.
				if (topMargin >= 0) {
					headerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderViewHeight);
				}
			} else if (mPullState == PULL_UP_STATE) {
				// A pull-up counts only once the margin has passed both heights, so the footer is
				// fully exposed. Example: a 120 px header and an 80 px footer need a margin of
				// -200 or lower.
				if (Math.abs(topMargin) >= mHeaderViewHeight + mFooterViewHeight) {
					footerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderViewHeight);
				}
			}
			break;
		}
		// Always consumes the event, so the rest of the gesture keeps coming to this view.
		return true;
	}

	// 内容是否已到顶（下拉）或到底（上拉）
	private boolean isRefreshViewScroll(int deltaY) {
		// No new pull starts while either end is refreshing, and moves shorter than the system
		// touch slop do not count yet.
		if (mHeaderState == REFRESHING || mFooterState == REFRESHING || Math.abs(deltaY) < mTouchSlop) {
			return false;
		}
		boolean down = false;
		boolean up = false;
		if (mAdapterView != null) {
			View first = mAdapterView.getChildAt(0);
			View last = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
			// An empty list counts as at the top; otherwise the first item must be at position 0
			// and not scrolled above the top padding.
			down = first == null || (mAdapterView.getFirstVisiblePosition() == 0
					&& first.getTop() >= mAdapterView.getPaddingTop());
			// At the bottom only when the last adapter item is visible and its bottom lies within
			// the list, so an empty list never allows a pull-up.
			up = last != null && last.getBottom() <= mAdapterView.getHeight()
					&& mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1;
		} else if (mScrollView != null) {
			View child = mScrollView.getChildAt(0);
			down = mScrollView.getScrollY() == 0;
			// Bottom is reached when the child's height fits within the scroll offset plus this
			// view's height.
			up = child != null && child.getMeasuredHeight() <= getHeight() + mScrollView.getScrollY();
		}
		// A finger moving down, with a positive delta, at the top pulls the header; a finger
		// moving up at the bottom pulls the footer.
		if (deltaY > 0 && down) {
			mPullState = PULL_DOWN_STATE;
			hideKeyboard();
			return true;
		}
		if (deltaY < 0 && up && mAddFooterLoad && mFooterView.getVisibility() == View.VISIBLE) {
			mPullState = PULL_UP_STATE;
			hideKeyboard();
			return true;
		}
		return false;
	}

	private void hideKeyboard() {
		if (mActivity != null) {
			CommonAndroid.hideKeyboard(mActivity);
		}
	}

	private void headerPrepareToRefresh(int deltaY) {
		int newTopMargin = changingHeaderViewTopMargin(deltaY);
		// The label and arrow change only when a threshold is crossed, and the state check keeps
		// the animation from restarting on every move. Example: a 120 px header at margin -70 with
		// a step of +160 moves to +10, so the release hint shows.
		if (newTopMargin >= 0 && mHeaderState != RELEASE_TO_REFRESH) {
			mHeaderTextView.setText(R.string.pull_to_refresh_release_label);
			mHeaderImageView.clearAnimation();
			mHeaderImageView.startAnimation(mFlipAnimation);
			mHeaderState = RELEASE_TO_REFRESH;
		} else if (newTopMargin < 0 && newTopMargin > -mHeaderViewHeight && mHeaderState != PULL_TO_REFRESH) {
			mHeaderTextView.setText(R.string.pull_to_refresh_pull_label);
			mHeaderImageView.clearAnimation();
			mHeaderImageView.startAnimation(mReverseFlipAnimation);
			mHeaderState = PULL_TO_REFRESH;
		}
	}

	private void footerPrepareToRefresh(int deltaY) {
		int newTopMargin = changingHeaderViewTopMargin(deltaY);
		// Same threshold logic for the footer, measured by how far the margin has passed both
		// heights.
		if (Math.abs(newTopMargin) >= mHeaderViewHeight + mFooterViewHeight && mFooterState != RELEASE_TO_REFRESH) {
			mFooterTextView.setText(R.string.pull_to_refresh_footer_release_label);
			mFooterImageView.clearAnimation();
			mFooterImageView.startAnimation(mFlipAnimation);
			mFooterState = RELEASE_TO_REFRESH;
		} else if (Math.abs(newTopMargin) < mHeaderViewHeight + mFooterViewHeight && mFooterState != PULL_TO_REFRESH) {
			mFooterTextView.setText(R.string.pull_to_refresh_footer_pull_label);
			mFooterImageView.clearAnimation();
			mFooterImageView.startAnimation(mReverseFlipAnimation);
			mFooterState = PULL_TO_REFRESH;
		}
	}

	// 按手指移动距离的一半移动头部
	private int changingHeaderViewTopMargin(int deltaY) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		// Half the finger travel is applied. Example: margin -120 and a 40 px move give -100.
		float newTopMargin = params.topMargin + deltaY * 0.5f;
		// During a pull-up, downward moves are ignored once the margin is back at or above
		// -mHeaderViewHeight, which keeps the header from sliding into view.
		if (deltaY > 0 && mPullState == PULL_UP_STATE && Math.abs(params.topMargin) <= mHeaderViewHeight) {
			return params.topMargin;
		}
		// Likewise, during a pull-down, upward moves are ignored once the header is back at or
		// beyond its hidden position.
		if (deltaY < 0 && mPullState == PULL_DOWN_STATE && Math.abs(params.topMargin) >= mHeaderViewHeight) {
			return params.topMargin;
		}
		params.topMargin = (int) newTopMargin;
		mHeaderView.setLayoutParams(params);
		invalidate();
		return params.topMargin;
	}

	private void headerRefreshing() {
		// REFRESHING blocks new pulls until onHeaderRefreshComplete is called.
		mHeaderState = REFRESHING;
		// Margin 0 keeps the whole header and its progress bar visible during the refresh.
		setHeaderTopMargin(0);
		mHeaderImageView.clearAnimation();
		mHeaderImageView.setVisibility(View.GONE);
		mHeaderProgressBar.setVisibility(View.VISIBLE);
		mHeaderTextView.setText(R.string.pull_to_refresh_refreshing_label);
		if (mOnHeaderRefreshListener != null) {
			// The listener runs synchronously, after the views have switched to the refreshing
			// look.
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	private void footerRefreshing() {
		mFooterState = REFRESHING;
		// Keeps the content shifted up by both heights, so the footer's progress bar stays in
		// view.
		setHeaderTopMargin(-(mHeaderViewHeight + mFooterViewHeight));
		mFooterImageView.clearAnimation();
		mFooterImageView.setVisibility(View.GONE);
		mFooterProgressBar.setVisibility(View.VISIBLE);
		mFooterTextView.setText(R.string.pull_to_refresh_footer_refreshing_label);
		if (mOnFooterRefreshListener != null) {
			mOnFooterRefreshListener.onFooterRefresh(this);
		}
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = topMargin;
		mHeaderView.setLayoutParams(params);
		invalidate();
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) mHeaderView.getLayoutParams()).topMargin;
	}

	// 显示正在刷新的头部并开始刷新（首次加载）
	public void initHeaderView() {
		// Fires the header listener at once, so a listener set after this call is not notified of
		// this refresh.
		headerRefreshing();
	}

	public void onHeaderRefreshComplete() {
		// Hides the header again and brings the arrow back, because headerRefreshing hid it and
		// cleared its animation.
		setHeaderTopMargin(-mHeaderViewHeight);
		mHeaderImageView.setVisibility(View.VISIBLE);
		mHeaderImageView.setImageResource(R.drawable.ic_pulltorefresh_arrow);
		mHeaderTextView.setText(R.string.pull_to_refresh_pull_label);
		mHeaderProgressBar.setVisibility(View.GONE);
		// Stamps the completion time, formatted as yyyy-MM-dd HH:mm, into the
		// pull_to_refresh_last_time string.
		mHeaderUpdateTextView.setText(getContext().getString(R.string.pull_to_refresh_last_time,
				new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date())));
		mHeaderUpdateTextView.setVisibility(View.VISIBLE);
		// The state is reset last, and that re-enables pulls.
		mHeaderState = PULL_TO_REFRESH;
	}

	public void onFooterRefreshComplete() {
		// Returning the margin to -mHeaderViewHeight slides the content back down over the footer.
		setHeaderTopMargin(-mHeaderViewHeight);
		mFooterImageView.setVisibility(View.VISIBLE);
		mFooterImageView.setImageResource(R.drawable.ic_pulltorefresh_arrow_up);
		mFooterTextView.setText(R.string.pull_to_refresh_footer_pull_label);
		mFooterProgressBar.setVisibility(View.GONE);
		// Resetting to PULL_TO_REFRESH lets new pulls start again.
		mFooterState = PULL_TO_REFRESH;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener l) {
		mOnHeaderRefreshListener = l;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener l) {
		mOnFooterRefreshListener = l;
	}
}
