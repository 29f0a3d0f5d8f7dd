/*
 * Draws a vertical picker wheel with a title band at the top and the selected string centred below
 * it, with up to two neighbours on each side that shrink and fade away from the centre; the list
 * wraps at both ends. Touch drags add to a running pixel offset, and updateSelectIndex turns each
 * full row of that offset into one step of the selected index, while onDraw scales and recolours
 * the text from what is left over. On release, a fast lift passes the velocity to FastScroller,
 * which replays Scroller positions as more deltas through the same path. Every scroll ends in
 * scrollIntoSlots, which snaps the offset to a whole row. The view must be sized by onSizeChanged
 * before drawing or touch give useful positions.
 */
package miky.android.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * 自定义轮子控件，显示类似与ios开发中的UIPickerView效果
 * 
 *
 */
public class CustomizeWheelView extends View {

	/**
	 * TITLE_HEIGHT and TITLE_SIZE are used as raw pixels; initContentAttr scales only the three
	 * content sizes below by screen density.
	 */
	private final int TITLE_HEIGHT = 30;
	private final float TITLE_SIZE = 16f;
	private final float CENTER_SIZE = 40f;
	private final float DIS_ONE_SIZE = 32f;
	private final float DIS_TWO_SIZE = 24f;

	private String[] mContentList = new String[] { "00", "01", "02", "03",
			"04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14",
			"15", "16", "17", "18", "19", "20", "21", "22", "23" };
	private int mTitleHeight = TITLE_HEIGHT;
	private float mTitleSize = TITLE_SIZE;
	private int mTitleColor = Color.LTGRAY;
	private String mTitleText = "小时";
	/**
	 * These stay zero until onSizeChanged runs, and onTouchEvent cancels any touch outside these
	 * bounds.
	 */
	private int mRootHeight = 0;
	private int mContentHeight = 0;
	private int mRootWidth = 0;
	/**
	 * The centre is taken from the content area below the title: with h=330 and a 30 px title, the
	 * content is 300 and mCenterY is 180.
	 */
	private int mCenterX = 0;
	private int mCenterY = 0;
	private Drawable mShadeDrawable;
	// 当前滑动的偏移距离
	private float mMoveYPerDis;
	// 当前选中项索引
	private int mSelectIndex = 0;
	// 滑动最小距离
	private int mTouchSlop;
	// 滑动的最小和最大速度 单位像素/秒
	private int mMinimumFlingVelocity;
	/**
	 * Together these bound fling decisions: on lift, velocity in pixels per second is capped at
	 * the maximum and must exceed the minimum to start a fling.
	 */
	private int mMaximumFlingVelocity;

	private TextPaint mTextPaint;
	// 中间文字颜色
	private int mCenterColor;
	private int mCenterBgColor;
	private int mDisOneColor;
	private int mDisTwoColor;
	// 中间及两边各级的文字尺寸
	private float mCenterSize;
	private float mDisOneSize;
	private float mDisTwoSize;
	// 可以显示的元素的个数
	private int mItemNum = 5;
	// 偏移元素个数
	private int mOffsetNum = 2;

	private DisplayMetrics mMetrics;

	private VelocityTracker mVelocityTracker;
	// 上次触摸时x的位置
	private float mLastMotionX;
	// 上次触摸时y的位置
	private float mLastMotionY;
	// 触摸模式 未滑动 和 正在滑动
	private int mTouchMode = TOUCH_MODE_RESET;

	// 是否需要显示阴影
	private boolean mNeedShadow = true;
	/**
	 * A drag must pass mTouchSlop in RESET mode before any offset is applied.
	 */
	private static final int TOUCH_MODE_RESET = 0;
	private static final int TOUCH_MODE_SCROLLING = 1;

	public CustomizeWheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CustomizeWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * The index moves only by whole rows. While an offset of half a row or more is pending, the
	 * row drawn in the centre colour is a neighbour of this index.
	 */
	public int getCurrentItem() {
		return mSelectIndex;
	}

	public CustomizeWheelView(Context context) {
		super(context);
		init(context);
	}
	/**
	 * onSelect runs from drawSelectText on every redraw, including each frame of a drag or scroll,
	 * so it can repeat the same position and string many times.
	 */
	public interface SelectCallBack{
	    /**
	     * 
	     * @param pos 选中位置
	     * @param str 选中值
	     */
		void onSelect(int pos,String str);
	}
	
	/**
	 * Touch slop and fling limits come from ViewConfiguration and are already scaled to the
	 * screen. The text paint is shared by every draw method, each of which sets its own size and
	 * colour.
	 */
	private void init(Context context) {
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		mMetrics = context.getResources().getDisplayMetrics();
		mTextPaint = new TextPaint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		initContentAttr();
		initShadeDrawable();
		setFocusable(true);
		setBackgroundResource(android.R.color.transparent);
	}

	/**
	 * With density 2.0, the centre size is 2.0*40+0.5 = 80.5 px; the half pixel is added to the
	 * float and never rounded.
	 */
	private void initContentAttr() {
		mCenterSize = mMetrics.density * CENTER_SIZE + 0.5f;
		mDisOneSize = mMetrics.density * DIS_ONE_SIZE + 0.5f;
		mDisTwoSize = mMetrics.density * DIS_TWO_SIZE + 0.5f;
		mCenterColor = setColor(0x66cc99);
		mDisOneColor = setColor(0x999999);
		mDisTwoColor = setColor(0xcccccc);
	}

	/**
	 * Only the low 24 bits are kept and alpha is forced to 255, so 0xffb7f0fa and 0xb7f0fa give
	 * the same opaque colour.
	 */
	private int setColor(int color) {
		int red = (color & 0xff0000) >> 16;
		int green = (color & 0x00ff00) >> 8;
		int blue = (color & 0x0000ff);
		return Color.rgb(red, green, blue);
	}
	
	private SelectCallBack mCallBack;
	
	/**
	 * Passing null stops the per-draw notifications.
	 */
	public void setOnSelected(SelectCallBack back) {
		mCallBack = back;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mRootHeight = h;
		mRootWidth = w;
		// mTitleHeight is read here, so a later setTitleAttr moves the content area and centre
		// only at the next size change.
		mContentHeight = h - mTitleHeight;
		mCenterX = mRootWidth / 2;
		mCenterY = mContentHeight / 2 + mTitleHeight;
	}

	private void initShadeDrawable() {
		mShadeDrawable = new ColorDrawable(setColor(0xffb7f0fa));
	}

	/**
	 * The draw order is title, shade band, text, then border lines, so the borders paint over any
	 * text that reaches the edges.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawTitle(canvas);
		// Integer division, so 300 px of content over 5 items gives rows of 60 px.
		// updateSelectIndex and scrollIntoSlots repeat this formula, and all three must stay in step.
		int itemHeight = (mRootHeight - mTitleHeight) / mItemNum;
		// 绘制中间背景阴影
		drawShader(canvas, itemHeight);
		// 绘制内容
		drawContent(itemHeight, canvas);
		//绘制上边界
		drawLine(mTitleHeight, 0, mTitleHeight, mRootWidth, canvas);
		//绘制左边界
		drawLine(0, 0, mRootHeight, 0, canvas);
		//绘制右边界
		drawLine(0, mRootWidth-1, mRootHeight, mRootWidth-1, canvas);
		//绘制下边界
		drawLine(mRootHeight-1, 0, mRootHeight-1, mRootWidth, canvas);
	}

	/**
	 * 是否要显示阴影
	 * 
	 * @param needShader
	 */
	public void setShader(boolean needShader) {
		// This takes effect on the next draw; there is no redraw here.
		mNeedShadow = needShader;
	}

	/**
	 * 设置显示内容
	 * 
	 * @param contentList
	 */
	public void setContentList(String[] contentList) {
		// A null or empty list is ignored and the old one is kept. Nothing is redrawn until
		// refreshUI or a touch.
		if (contentList != null && contentList.length > 0) {
			mContentList = contentList;
			// A selection past the end of the new list moves to its last item.
			mSelectIndex = Math.min(mSelectIndex, contentList.length - 1);
		}
	}

	/**
	 * 设置当前被选择的位置索引 从0开始
	 * 
	 * @param pos
	 */
	public void setSelectPosition(int pos) {
		// An index outside the list is ignored. A pending scroll offset is left as it is, and no
		// redraw is requested.
		if (pos >= 0 && mContentList != null && mContentList.length > 0
				&& pos <= mContentList.length - 1) {
			mSelectIndex = pos;
		}
	}

	/**
	 * A null or empty title keeps the previous one.
	 */
	public void setTitle(String title) {
		if (title != null && title.length() > 0) {
			mTitleText = title;
		}
	}
	/**
	 * 设置标题属性
	 */
	public void setTitleAttr(float titleSize, int titleColor, int titleHeight) {
		// All or nothing: one non-positive size keeps every old value. The colour is made opaque
		// from its low 24 bits, as the defaults are.
		if (titleSize <= 0 || titleHeight <= 0)
			return;
		mTitleSize = titleSize;
		mTitleColor = setColor(titleColor);
		mTitleHeight = titleHeight;
	}
	
	/** 设置内容中间的颜色 两边的颜色渐变*/
	public void setContentColor(int centerColor,int oneColor,int twoColor) {
		// Any value is accepted; each colour is made opaque by setColor.
		mCenterColor = setColor(centerColor);
		mDisOneColor = setColor(oneColor);
		mDisTwoColor = setColor(twoColor);
	}
	/** 
	 * 设置内容字体的大小
	 * 
	 * */
	public void setContentSize(float centerSize,int oneSize,int twoSize) {
		// The new sizes are used as given, in pixels, with no density scaling like the defaults
		// get.
		if (centerSize <= 0 || oneSize <= 0 || twoSize <= 0)
			return;
		mCenterSize = centerSize;
		mDisOneSize = oneSize;
		mDisTwoSize = twoSize;
	}
	
	/**
	 * 重新绘制组件
	 */
	public void refreshUI() {
		invalidate();
	}
	
	/** 绘制中间背景阴影 */
	private void drawShader(Canvas canvas, int itemHeight) {
		// The band is one row tall and centred on mCenterY: with 60 px rows and mCenterY 180, it
		// spans 150 to 210.
		if(!mNeedShadow)
			return;
		if (mShadeDrawable != null) {
			mShadeDrawable.setBounds(0, mCenterY - itemHeight / 2, mRootWidth,
					mCenterY + itemHeight / 2);
			mShadeDrawable.draw(canvas);
		}
	}

	/** 绘制内容 */
	private void drawContent(int itemHeight, Canvas canvas) {
		// Keep this order. drawPreText and drawNextText read font metrics before setting their own
		// size, so their baselines use the size the shared paint held from the call before.
		int selectIndex = mSelectIndex;
		int size = mContentList.length;
		// 绘制选中项
		drawSelectText(itemHeight, canvas, selectIndex, size);
		// 绘制选中项前面的项
		drawPreText(itemHeight, canvas, selectIndex, size);
		// 绘制选中项后面的项
		drawNextText(itemHeight, canvas, size, selectIndex);
	}

	/** 绘制选中项下边的项 */
	private void drawNextText(int itemHeight, Canvas canvas, int size,
			int selectIndex) {
		// Draws rows i=1 and i=2 under the centre. Their size and colour move toward the next
		// level up as the drag goes up (negative offset) and toward the level down as it goes
		// down.
		float textSize = 0f;
		int color = 0;
		Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
		float fontHeight = fontMetrics.bottom - fontMetrics.top;
		float moveYDis = mMoveYPerDis;
		for (int i = 1; i <= mOffsetNum; i++) {
			int index = 0;
			if (i == 1) {
				color = mDisOneColor;
				textSize = mDisOneSize;
				float changeSize = 0f;
				// With sizes 80.5/64.5/48.5 and 60 px rows, an offset of -30 gives 30*16/60 = 8,
				// so the size is 72.5. At 30 px, half a row, the colour becomes the centre colour.
				if (moveYDis < 0f) {
					// 上移时第一项变大，过半时颜色变为选中项的颜色
					changeSize = Math.abs(moveYDis) * (mCenterSize - mDisOneSize)
							/ itemHeight;
					textSize = mDisOneSize + changeSize;
					if (Math.abs(moveYDis) >= itemHeight / 2)
						color = mCenterColor;

				} else if (moveYDis > 0f) {
					// 下移时第一项变小，过半时颜色变为第二级别item的颜色
					changeSize = (itemHeight - Math.abs(moveYDis))
							* (mDisOneSize - mDisTwoSize) / itemHeight;
					textSize = mDisTwoSize + changeSize;
					if (Math.abs(moveYDis) >= itemHeight / 2)
						color = mDisTwoColor;
				}
			} else {
				color = mDisTwoColor;
				textSize = mDisTwoSize;
				float changeSize = 0f;
				// Row two shrinks toward zero on a downward drag: at +30 with 60 px rows its size
				// is 30*48.5/60 = 24.25.
				if (moveYDis < 0f) {
					// 上移时第二项变大，过半时颜色变为第一级别item的颜色
					changeSize = Math.abs(moveYDis) * (mDisOneSize - mDisTwoSize)
							/ itemHeight;
					textSize = mDisTwoSize + changeSize;
					if (Math.abs(moveYDis) >= itemHeight / 2)
						color = mDisOneColor;
				} else if (moveYDis > 0f) {
					// 下移时第二项逐渐变小，直至没有大小
					changeSize = (itemHeight - Math.abs(moveYDis))
							* mDisTwoSize / itemHeight;
					textSize = changeSize;
				}
			}
			// 超出末尾时从头循环取角标
			if (selectIndex < size - mOffsetNum) {
				index = selectIndex + i;
			} else {
				index = selectIndex + i;
				if (index > size - 1) {
					// Wraps past the end. With size 24, a selection of 23 and i=2 gives 25, then
					// 25 % 24 = 1; a list of one item gives 0 for every row.
					index = index % size;
				}
			}
			// Adding fontHeight/2 minus bottom gives -(top+bottom)/2, which puts the glyph box on
			// the row centre mCenterY + i*itemHeight before the drag offset is added.
			float textBaseY = mCenterY + itemHeight * i + fontHeight / 2
					- fontMetrics.bottom + moveYDis;
			// Only rows whose baseline would fall past the bottom edge are skipped.
			if (textBaseY <= mRootHeight) {
				mTextPaint.setTextSize(textSize);
				mTextPaint.setColor(color);
				canvas.drawText(mContentList[index], mCenterX, textBaseY,
						mTextPaint);
			}
		}
	}

	/** 绘制选中项上边的项 */
	private void drawPreText(int itemHeight, Canvas canvas, int selectIndex,
			int size) {
		// Mirrors drawNextText for the rows above the centre, with the size changes reversed,
		// because an upward drag moves these rows away from the centre.
		float textSize = 0f;
		int color = 0;
		Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
		float fontHeight = fontMetrics.bottom - fontMetrics.top;
		float moveYDis = mMoveYPerDis;
		for (int i = 1; i <= mOffsetNum; i++) {
			int index = 0;
			if (i == 1) {
				color = mDisOneColor;
				textSize = mDisOneSize;
				float changeSize = 0f;
				if (moveYDis < 0f) {
					// 上移时第一项变小，过半时颜色变为第二级别item的颜色
					changeSize = (itemHeight - Math.abs(moveYDis))
							* (mDisOneSize - mDisTwoSize) / itemHeight;
					textSize = mDisTwoSize + changeSize;
					if (Math.abs(moveYDis) >= itemHeight / 2)
						color = mDisTwoColor;
				} else if (moveYDis > 0f) {
					// 下移时第一项变大，过半时颜色变为选中项的颜色
					changeSize = Math.abs(moveYDis)
							* (mCenterSize - mDisOneSize) / itemHeight;
					textSize = mDisOneSize + changeSize;
					if (Math.abs(moveYDis) >= itemHeight / 2)
						color = mCenterColor;
				}
			} else {
				color = mDisTwoColor;
				textSize = mDisTwoSize;
				float changeSize = 0f;
				if (moveYDis < 0f) {
					// 上移时第二项逐渐变小，直至没有大小
					changeSize = (itemHeight - Math.abs(moveYDis))
							* (mDisTwoSize) / itemHeight;
					textSize = changeSize;
				} else if (moveYDis > 0f) {
					// 下移时第二项变大，过半时颜色变为第一级别item的颜色
					changeSize = Math.abs(moveYDis)
							* (mDisOneSize - mDisTwoSize) / itemHeight;
					textSize = mDisTwoSize + changeSize;
					if (Math.abs(moveYDis) >= itemHeight / 2)
						color = mDisOneColor;
				}
			}
			// 超出开头时从末尾循环取角标
			if (selectIndex >= mOffsetNum) {
				index = selectIndex - i;
			} else {
				index = selectIndex - i;
				if (index < 0) {
					// Wraps before the start. With size 24, a selection of 0 and i=2 gives -2,
					// then 24-2 = 22; a list of one item gives 0 for every row.
					index = (index % size + size) % size;
				}
			}
			float textBaseY = mCenterY - itemHeight * i + fontHeight / 2
					- fontMetrics.bottom + moveYDis;
			// Rows whose baseline would rise into the title band are skipped.
			if (textBaseY >= mTitleHeight) {
				mTextPaint.setColor(color);
				mTextPaint.setTextSize(textSize);
				canvas.drawText(mContentList[index], mCenterX, textBaseY,
						mTextPaint);
			}
		}
	}

	/** 绘制选中项 */
	private void drawSelectText(int itemHeight, Canvas canvas,
			int selectIndex, int size) {
		// This bound check guards the array access below; an out-of-range index draws no centre
		// row and fires no callback.
		if (selectIndex >= 0 && selectIndex < size) {
			float moveYDis = mMoveYPerDis;
			float textSize = mCenterSize;
			int textColor = mCenterColor;
			// The centre text shrinks toward the first-level size as the offset grows: at ±30 with
			// 60 px rows it is 80.5-8 = 72.5. From half a row on it takes the first-level colour.
			if (moveYDis != 0) {
				// 根据滑动距离进行变化
				float changeSize = Math.abs(moveYDis)
						* (mCenterSize - mDisOneSize) / itemHeight;
				textSize = mCenterSize - changeSize;
			}
			if (Math.abs(moveYDis) >= itemHeight / 2)
				textColor = mDisOneColor;
			mTextPaint.setTextSize(textSize);
			mTextPaint.setColor(textColor);
			Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
			float fontHeight = fontMetrics.bottom - fontMetrics.top;
			float textBaseY = mCenterY + fontHeight / 2 - fontMetrics.bottom
					+ moveYDis;
			String selectText = mContentList[selectIndex];
			// The callback fires before the text is drawn.
			if(null != mCallBack)  
				mCallBack.onSelect(selectIndex, selectText);
			canvas.drawText(selectText, mCenterX, textBaseY, mTextPaint);
		}
	}
	/**绘制分割线*/
	private void drawLine(int startY,int startX,int endY,int endX,Canvas canvas) {
		// This overwrites the shared paint's colour. The arguments come y first, then x, unlike
		// Canvas.drawLine.
		mTextPaint.setColor(Color.LTGRAY);
        canvas.drawLine(startX, startY, endX, endY, mTextPaint);
	}

	/** 绘制标题 */
	private void drawTitle(Canvas canvas) {
		mTextPaint.setTextSize(mTitleSize);
		mTextPaint.setColor(mTitleColor);
		Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
		float fontHeight = fontMetrics.bottom - fontMetrics.top;
		// mTitleHeight/2 is integer division; the baseline math centres the glyph box vertically
		// in the title band.
		float textBaseY = mTitleHeight / 2 + fontHeight / 2
				- fontMetrics.bottom;
		canvas.drawText(mTitleText, mCenterX, textBaseY, mTextPaint);
	}

	/**
	 * One tracker is used per gesture. It is created on demand and recycled on UP or CANCEL by
	 * releaseVelocityTracker.
	 */
	private void acquireVelocityTrackerAndAddMovement(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}

	private void releaseVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();

		final int x = (int) event.getX();
		final int y = (int) event.getY();
		// Any point outside the view is handled as CANCEL, which ends the gesture and settles or
		// flings as on lift.
		if (y < 0 || y > mRootHeight || x < 0 || x > mRootWidth) {
			action = MotionEvent.ACTION_CANCEL;
		}
		// The event is added before the action is handled, so the velocity read on lift includes
		// this last point.
		acquireVelocityTrackerAndAddMovement(event);
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// A touch stops a running fling or settling scroll; lifting without a drag settles
			// the wheel again.
			mFastScroller.startCommon();
			mLastMotionX = x;
			mLastMotionY =y;
			break;
		case MotionEvent.ACTION_MOVE:
			// In RESET mode the last position stays at the down point, so the slop is measured
			// from where the finger landed.
			float deltaY = y - mLastMotionY;
			switch (mTouchMode) {
			case TOUCH_MODE_RESET:
				// The move that crosses the slop only resets the reference point; its delta is not
				// scrolled.
				if (Math.abs(deltaY) > mTouchSlop) {
					// 首次滑动，切换到滑动模式
					mTouchMode = TOUCH_MODE_SCROLLING;
					mLastMotionX = x;
					mLastMotionY=y;
				}
				break;
			case TOUCH_MODE_SCROLLING:
				// 滑动中
				mLastMotionX = x;
				mLastMotionY = y;
				trackMotionScroll(deltaY);
				break;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// 根据抬起时的速度决定惯性滚动或回到中间
			if (mTouchMode == TOUCH_MODE_SCROLLING) {
				final VelocityTracker velocityTracker = mVelocityTracker;
				final int pointId = event.getPointerId(0);
				// 1000 gives pixels per second, capped at the system maximum fling speed.
				velocityTracker.computeCurrentVelocity(1000,
						mMaximumFlingVelocity);
				final float velocityY = velocityTracker.getYVelocity(pointId);
				if (Math.abs(velocityY) > mMinimumFlingVelocity)
					// 判断是否滑动超过最小速度
					mFastScroller.startFling((int) velocityY);
				else
					scrollIntoSlots();
			} else {
				scrollIntoSlots();
			}
			mTouchMode = TOUCH_MODE_RESET;
			releaseVelocityTracker();
			break;
		}
		// Every event is consumed, so the view keeps receiving the rest of the gesture.
		return true;
	}
	/***
	 * 滑动改变内容状态
	 * @param deltaY
	 */
	private void trackMotionScroll(float deltaY) {
		updateSelectIndex(deltaY);
		invalidate();
	}
	
	private void updateSelectIndex(float deltaY) {
		// The offset builds up across moves. With 60 px rows, an offset of -50 plus a delta of -20
		// gives -70; the step below turns that into -10 with the index moved on by one. A move of
		// several rows steps once per row, and an offset of a whole row is a step.
		mMoveYPerDis += deltaY;
		float moveDis = Math.abs(mMoveYPerDis);
		// The step direction follows the sign of this latest delta, and a zero delta counts as up.
		boolean moveUp = !(deltaY > 0f);
		// The int division runs before the float conversion, matching the row height used in
		// onDraw.
		float itemHeight = (mRootHeight - mTitleHeight) / mItemNum;
		int selectIndex = mSelectIndex;
		int size = mContentList.length;
		// 当滑动的距离不小于每个item的高度时切换选中Item的index
		while (itemHeight > 0 && moveDis >= itemHeight) {
			moveDis = moveDis - itemHeight;
			if (mMoveYPerDis > 0f) {
				mMoveYPerDis = moveDis;
			} else {
				mMoveYPerDis = -moveDis;
			}
			if (moveUp) {
				//上滑动，改变角标的值
				if (selectIndex == size - 1) {
					selectIndex = 0;
				} else {
					selectIndex++;
				}
			} else {
				if (selectIndex == 0) {
					selectIndex = size - 1;
				} else {
					selectIndex--;
				}
			}
			if (mSelectIndex != selectIndex) {
				mSelectIndex = selectIndex;
			}
		}
	}

	/**
	 * The scroller runs as a Runnable posted to this view's queue. Each run feeds the change in
	 * Scroller position to trackMotionScroll as if it were a drag delta.
	 */
	private FastScroller mFastScroller = new FastScroller();
	class FastScroller implements Runnable {
        Scroller mScroller;
        int mLastValue;
		public FastScroller() {
			mScroller = new Scroller(getContext());
		}
		/**
		 * Drops any posted run and stops the Scroller so a new scroll starts from position zero.
		 * ACTION_DOWN and startScroll call this.
		 */
		private void startCommon() {
			removeCallbacks(this);
			mScroller.forceFinished(true);
			mLastValue = 0;
		}
		/**
		 * Scrolls y pixels over 500 ms. The deltas from run add up to exactly y, which lets
		 * scrollIntoSlots aim at an exact offset.
		 */
		public void startScroll(int y) {
			startCommon();
			mScroller.startScroll(0, 0, 0, y, 500);
			post(this);
		}
		/**
		 * The Scroller position is clamped to 0..mRootHeight, so an upward fling starts at the
		 * bottom and a downward one at the top. This limits any fling to one view height; the
		 * velocity is also halved.
		 */
		public void startFling(int y) {
			int initialY =  y < 0 ? mRootHeight : 0;
			mLastValue = initialY;
			mScroller.fling(0,initialY, 0, 
					y/2,0,Integer.MAX_VALUE,0,mRootHeight);
			post(this);
		}
		public void abortAnimation() {
			if(!mScroller.isFinished())
				mScroller.abortAnimation();
		}
		/**
		 * After the last scroll step, settling aligns the offset to a row again.
		 */
		private void endFling(boolean slot) {
            if (slot) scrollIntoSlots();
        }
		public boolean isFinished() {
			return mScroller.isFinished();
		}
		@Override
		public void run() {
			// The last position is applied even when computeScrollOffset reports the end, so the
			// full distance is scrolled before settling.
			boolean more = mScroller.computeScrollOffset();
			final int y = mScroller.getCurrY();
			int delta= y - mLastValue;
			trackMotionScroll(delta);
			if (more) {
				mLastValue = y;
				post(this);
			}else {
				// Both startScroll and fling end here. After a snap the offset is zero, so the
				// next scrollIntoSlots only invalidates, which ends the chain.
				endFling(true);
			}
		}
	}
	/** 滑动之后是局中显示 */
    private void scrollIntoSlots() {
    	// 转变为整数
    	if (mMoveYPerDis != 0) {
    		// Touch coordinates are cut to int and the Scroller yields int positions, so the
    		// offset stays a whole number of pixels and this cast loses nothing. Under half a row,
    		// scrolling by the negated offset brings it back to zero; from half a row on, where the
    		// next row is drawn as the selected one, the scroll goes on to that row.
    		int itemHeight = (mRootHeight - mTitleHeight) / mItemNum;
    		// With 60 px rows, an offset of -40 is at least 30, so the slot is -60 and the scroll
    		// is -20; that completes a full row, the index steps, and the offset becomes 0. An
    		// offset of 20 gives slot 0 and a scroll of -20.
    		int slot = Math.abs(mMoveYPerDis) < itemHeight / 2 ? 0
    				: (mMoveYPerDis > 0 ? itemHeight : -itemHeight);
    		mFastScroller.startScroll(slot - (int) mMoveYPerDis);
    	}else {
    		// With no offset left, one redraw shows the final state.
    		invalidate();
    	}
    }
}
