/*
 * Arranges child views in a fixed grid of rows and columns, each child sized exactly to one
 * configured width and height. onMeasure forces every child to that size, saves this view's own
 * size in mWidth and mHeight, and throws if there are more children than cells. onLayout then
 * splits the saved size into equal cells and centres each child in its cell, filling rows left to
 * right. When an ItemEventCallBack is set, each pass of onLayout also makes the children focusable
 * and sends their focus and click events to it.
 */
package miky.android.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * 
 * 按固定的行列和固定的子视图大小排列的网格布局
 * 
 */
public class PageCellLayout extends ViewGroup {


	/**
	 * 行数和列数
	 */
	private final int DEFAULT_ROWS = 3;
	private final int DEFAULT_COLS = 5;

	/**
	 * Sizes in dp; initialAttr converts them to pixels using the display density.
	 */
	private final int DEFAULT_CHILD_WIDTH = 130;
	private final int DEFAULT_CHILD_HEIGHT = 130;

	/**
	 * Pixel size applied to every child; the setters store raw pixels with no density scaling.
	 */
	private int mChildWidth = 0;
	private int mChildHeight = 0;
	
	/**
	 * Filled by onMeasure and read by onLayout to work out cell sizes, so layout depends on a
	 * measure having run first.
	 */
	private int mHeight = 0;
	private int mWidth = 0;

	private int mCols = -1;
	private int mRows = -1;

	public PageCellLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialAttr(attrs, context);
	}

	public PageCellLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialAttr(attrs, context);
	}

	public PageCellLayout(Context context) {
		super(context);
		initialAttr(null, context);
	}

	private void initialAttr(AttributeSet attrs, Context context) {
		setFocusable(false);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Converts dp to px with rounding, e.g. density 1.5 gives 130 * 1.5 + 0.5 = 195.5, which
		// becomes 195.
		mChildWidth = (int) (DEFAULT_CHILD_WIDTH * dm.density + 0.5f);
		mChildHeight = (int) (DEFAULT_CHILD_HEIGHT * dm.density + 0.5f);

		mRows = DEFAULT_ROWS;
		mCols = DEFAULT_COLS;
	}

	/**
	 * Values of zero or less are ignored, and the new size only applies on the next measure and
	 * layout pass, which this method does not request.
	 */
	public void setChildHeight(int height) {
		if (height > 0) {
			mChildHeight = height;
		}
	}

	public void setChildWidth(int width) {
		if (width > 0) {
			mChildWidth = width;
		}
	}

	public int getRows() {
		return mRows;
	}

	public int getCols() {
		return mCols;
	}

	/**
	 * Grid capacity; onMeasure throws when the child count goes over it.
	 */
	public int getMaxItemCount() {
		return mRows * mCols;
	}
	/**
	 * 设置行和列的信息
	 * @param cols
	 * @param rows
	 */
	public void setColRowInfo(int cols, int rows) {
		// Both values must be positive, otherwise neither rows nor cols changes.
		if (cols <= 0 || rows <= 0) {
			return;
		}
		if (rows > 0) {
			mRows = rows;
		}
		if (cols > 0) {
			mCols = cols;
		}
	}
	
	/**
	 * 事件回调
	 */
	private ItemEventCallBack mCallBack;

	/**
	 * onLayout installs listeners only if a callback is set when it runs, but the listeners check
	 * mCallBack again on each event, so clearing it later stops delivery.
	 */
	public void setEventCallBack(ItemEventCallBack callBack) {
		mCallBack = callBack;
	}
	
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}
	
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		return super.drawChild(canvas, child, drawingTime);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childCount = getChildCount();
		if (childCount == 0) {
			return;
		}

		// Each gap is half the spare room in a cell, which centres the child. E.g. width 1000, 5
		// cols, child 130 gives cell 200 and hGap 35. The gap is negative when a cell is smaller
		// than the child.
		int hGap = (mWidth / mCols - mChildWidth) / 2;
		int vGap = (mHeight / mRows - mChildHeight) / 2;

		int index = 0;
		// Children map to cells row by row: the child at index i * mCols + j goes to row i, column
		// j.
		for (int i = 0; i < mRows; i++) {
			index = i * mCols;
			// Every row before this one takes a child height plus two gaps, and this row adds one
			// gap above, e.g. vGap 20, height 130, row 1 gives 130 + 60 = 190.
			int top = mChildHeight * i + vGap * (2 * i + 1);
			int bottom = top + mChildHeight;
			for (int j = 0; j < mCols; j++) {
				// With hGap 35 and width 130, column 0 starts at 35 and column 1 at 105 + 130 =
				// 235, which is the start of its cell plus one gap.
				int left = hGap * (2 * j + 1) + mChildWidth * j;
				int right = left + mChildWidth;
				// Runs out of children before the grid is full, so the rest of the cells stay
				// empty.
				if (childCount <= index) {
					return;
				}
				View childView = getChildAt(index);
				// A GONE child still uses up its slot, because index goes up either way, so the
				// children after it keep their cells.
				if (childView.getVisibility() != GONE) {
					childView.layout(left, top, right, bottom);
					if (null != mCallBack) {
						// New listeners are made on every layout pass and replace any focus or
						// click listener the child already had.
						childView.setFocusable(true);
						childView
								.setOnFocusChangeListener(new OnFocusChangeListener() {
									@Override
									public void onFocusChange(View v,
											boolean hasFocus) {
										if (null != mCallBack) {
											mCallBack.onFocus(v, hasFocus);
										}

									}
								});
						childView.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (null != mCallBack) {
									mCallBack.onClick(v);
								}

							}
						});
					}
				}
				index++;

			}
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int count = getChildCount();
		// Throws during measure, not layout, as soon as more children are added than rows * cols.
		if (count > mCols * mRows) {
			throw new RuntimeException(
					"the child counts is more than the Max value");
		}
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// Each child gets an EXACTLY spec of the configured size, whatever its own
			// LayoutParams ask for.
			int childW = MeasureSpec.makeMeasureSpec(mChildWidth,
					MeasureSpec.EXACTLY);
			int childH = MeasureSpec.makeMeasureSpec(mChildHeight,
					MeasureSpec.EXACTLY);
			child.measure(childW, childH);
		}
		// Takes the parent's size whatever the spec mode is, so wrap_content does not shrink the
		// grid to fit its children.
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		mWidth = widthSize;
		mHeight = heightSize;
		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}
	
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}
	/**
	 * Gets focus changes and clicks from each child that onLayout placed while a callback was set.
	 */
	public interface ItemEventCallBack {
		public void onFocus(View v, boolean hasFocus);
		public void onClick(View v);

	}
}
