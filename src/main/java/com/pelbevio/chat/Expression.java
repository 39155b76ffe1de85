/*
 * Shows one page of chat expressions in a GridView and passes taps to a callback. The nested
 * ExpressionRes singleton turns five pairs of parallel code and asset-path arrays into five lists
 * of row maps and five code-to-path lookup maps. The constructor picks the list for its page,
 * wraps it in ExpressionAdapter and attaches ItemClickListener. The adapter draws each cell by
 * loading the row's asset path through ResourceManager, and the listener hands the row's code
 * string to IExpCallBack. The builder and both readers must use the same two key constants.
 */
package com.pelbevio.chat;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.pelbevio.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 表情提示，显示一页表情
 */
public class Expression {
	/**
	 * Key under which each row map stores the expression text, such as "[微笑]"; ItemClickListener
	 * reads it back to feed the callback.
	 */
	public static final String EXPRESSION_CODE_KEY = "expression_code";
	/**
	 * Key for the row's asset path, such as "expression/0.png"; getView loads the cell image from
	 * it.
	 */
	public static final String EXPRESSION_PATH_KEY = "expression_path";
	private Activity mContext;
	private GridView mGridView;
	private IExpCallBack mCallBack;
	/**
	 * Obtained from ResourceManager.getInstance and used only by getView to load cell bitmaps.
	 */
	private ResourceManager mResourceManager;
	/**页数，总共五页，从0到4*/
	private int mPage;

	public interface IExpCallBack {
		/**
		 * 点击一个表情的回调
		 * 
		 * @param expressionCode
		 *            [微笑]
		 */
		void onItemClicked(String expressionCode);
	}

	/**
	 * @param context
	 * @param gridView
	 *            表情视图
	 * @param iCallBack
	 *            回调
	 * @param page 页数，总共只有五页，从0到4
	 */
	public Expression(Activity context, GridView gridView,
			IExpCallBack iCallBack, int page) {
		mGridView = gridView;
		mContext = context;
		mCallBack = iCallBack;
		mPage = page;
		// loadExpression only attaches the adapter. mResourceManager is read inside getView, so it
		// must be set before the grid asks for its first cell view.
		loadExpression();
		mResourceManager = ResourceManager.getInstance(context.getResources());
	}

	/**
	 * Drops the grid and activity references and calls recycleAll on the manager. loadExpression
	 * must not run again afterwards, since it needs mContext and mGridView.
	 */
	public void destroy() {
		mGridView = null;
		mContext = null;
		mResourceManager.recycleAll();
	}

	/**
	 * 加载表情
	 */
	private void loadExpression() {
		try {
			ArrayList<HashMap<String, Object>> imgurls = null;
			// Page 0 reads getExpressionArray0, which holds EXP_CODE_ARRAY1, and so on up to page
			// 4 with EXP_CODE_ARRAY5. mPage must be 0 to 4; any other value matches no case, and
			// imgurls stays null.
			switch (mPage) {
			case 0:
				imgurls = ExpressionRes.getInstance().getExpressionArray0();
				break;

			case 1:
				imgurls = ExpressionRes.getInstance().getExpressionArray1();
				break;

			case 2:
				imgurls = ExpressionRes.getInstance().getExpressionArray2();
				break;

			case 3:
				imgurls = ExpressionRes.getInstance().getExpressionArray3();
				break;

			case 4:
				imgurls = ExpressionRes.getInstance().getExpressionArray4();
				break;
			}

			// The from/to arrays go to SimpleAdapter, but getView is overridden and binds the
			// image itself, so they don't decide what is shown.
			ExpressionAdapter adapter = new ExpressionAdapter(mContext,
					imgurls, R.layout.expression_item,
					new String[] { EXPRESSION_PATH_KEY, EXPRESSION_CODE_KEY }, new int[] { R.id.expression_imageview });

			mGridView.setAdapter(adapter);
			mGridView.setOnItemClickListener(new ItemClickListener());
		} catch (Exception e) {
			CLog.e(e);
		}
	}

	/**
	 * Turns a tap into the row's code string. getItemAtPosition returns the HashMap the adapter
	 * holds at that position, and its EXPRESSION_CODE_KEY value goes to the callback, so on page 0
	 * position 0 yields "[微笑]". A missing row or key throws inside the try and is only logged.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			try {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> expressionItem = (HashMap<String, Object>) parent.getItemAtPosition(position);
				mCallBack.onItemClicked(expressionItem.get(EXPRESSION_CODE_KEY).toString());
			} catch (Exception e) {
				CLog.e(e);
			}
		}
	}

	/**
	 * Keeps its own reference to the row list and inflates expression_item cells itself, loading
	 * each image from assets instead of using SimpleAdapter's binding.
	 */
	class ExpressionAdapter extends SimpleAdapter {

		List<HashMap<String, Object>> mExpressionList;
		private LayoutInflater mInflater;

		public ExpressionAdapter(Context context,
				List<HashMap<String, Object>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			mExpressionList = data;
			mInflater = mContext.getLayoutInflater();

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int size = mExpressionList.size();

			try {
				// Positions at or past the list size get no binding, and the convertView passed in
				// is returned as it is.
				if (position < size) {
					Holder holder = null;
					// A recycled view carries the Holder stored by an earlier call through setTag;
					// a freshly inflated view gets a new Holder.
					if (convertView != null) {
						holder = (Holder) convertView.getTag();
					} else {
						convertView = mInflater.inflate(R.layout.expression_item, null);
						holder = new Holder();
					}
					
					// A recycled view whose tag was never set yields a null holder and is returned
					// unbound.
					if(null != holder){
						holder.imageView = (ImageView) convertView.findViewById(R.id.expression_imageview);
						// String.valueOf turns a missing path into the text "null" instead of
						// throwing.
						String expressionimg = String.valueOf(mExpressionList.get(position).get(EXPRESSION_PATH_KEY));
						holder.imageView.setImageBitmap(mResourceManager.getBitmapFromAssets(expressionimg));
						convertView.setTag(holder);
					}
			}
		} catch (Exception e) {
			CLog.e(e);
		}

		return convertView;
	}

	class Holder {
		ImageView imageView;
	}
}

	/**表情资源*/
	public static class ExpressionRes {
		private static ExpressionRes mExpressionRes = null;

		/**区别为文字与图像，key为文字*/
		private HashMap<String, String> EXPRESSION_STR2IMG0;
		private HashMap<String, String> EXPRESSION_STR2IMG1;
		private HashMap<String, String> EXPRESSION_STR2IMG2;
		private HashMap<String, String> EXPRESSION_STR2IMG3;
		private HashMap<String, String> EXPRESSION_STR2IMG4;

		/**文本*/
		public static final String EXP_CODE_ARRAY1[] = {
				"[微笑]", "[撇嘴]", "[色]", "[发呆]", "[得意]", "[流泪]", "[害羞]", "[闭嘴]",
				"[睡]", "[大哭]", "[尴尬]", "[发怒]", "[调皮]", "[呲牙]", "[惊讶]", "[难过]", "[酷]",
				"[冷汗]", "[抓狂]", "[吐]", "[偷笑]", "[可爱]", "[白眼]", "[傲慢]"};
		public static final String EXP_CODE_ARRAY2[] = {
				"[饥饿]", "[困]", "[惊恐]", "[流汗]", "[憨笑]", "[大兵]", "[奋斗]", "[咒骂]",
				"[疑问]", "[嘘]", "[晕]", "[折磨]", "[衰]", "[骷髅]", "[敲打]", "[再见]", "[擦汗]",
				"[抠鼻]", "[鼓掌]", "[糗大了]", "[坏笑]", "[左哼哼]", "[右哼哼]", "[哈欠]"};
		public static final String EXP_CODE_ARRAY3[] = {
				"[鄙视]", "[委屈]", "[快哭了]", "[阴险]", "[亲亲]", "[吓]", "[可怜]", "[菜刀]",
				"[西瓜]", "[啤酒]", "[篮球]", "[乒乓]", "[咖啡]", "[饭]", "[猪头]", "[玫瑰]", "[凋谢]",
				"[示爱]", "[爱心]", "[心碎]", "[蛋糕]", "[闪电]", "[炸弹]", "[刀]"};
		public static final String EXP_CODE_ARRAY4[] = {
				"[足球]", "[瓢虫]", "[便便]", "[月亮]", "[太阳]", "[礼物]", "[拥抱]", "[强]",
				"[弱]", "[握手]", "[胜利]", "[抱拳]", "[勾引]", "[拳头]", "[差劲]", "[爱你]", "[NO]",
				"[OK]", "[爱情]", "[飞吻]", "[跳跳]", "[发抖]", "[怄火]", "[转圈]"};
		/**
		 * The last page holds only 9 codes, so the pages hold 24, 24, 24, 24 and 9 codes, 105 in
		 * all, matching paths expression/0.png to expression/104.png.
		 */
		public static final String EXP_CODE_ARRAY5[] = {
				"[磕头]", "[回头]", "[跳绳]", "[挥手]", "[激动]", "[街舞]", "[献吻]", "[左太极]",
				"[右太极]"};

		/**图像*/
		public static final String EXP_PATH_ARRAY1[] = {
				"expression/0.png", "expression/1.png", "expression/2.png",
				"expression/3.png", "expression/4.png", "expression/5.png",
				"expression/6.png", "expression/7.png", "expression/8.png",
				"expression/9.png", "expression/10.png", "expression/11.png",
				"expression/12.png", "expression/13.png", "expression/14.png",
				"expression/15.png", "expression/16.png", "expression/17.png",
				"expression/18.png", "expression/19.png", "expression/20.png",
				"expression/21.png", "expression/22.png", "expression/23.png"
				};
		/**
		 * Each path array is index-aligned with the code array of the same number:
		 * EXP_CODE_ARRAY2[0] "[饥饿]" pairs with "expression/24.png".
		 */
		public static final String EXP_PATH_ARRAY2[] = {
				"expression/24.png", "expression/25.png", "expression/26.png",
				"expression/27.png", "expression/28.png", "expression/29.png",
				"expression/30.png", "expression/31.png", "expression/32.png",
				"expression/33.png", "expression/34.png", "expression/35.png",
				"expression/36.png", "expression/37.png", "expression/38.png",
				"expression/39.png", "expression/40.png", "expression/41.png",
				"expression/42.png", "expression/43.png", "expression/44.png",
				"expression/45.png", "expression/46.png", "expression/47.png"
				};
		public static final String EXP_PATH_ARRAY3[] = {
				"expression/48.png", "expression/49.png", "expression/50.png",
				"expression/51.png", "expression/52.png", "expression/53.png",
				"expression/54.png", "expression/55.png", "expression/56.png",
				"expression/57.png", "expression/58.png", "expression/59.png",
				"expression/60.png", "expression/61.png", "expression/62.png",
				"expression/63.png", "expression/64.png", "expression/65.png",
				"expression/66.png", "expression/67.png", "expression/68.png",
				"expression/69.png", "expression/70.png", "expression/71.png"
				};
		public static final String EXP_PATH_ARRAY4[] = {
				"expression/72.png", "expression/73.png", "expression/74.png",
				"expression/75.png", "expression/76.png", "expression/77.png",
				"expression/78.png", "expression/79.png", "expression/80.png",
				"expression/81.png", "expression/82.png", "expression/83.png",
				"expression/84.png", "expression/85.png", "expression/86.png",
				"expression/87.png", "expression/88.png", "expression/89.png",
				"expression/90.png", "expression/91.png", "expression/92.png",
				"expression/93.png", "expression/94.png", "expression/95.png"
				};
		public static final String EXP_PATH_ARRAY5[] = {
				"expression/96.png", "expression/97.png", "expression/98.png",
				"expression/99.png", "expression/100.png", "expression/101.png",
				"expression/102.png", "expression/103.png",
				"expression/104.png"
				};

		/**
		 * Row lists handed to the pages. Numbering runs one below the arrays: mExpressionArray0
		 * holds the data of EXP_CODE_ARRAY1 and EXP_PATH_ARRAY1.
		 */
		private ArrayList<HashMap<String, Object>> mExpressionArray0 = null;
		private ArrayList<HashMap<String, Object>> mExpressionArray1 = null;
		private ArrayList<HashMap<String, Object>> mExpressionArray2 = null;
		private ArrayList<HashMap<String, Object>> mExpressionArray3 = null;
		private ArrayList<HashMap<String, Object>> mExpressionArray4 = null;

		private ExpressionRes() {
			initExpressionRes();
		}

		/**
		 * Builds a lookup map and a list of row maps for each page whose list is still null; pages
		 * already built are skipped, so after destroy a new call rebuilds all five. The loops run
		 * over the code array's length, so each path array must be at least as long as its code
		 * array. A shorter one throws, the catch logs it, and the pages after it stay null.
		 */
		public void initExpressionRes() {
			try {
				if (mExpressionArray0 == null) {
					mExpressionArray0 = new ArrayList<HashMap<String, Object>>();
					//区别为文字与图像，key为文字
					if (EXPRESSION_STR2IMG0 == null) {
						EXPRESSION_STR2IMG0 = new HashMap<String, String>();

						for (int i = 0; i < EXP_CODE_ARRAY1.length; i++) {
							EXPRESSION_STR2IMG0.put(EXP_CODE_ARRAY1[i], EXP_PATH_ARRAY1[i]);
						}
					}

					for (int i = 0; i < EXP_CODE_ARRAY1.length; i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put(EXPRESSION_PATH_KEY, EXP_PATH_ARRAY1[i]);
						map.put(EXPRESSION_CODE_KEY, EXP_CODE_ARRAY1[i]);
						mExpressionArray0.add(map);
					}
				}

				if (mExpressionArray1 == null) {
					mExpressionArray1 = new ArrayList<HashMap<String, Object>>();
					//区别为文字与图像，key为文字
					if (EXPRESSION_STR2IMG1 == null) {
						EXPRESSION_STR2IMG1 = new HashMap<String, String>();

						for (int i = 0; i < EXP_CODE_ARRAY2.length; i++) {
							EXPRESSION_STR2IMG1.put(EXP_CODE_ARRAY2[i], EXP_PATH_ARRAY2[i]);
						}
					}

					for (int i = 0; i < EXP_CODE_ARRAY2.length; i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put(EXPRESSION_PATH_KEY, EXP_PATH_ARRAY2[i]);
						map.put(EXPRESSION_CODE_KEY, EXP_CODE_ARRAY2[i]);
						mExpressionArray1.add(map);
					}
				}

				if (mExpressionArray2 == null) {
					mExpressionArray2 = new ArrayList<HashMap<String, Object>>();
					//区别为文字与图像，key为文字
					if (EXPRESSION_STR2IMG2 == null) {
						EXPRESSION_STR2IMG2 = new HashMap<String, String>();

						for (int i = 0; i < EXP_CODE_ARRAY3.length; i++) {
							EXPRESSION_STR2IMG2.put(EXP_CODE_ARRAY3[i], EXP_PATH_ARRAY3[i]);
						}
					}

					for (int i = 0; i < EXP_CODE_ARRAY3.length; i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put(EXPRESSION_PATH_KEY, EXP_PATH_ARRAY3[i]);
						map.put(EXPRESSION_CODE_KEY, EXP_CODE_ARRAY3[i]);
						mExpressionArray2.add(map);
					}
				}

				if (mExpressionArray3 == null) {
					mExpressionArray3 = new ArrayList<HashMap<String, Object>>();
					//区别为文字与图像，key为文字
					if (EXPRESSION_STR2IMG3 == null) {
						EXPRESSION_STR2IMG3 = new HashMap<String, String>();

						for (int i = 0; i < EXP_CODE_ARRAY4.length; i++) {
							EXPRESSION_STR2IMG3.put(EXP_CODE_ARRAY4[i], EXP_PATH_ARRAY4[i]);
						}
					}

					for (int i = 0; i < EXP_CODE_ARRAY4.length; i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put(EXPRESSION_PATH_KEY, EXP_PATH_ARRAY4[i]);
						map.put(EXPRESSION_CODE_KEY, EXP_CODE_ARRAY4[i]);
						mExpressionArray3.add(map);
					}
				}

				if (mExpressionArray4 == null) {
					mExpressionArray4 = new ArrayList<HashMap<String, Object>>();
					//区别为文字与图像，key为文字
					if (EXPRESSION_STR2IMG4 == null) {
						EXPRESSION_STR2IMG4 = new HashMap<String, String>();

						for (int i = 0; i < EXP_CODE_ARRAY5.length; i++) {
							EXPRESSION_STR2IMG4.put(EXP_CODE_ARRAY5[i], EXP_PATH_ARRAY5[i]);
						}
					}

					for (int i = 0; i < EXP_CODE_ARRAY5.length; i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put(EXPRESSION_PATH_KEY, EXP_PATH_ARRAY5[i]);
						map.put(EXPRESSION_CODE_KEY, EXP_CODE_ARRAY5[i]);
						mExpressionArray4.add(map);
					}
				}
			} catch (Exception e) {
				CLog.e(e);
			}
		}

		/**
		 * Creates the instance on the first call; building it fills all five pages.
		 */
		public static ExpressionRes getInstance() {
			if (mExpressionRes == null) {
				mExpressionRes = new ExpressionRes();
			}
			return mExpressionRes;
		}

		/**
		 * 获取表情图片的assets中的路径
		 * 
		 * @param expressionCode
		 * @return assets中文件路径
		 */
		public String getExpressionImg(String expressionCode) {
			// Maps are searched in page order, and the first map that holds the code wins. A code
			// found nowhere yields an empty string rather than null. Example: "[饥饿]" misses
			// EXPRESSION_STR2IMG0, hits EXPRESSION_STR2IMG1 and returns "expression/24.png". All
			// five maps must be built.
			if(EXPRESSION_STR2IMG0.containsKey(expressionCode) ){
				return EXPRESSION_STR2IMG0.get(expressionCode);
			}else if(EXPRESSION_STR2IMG1.containsKey(expressionCode) ){
				return EXPRESSION_STR2IMG1.get(expressionCode);
			}else if(EXPRESSION_STR2IMG2.containsKey(expressionCode) ){
				return EXPRESSION_STR2IMG2.get(expressionCode);
			}else if(EXPRESSION_STR2IMG3.containsKey(expressionCode) ){
				return EXPRESSION_STR2IMG3.get(expressionCode);
			}else if(EXPRESSION_STR2IMG4.containsKey(expressionCode) ){
				return EXPRESSION_STR2IMG4.get(expressionCode);
			}

			return "";
		}

		/**
		 * These getters return the held lists themselves, not copies, and the adapters keep the
		 * same lists, so changes made through them reach the adapters' data.
		 */
		public ArrayList<HashMap<String, Object>> getExpressionArray0() {
			return mExpressionArray0;
		}

		public ArrayList<HashMap<String, Object>> getExpressionArray1() {
			return mExpressionArray1;
		}

		public ArrayList<HashMap<String, Object>> getExpressionArray2() {
			return mExpressionArray2;
		}

		public ArrayList<HashMap<String, Object>> getExpressionArray3() {
			return mExpressionArray3;
		}

		public ArrayList<HashMap<String, Object>> getExpressionArray4() {
			return mExpressionArray4;
		}

		/**
		 * 判断是否存在表情字符串
		 * 
		 * @param expressionCode
		 *            表情的字符串
		 * @return
		 */
		public boolean containsExpCode(String expressionCode) {
			// Checks the same five maps as getExpressionImg, so a code is reported present exactly
			// when getExpressionImg finds it in one of them.
			return (EXPRESSION_STR2IMG0.containsKey(expressionCode)
					|| EXPRESSION_STR2IMG1.containsKey(expressionCode)
					|| EXPRESSION_STR2IMG2.containsKey(expressionCode)
					|| EXPRESSION_STR2IMG3.containsKey(expressionCode)
					|| EXPRESSION_STR2IMG4.containsKey(expressionCode));
		}

		/**
		 * Clears and nulls every list and map but leaves the singleton in place, so getInstance
		 * keeps returning this emptied object. Lookups throw and getters return null until
		 * initExpressionRes is called. Clearing the lists also empties the data any adapter still
		 * holds.
		 */
		public void destroy() {
			mExpressionArray0.clear();
			mExpressionArray0 = null;

			EXPRESSION_STR2IMG0.clear();
			EXPRESSION_STR2IMG0 = null;

			mExpressionArray1.clear();
			mExpressionArray1 = null;

			mExpressionArray2.clear();
			mExpressionArray2 = null;

			mExpressionArray3.clear();
			mExpressionArray3 = null;
			
			mExpressionArray4.clear();
			mExpressionArray4 = null;

			EXPRESSION_STR2IMG1.clear();
			EXPRESSION_STR2IMG1 = null;

			EXPRESSION_STR2IMG2.clear();
			EXPRESSION_STR2IMG2 = null;

			EXPRESSION_STR2IMG3.clear();
			EXPRESSION_STR2IMG3 = null;
			
			EXPRESSION_STR2IMG4.clear();
			EXPRESSION_STR2IMG4 = null;
		}
	}
}
