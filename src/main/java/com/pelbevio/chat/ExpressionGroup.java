/*
 * Builds a five-page expression panel that can be swiped, inside a given parent view. The
 * constructor finds the ExpressionSpace, five page groups, their GridViews and five indicator
 * images, then creates one Expression per page with the same callback, so a tap on any page
 * reaches one IExpCallBack. ExpressionSpace reports page changes to mScreenChangeListener, which
 * updates the indicators. show and hide toggle the parent, and destroy tears down all five pages.
 */
package com.pelbevio.chat;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelbevio.R;

/**
 * 表情提示，可左右滑动   显示五页表情
 */
public class ExpressionGroup {
	private Activity mContext;
	private ViewGroup mParentViewGroup;
	private ExpressionSpace mExpressionSpace;
	private Expression.IExpCallBack mCallBack;

	private ViewGroup mExpVg0;
	private ViewGroup mExpVg1;
	private ViewGroup mExpVg2;
	private ViewGroup mExpVg3;
	private ViewGroup mExpVg4;
	
	private GridView mGridView0;
	private GridView mGridView1;
	private GridView mGridView2;
	private GridView mGridView3;
	private GridView mGridView4;
	
	/**页面指示，五页*/
	private ImageView mIndicatorTv0;
	private ImageView mIndicatorTv1;
	private ImageView mIndicatorTv2;
	private ImageView mIndicatorTv3;
	private ImageView mIndicatorTv4;

	private Expression mExpression0;
	private Expression mExpression1;
	private Expression mExpression2;
	private Expression mExpression3;
	private Expression mExpression4;

	/**
	 * Resets all five indicators to pop_button_001, then marks only the current one with
	 * pop_button_001_2; for example, screen 2 highlights mIndicatorTv2. A screen number outside 0
	 * to 4 leaves none marked.
	 */
	private ExpressionSpace.IscreenChangeListener mScreenChangeListener = new ExpressionSpace.IscreenChangeListener() {
		@Override
		public void onScreenChanged(int screen) {
			mIndicatorTv0.setImageResource(R.drawable.pop_button_001);
			mIndicatorTv1.setImageResource(R.drawable.pop_button_001);
			mIndicatorTv2.setImageResource(R.drawable.pop_button_001);
			mIndicatorTv3.setImageResource(R.drawable.pop_button_001);
			mIndicatorTv4.setImageResource(R.drawable.pop_button_001);

			switch (screen) {
			case 0:
				mIndicatorTv0.setImageResource(R.drawable.pop_button_001_2);
				break;
			case 1:
				mIndicatorTv1.setImageResource(R.drawable.pop_button_001_2);
				break;
			case 2:
				mIndicatorTv2.setImageResource(R.drawable.pop_button_001_2);
				break;
			case 3:
				mIndicatorTv3.setImageResource(R.drawable.pop_button_001_2);
				break;
			case 4:
				mIndicatorTv4.setImageResource(R.drawable.pop_button_001_2);
			default:
				break;
			}
		}
	};

	/**
	 * @param context
	 * @param parentView
	 *            表情视图的父视图
	 * @param iCallBack
	 *            回调
	 */
	public ExpressionGroup(Activity context, ViewGroup parentView,
			Expression.IExpCallBack iCallBack) {
		try {
			// On any null argument the error is logged and the constructor returns with every
			// field still null, so there are no views for show, hide or destroy to act on.
			if (context == null || parentView == null || iCallBack == null) {
				CLog.e(new Exception("the parameters contains null"));
				return;
			}

			mContext = context;
			mParentViewGroup = parentView;
			mCallBack = iCallBack;

			/**表情框*/
			mExpressionSpace = (ExpressionSpace) parentView.findViewById(R.id.expression_space);
			mExpressionSpace.setOnScreenChangeListener(mScreenChangeListener);
			
			/**多页表情*/
			mExpVg0 = (ViewGroup)mExpressionSpace.findViewById(R.id.expression_space1);
			mExpVg1 = (ViewGroup)mExpressionSpace.findViewById(R.id.expression_space2);
			mExpVg2 = (ViewGroup)mExpressionSpace.findViewById(R.id.expression_space3);
			mExpVg3 = (ViewGroup)mExpressionSpace.findViewById(R.id.expression_space4);
			mExpVg4 = (ViewGroup)mExpressionSpace.findViewById(R.id.expression_space5);
			
			/**GridView*/
			mGridView0 = (GridView) mExpVg0.findViewById(R.id.Expression_GridView); 
			mGridView1 = (GridView) mExpVg1.findViewById(R.id.Expression_GridView); 
			mGridView2 = (GridView) mExpVg2.findViewById(R.id.Expression_GridView); 
			mGridView3 = (GridView) mExpVg3.findViewById(R.id.Expression_GridView); 
			mGridView4 = (GridView) mExpVg4.findViewById(R.id.Expression_GridView); 
		
			/**页面指示，五页*/
			mIndicatorTv0 = (ImageView) parentView.findViewById(R.id.expression_indicator0);
			mIndicatorTv1 = (ImageView) parentView.findViewById(R.id.expression_indicator1);
			mIndicatorTv2 = (ImageView) parentView.findViewById(R.id.expression_indicator2);
			mIndicatorTv3 = (ImageView) parentView.findViewById(R.id.expression_indicator3);
			mIndicatorTv4 = (ImageView) parentView.findViewById(R.id.expression_indicator4);

			// Page numbers 0 to 4 select the ExpressionRes lists, and all five pages share
			// mCallBack.
			mExpression0 = new Expression(mContext, mGridView0, mCallBack, 0);
			mExpression1 = new Expression(mContext, mGridView1, mCallBack, 1);
			mExpression2 = new Expression(mContext, mGridView2, mCallBack, 2);
			mExpression3 = new Expression(mContext, mGridView3, mCallBack, 3);
			mExpression4 = new Expression(mContext, mGridView4, mCallBack, 4);
		} catch (Exception e) {
			CLog.e(e);
		}
	}

	public void show() {
		mParentViewGroup.setVisibility(View.VISIBLE);
	}

	public void hide() {
		// GONE removes the panel from layout, not just from sight.
		mParentViewGroup.setVisibility(View.GONE);
	}

	/**
	 * All five calls share one try, so a failure in one page's destroy skips the pages after it.
	 * If the constructor returned early, the first call throws on null, and the error is logged.
	 */
	public void destroy() {
		try {
			mContext = null;
			mCallBack = null;
			mExpression0.destroy();
			mExpression1.destroy();
			mExpression2.destroy();
			mExpression3.destroy();
			mExpression4.destroy();
		} catch (Exception e) {
			CLog.e(e);
		}
	}
}
