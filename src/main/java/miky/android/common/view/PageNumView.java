/*
 * Draws a page indicator as a row of small stroked dots centred in the view, with the current page
 * shown as a larger filled circle holding its 1-based number. refreshPage checks and stores the
 * current page and page count under mPageLocked and asks for a redraw. onDraw copies that pair
 * under the same lock, works out the middle dot's index, and drawContent places every dot by its
 * offset from the centre. The centre and text position come from onSizeChanged.
 */
package miky.android.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * 分页页码指示器
 */
public class PageNumView extends View {
	/**
	 * Radii are used as raw pixels when drawing; only TEXT_SIZE and the margin are scaled by
	 * density.
	 */
	private final int UNSELECT_RADIUS = 4; 
	private int MARGIN = 1; 
	private final int INNER_RADIUS = 6; 
	private final int OUTTER_RADIUS = 9; 
	private final int TEXT_SIZE = 12; 
	
	/**
	 * 中心点
	 */
	private float mCenterX, mCenterY;
	
	/**
	 * 文字的定位
	 */
	private float mTextX, mTextY;
	
	/**
	 * 未选中画笔
	 */
	private Paint mUnselectPaint;
	
	/**
	 * 内圆画笔
	 */
	private Paint mInnerPaint;
	
	/**
	 * 外圆画笔
	 */
	private Paint mOutterPaint;
	
	/**
	 * 文本画笔
	 */
	private TextPaint mTextPaint;
	
	/**
	 * -1 means no page has been set, and onDraw draws nothing until refreshPage stores a valid
	 * pair.
	 */
	private int mCurPage = -1;
	private int mPageCount = -1;
	/**
	 * Guards mCurPage and mPageCount so that onDraw always reads a pair stored together by a
	 * single refreshPage call.
	 */
	private Object mPageLocked = new Object();
	
	public PageNumView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Spacing between dot edges in px, e.g. density 2 gives 10 * 2 + 0.5 = 20.5, which becomes
		// 20.
		MARGIN = (int) (DEFAULT_MARGIN * dm.density + 0.5f);

		
		if (mUnselectPaint == null) {
			mUnselectPaint = new Paint();
			mUnselectPaint.setAntiAlias(true);
			mUnselectPaint.setDither(true);
			mUnselectPaint.setStyle(Paint.Style.STROKE);
			float strokeWidth = UNSELECT_PAINT_WIDTH * dm.density + 0.5f;
			mUnselectPaint.setStrokeWidth(strokeWidth);
			mUnselectPaint.setColor(0xff888888);
		}
		if (mTextPaint == null) {
			mTextPaint = new TextPaint();
			mTextPaint.setColor(0xff000000);
			mTextPaint.setDither(true);
			mTextPaint.setAntiAlias(true);
			mTextPaint.setTextAlign(Paint.Align.CENTER);
			float texSize = TEXT_SIZE * dm.density + 0.5f;
			mTextPaint.setTextSize(texSize);
		}
		if (mInnerPaint == null) {
			mInnerPaint = new Paint();
			mInnerPaint.setAntiAlias(true);
			mInnerPaint.setColor(0xffffffff);
			mInnerPaint.setDither(true);
		}
		if (mOutterPaint == null) {
			mOutterPaint = new Paint();
			mOutterPaint.setAntiAlias(true);
			mOutterPaint.setDither(true);
			mOutterPaint.setStyle(Paint.Style.STROKE);
			float outterWidth = 1 * dm.density + 0.5f;
			mOutterPaint.setStrokeWidth(outterWidth);
			mOutterPaint.setColor(0xff888888);
		}
		
	}
	/**
	 * 默认空隙
	 */
	private final int DEFAULT_MARGIN = 10; 
	/**
	 * 未选中画笔宽度
	 */
	private final int UNSELECT_PAINT_WIDTH = 1; 
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// w / 2 is integer division, so an odd width puts the centre half a pixel to the left.
		this.mCenterX = w / 2;
		this.mCenterY = h / 2;
		mTextX = mCenterX;
		mTextY = mCenterY;
		super.onSizeChanged(w, h, oldw, oldh);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int pageNum = 0;
		int size = 0;
		float centerX = mCenterX;
		float centerY = mCenterY;
		synchronized (mPageLocked) {
			if (mCurPage < 0 || mPageCount <= 0 || mCurPage >= mPageCount) {
				return;
			}
			pageNum = mCurPage;
			size = mPageCount;
		}
		// sizeHalf is the index of the middle position: 5 dots give 2, and 4 dots give 1.5, so
		// with an even count no dot sits exactly on the centre.
		double sizeEven = size / 2.0;
		int sizeInt = size / 2;
		if (sizeEven > sizeInt) {
			//奇数
			drawContent(pageNum, size, sizeInt, canvas, centerX, centerY);
		} else {
			//偶数 中点比真实位数小0.5
			drawContent(pageNum, size, (float) (sizeInt - 0.5), canvas, centerX, centerY);
		}

	}
	/**
	 * Places dot i by its offset from the centre, using the middle index sizeHalf. The selected
	 * dot is wider (OUTTER_RADIUS against UNSELECT_RADIUS), so the dots beyond it on the far side
	 * from the centre are pushed out by the extra width. E.g. MARGIN 10, size 5, page 0: dot 0
	 * sits at 2*10 + 1*8 + 9 + 4 = 41 left of centre, dot 1 at 18 left, dot 2 on the centre, and
	 * dots 3 and 4 at 18 and 36 right.
	 */
	private void drawContent(int pageNum, int size, float sizeHalf, Canvas canvas, float centerX, float centerY) {
		boolean isSelected = false;
		float dotX = 0;
		for (int i = 0; i < size; i++) {
			float offsetX = 0;
			if (pageNum < sizeHalf) {
				//当前页写在中点前面
				if (i < pageNum) {
					isSelected = false;
					offsetX = (sizeHalf - i) * (MARGIN) + (sizeHalf - i - 1) * 2
							* UNSELECT_RADIUS + OUTTER_RADIUS * 2;
				} else if (i == pageNum) {
					offsetX = (sizeHalf - i) * (MARGIN) + (sizeHalf - i - 1) * 2
							* UNSELECT_RADIUS + (OUTTER_RADIUS) + UNSELECT_RADIUS;
					isSelected = true;
				} else {
					isSelected = false;
					// Dots between the selected page and the centre keep plain spacing, since the
					// larger dot lies beyond them.
					offsetX = (sizeHalf - i) * (MARGIN + 2 * UNSELECT_RADIUS);
				}
				dotX = centerX - offsetX;
			} else if (pageNum == sizeHalf) {
				//当前页位于中点
				if (i < pageNum) {
					isSelected = false;
					offsetX = (sizeHalf - i) * (MARGIN) + (sizeHalf - i - 1) * 2
							* UNSELECT_RADIUS + (UNSELECT_RADIUS)
							+ (OUTTER_RADIUS);
				} else if (i == pageNum) {
					isSelected = true;
					offsetX = 0;
				} else {
					isSelected = false;
					offsetX = (i - sizeHalf) * (MARGIN) + (i - sizeHalf - 1)
							* 2 * UNSELECT_RADIUS + (UNSELECT_RADIUS)
							+ (OUTTER_RADIUS);
					offsetX = -offsetX;
				}
				dotX = centerX - offsetX;
			} else if (pageNum > sizeHalf) {
				//当前页写在中点后面
				if (i < sizeHalf) {
					isSelected = false;
					offsetX = (sizeHalf - i) * (MARGIN + 2 * UNSELECT_RADIUS);
				} else if (i == sizeHalf) {
					isSelected = false;
					offsetX = 0;
				} else if (i > sizeHalf && i < pageNum) {
					isSelected = false;
					offsetX = (i - sizeHalf) * (MARGIN + 2 * UNSELECT_RADIUS);
					offsetX = -offsetX;
				} else if (i == pageNum) {
					isSelected = true;
					offsetX = (i - sizeHalf) * (MARGIN) + (i - sizeHalf - 1)
							* 2 * (UNSELECT_RADIUS) + (UNSELECT_RADIUS)
							+ (OUTTER_RADIUS);
					offsetX = -offsetX;
				} else {
					isSelected = false;
					offsetX = (i - sizeHalf) * (MARGIN) + (i - sizeHalf - 1)
							* 2 * (UNSELECT_RADIUS) + OUTTER_RADIUS * 2;
					offsetX = -offsetX;
				}
				dotX = centerX - offsetX;
			}
			if (isSelected) {
				canvas.drawCircle(dotX, centerY, INNER_RADIUS, mInnerPaint);
				canvas.drawCircle(dotX, centerY, OUTTER_RADIUS, mOutterPaint);
				Paint.FontMetrics fm = mTextPaint.getFontMetrics();
				float fontH = fm.bottom - fm.top;
				// Sets the baseline so the text's full height, top to bottom, is centred on
				// mTextY: half the font height below the centre, less the part that hangs below
				// the baseline.
				float yT = mTextY + fontH / 2 - fm.bottom;
				canvas.drawText(String.valueOf(pageNum + 1), dotX, yT,
						mTextPaint);
			} else {
				canvas.drawCircle(dotX, centerY, UNSELECT_RADIUS, mUnselectPaint);
			}
		}

	}
	public void refreshPage(int pageNum, int pageSize) {
		// An invalid pair is ignored and the last valid one is kept.
		if (pageNum < 0) {
			return;
		} 
		if (pageSize <= 0) {
			return;
		} 
		if (pageNum >= pageSize) {
			return;
		}
		
		synchronized (mPageLocked) {
			// Skips the redraw when nothing changed.
			if (mCurPage == pageNum && mPageCount == pageSize) {
				return;
			}
			mCurPage = pageNum;
			mPageCount = pageSize;
		}
		// Called after the lock is released; onDraw then reads the new pair under the lock.
		invalidate();
	}

}
