/*
 * Robolectric tests for the launcher-style paging views. PageCellUtil splits app items into
 * PageCellLayout pages of 18 cells (3 rows x 6 columns) and keeps page order when items are added,
 * removed or renamed, marking each page it changes. ViewPagerAdappter then reports marked pages as
 * changed so ChildViewPager recreates them. PageNumView draws the page number and dots, and
 * CustomizeWheelView draws, drags and settles a wrapping selection list. `RecordingCanvas` turns
 * draw calls into strings, so tests compare what was drawn rather than pixels.
 */
package miky.android.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import miky.android.common.adapter.ViewPagerAdappter;
import miky.android.common.consts.MIKY_Consts;
import miky.android.common.entity.AppInfoItem;
import miky.android.common.entity.PageViewHolder;
import miky.android.common.util.PageCellUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	/** Keeps each text and circle drawn, with the paint's size and colour. */
	static class RecordingCanvas extends Canvas {
		final List<String> texts = new ArrayList<String>();
		final List<String> circles = new ArrayList<String>();

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			// Recorded as "text@x:textSize:colourHex"; y is left out.
			texts.add(text + "@" + x + ":" + paint.getTextSize() + ":" + Integer.toHexString(paint.getColor()));
		}

		@Override
		public void drawCircle(float cx, float cy, float radius, Paint paint) {
			// Only the centre x and radius are kept.
			circles.add(cx + ":" + radius);
		}
	}

	/**
	 * `setup()` takes the activity through create, start and resume, so views given to
	 * `setContentView` get attached to a window.
	 */
	private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> mEvents = new ArrayList<String>();

	/** Item views are TextViews showing the label, tagged with the package. */
	private PageCellUtil grid() {
		// `PageAttr` is an inner class and needs an enclosing PageCellUtil; a throwaway one built
		// with null serves only that purpose.
		PageCellUtil.PageAttr attr = new PageCellUtil(null).new PageAttr();
		attr.setWidth(100);
		attr.setHeight(80);
		attr.setRows(3);
		// 3 rows x 6 columns is 18 cells, the page size passed to `updateViewList` and the other
		// page calls.
		attr.setCols(6);
		attr.setDataCallback(new PageCellUtil.DataCallback() {
			public boolean updateViewData(AppInfoItem item, View view) {
				// Returning false when the tag differs means a view only takes new data for the
				// item it was created for.
				if (!item.getPackageName().equals(view.getTag())) {
					return false;
				}
				((TextView) view).setText(item.getAppLabel());
				return true;
			}

			public View createViewData(AppInfoItem item, Context context) {
				TextView view = new TextView(context);
				view.setText(item.getAppLabel());
				view.setTag(item.getPackageName());
				return view;
			}
		});
		return new PageCellUtil(attr);
	}

	private static AppInfoItem item(String name) {
		AppInfoItem item = new AppInfoItem();
		item.setAppLabel(name);
		// Label and package are the same string, so a view's tag matches its text until an item is
		// renamed.
		item.setPackageName(name);
		return item;
	}

	private LinkedList<PageCellLayout> pages(PageCellUtil grid, int count) {
		LinkedList<AppInfoItem> items = new LinkedList<AppInfoItem>();
		for (int i = 0; i < count; i++) {
			items.add(item("app" + i));
		}
		return grid.updateViewList(mActivity, 18, items);
	}

	private static PageViewHolder holder(int position, AppInfoItem item) {
		PageViewHolder holder = new PageViewHolder();
		holder.setUpdatePosition(position);
		holder.setUpdateItem(item);
		return holder;
	}

	private static List<String> labels(PageCellLayout page) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < page.getChildCount(); i++) {
			labels.add(((TextView) page.getChildAt(i)).getText().toString());
		}
		return labels;
	}

	private static boolean changed(View page) {
		// A page counts as changed when its tag under this key holds UPDATE_KEY.
		return MIKY_Consts.UPDATE_KEY.equals(page.getTag(1000870084));
	}

	@Test
	public void gridPagesHoldTheirViewsInCells() {
		// 20 items at 18 per page: one full page and one holding app18 and app19.
		LinkedList<PageCellLayout> pages = pages(grid(), 20);
		assertEquals(2, pages.size());
		assertEquals(18, pages.get(0).getChildCount());
		assertEquals(Arrays.asList("app18", "app19"), labels(pages.get(1)));

		PageCellLayout page = pages.get(0);
		page.setEventCallBack(new PageCellLayout.ItemEventCallBack() {
			public void onFocus(View v, boolean hasFocus) {
				mEvents.add("focus:" + v.getTag() + ":" + hasFocus);
			}

			public void onClick(View v) {
				mEvents.add("click:" + v.getTag());
			}
		});
		// 720 / 6 columns gives 120-wide cells and 300 / 3 rows gives 100-tall cells. Child 7 is
		// row 1, column 1, so its cell starts at (120, 100). The expected (130, 110) puts the 100
		// x 80 view 10 px in from the cell's left and top.
		page.measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		page.layout(0, 0, 720, 300);
		View child = page.getChildAt(7); // row 1, column 1: cells of 120 x 100
		assertEquals(Arrays.asList(130, 110, 100, 80),
				Arrays.asList(child.getLeft(), child.getTop(), child.getWidth(), child.getHeight()));
		child.performClick();
		child.getOnFocusChangeListener().onFocusChange(child, true);
		assertEquals(Arrays.asList("click:app7", "focus:app7:true"), mEvents);
	}

	@Test
	public void pageChangesCascadeAndThePagerRecreatesChangedPages() {
		PageCellUtil grid = grid();
		// 36 items fill two pages. Inserting at position 0 pushes each full page's last item onto
		// the next page: app17 moves to page 1 and app35 to a new third page, and both shifted
		// pages are marked.
		LinkedList<PageCellLayout> pages = pages(grid, 36);
		pages = grid.addPageView(mActivity, 18, pages, holder(0, item("new")));
		assertEquals(3, pages.size());
		assertEquals("new", labels(pages.get(0)).get(0));
		assertEquals(Arrays.asList("app17", "app18"), labels(pages.get(1)).subList(0, 2));
		assertEquals(Arrays.asList("app35"), labels(pages.get(2)));
		assertTrue(changed(pages.get(0)) && changed(pages.get(1)));
		// Position 36 is just past two full pages, so "Zz" starts a third page and page 1 still
		// begins with app18.
		LinkedList<PageCellLayout> full = grid.addPageView(mActivity, 18, pages(grid, 36), holder(36, item("Zz")));
		assertEquals(Arrays.asList("app18", "Zz"), Arrays.asList(labels(full.get(1)).get(0), labels(full.get(2)).get(0)));

		// Removing position 1 (app0) pulls each later item back one cell. app17 joins page 0 and
		// page 1 ends at app35 in cell 17. The third page empties and is dropped.
		grid.removePageView(18, pages, holder(1, null));
		assertEquals(2, pages.size());
		assertEquals(Arrays.asList("new", "app1"), labels(pages.get(0)).subList(0, 2));
		assertEquals("app35", labels(pages.get(1)).get(17));

		AppInfoItem renamed = item("app20");
		renamed.setAppLabel("renamed");
		pages.get(1).setTag(1000870084, null);
		// Position 20 is page 1, cell 20 − 18 = 2. The mark was cleared first, so the `changed`
		// check proves the update set it again.
		grid.updatePageView(18, pages, holder(20, renamed));
		assertEquals("renamed", labels(pages.get(1)).get(2));
		assertTrue(changed(pages.get(1)));

		ChildViewPager pager = new ChildViewPager(mActivity);
		ViewPagerAdappter adapter = new ViewPagerAdappter();
		pager.setAdapter(adapter);
		// Page 0's mark is cleared so the adapter reports it unchanged; page 1 stays marked and is
		// reported POSITION_NONE.
		pages.get(0).setTag(1000870084, null);
		adapter.updateList(pages);
		// the pager fills its pages in only once it is in a window
		mActivity.setContentView(pager);
		// Runs the queued layout passes so the pager adds its pages.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(pager, pages.get(0).getParent());
		assertSame(pager, pages.get(1).getParent());
		assertEquals(PagerAdapter.POSITION_UNCHANGED, adapter.getItemPosition(pages.get(0)));
		assertEquals(PagerAdapter.POSITION_NONE, adapter.getItemPosition(pages.get(1)));
		// After `destroyItem` the page is detached and no longer reported as changed, so its mark
		// is gone.
		adapter.destroyItem((View) pager, 1, pages.get(1));
		assertNull(pages.get(1).getParent());
		assertEquals(PagerAdapter.POSITION_UNCHANGED, adapter.getItemPosition(pages.get(1)));
	}

	@Test
	public void pageNumberShowsTheSelectedDot() {
		PageNumView view = new PageNumView(mActivity, null);
		view.layout(0, 0, 200, 40);
		view.refreshPage(2, 5);
		// Each bad call is expected to leave the earlier (2, 5) in place: a negative index, zero
		// pages, and an index equal to the count.
		for (int[] bad : new int[][] { { -1, 5 }, { 0, 0 }, { 5, 5 } }) {
			view.refreshPage(bad[0], bad[1]);
		}
		RecordingCanvas canvas = new RecordingCanvas();
		view.draw(canvas);
		assertEquals(1, canvas.texts.size());
		// Index 2 shows as "3", centred at x = 100 in the 200-wide view.
		assertTrue(canvas.texts.get(0), canvas.texts.get(0).startsWith("3@100.0:"));
		// Five dots around the centre. Small dots 4 in radius sit 18 apart at the ends and 23 from
		// the selected dot at 100. The selected dot is drawn as two circles, radius 6 and 9.
		assertEquals(Arrays.asList("59.0:4.0", "77.0:4.0", "100.0:6.0", "100.0:9.0", "123.0:4.0", "141.0:4.0"),
				canvas.circles);
	}

	private List<String> wheelTexts(CustomizeWheelView wheel) {
		RecordingCanvas canvas = new RecordingCanvas();
		wheel.draw(canvas);
		// Entry 0 is the title; the next five are the wheel rows.
		return canvas.texts.subList(1, 6); // after the title
	}

	private static MotionEvent touch(int action, long time, float y) {
		// Every touch is at x = 100; only y and the event time vary.
		return MotionEvent.obtain(0, time, action, 100, y, 0);
	}

	/** The settling scroll posts itself at once each step: let 16 ms pass between steps. */
	private static void settle(int steps) {
		for (int i = 0; i < steps; i++) {
			// The clock moves first, so the scroll step that runs sees 16 ms gone; each
			// `runOneTask` is one step.
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	@Test
	public void wheelShowsTheSelectionAndMovesByRows() {
		CustomizeWheelView wheel = new CustomizeWheelView(mActivity);
		// in a window, so that the settling scroll it posts runs
		mActivity.setContentView(wheel, new ViewGroup.LayoutParams(200, 300));
		shadowOf(Looper.getMainLooper()).idle();
		wheel.setOnSelected((pos, str) -> mEvents.add(pos + ":" + str));
		// Expected order: the selected row, then the two rows before it, then the two after. The
		// list wraps, so the rows before "00" are "23" and "22". Text size drops by 8 per row
		// away, 40.5 → 32.5 → 24.5, and the colour changes with each step.
		assertEquals(Arrays.asList("00@100.0:40.5:ff66cc99", "23@100.0:32.5:ff999999", "22@100.0:24.5:ffcccccc",
				"01@100.0:32.5:ff999999", "02@100.0:24.5:ffcccccc"), wheelTexts(wheel));
		// Attaching the wheel is expected to report the initial selection once, as position 0 with
		// "00".
		assertEquals("0:00", mEvents.get(0));
		RecordingCanvas titled = new RecordingCanvas();
		wheel.draw(titled);
		assertEquals("\u5c0f\u65f6@100.0:16.0:ffcccccc", titled.texts.get(0));

		wheel.setSelectPosition(20);
		wheel.setContentList(new String[] { "a", "b", "c", "d", "e" });
		// The earlier 20 is past the end of the five-item list, so the selection is expected to
		// land on the last index, 4.
		assertEquals(4, wheel.getCurrentItem());
		wheel.setSelectPosition(1);
		// 5 is out of range for indexes 0–4, so "b" from position 1 stays selected.
		wheel.setSelectPosition(5);
		assertEquals("b", wheelTexts(wheel).get(0).substring(0, 1));

		long t = SystemClock.uptimeMillis();
		// The drag goes down 20 px, then up to y = 40, a net 110 px upward from 150. The selection
		// is expected to move two rows, from 1 to 3, while the text is still mid-scroll.
		wheel.onTouchEvent(touch(MotionEvent.ACTION_DOWN, t, 150));
		wheel.onTouchEvent(touch(MotionEvent.ACTION_MOVE, t + 10000, 170));
		wheel.onTouchEvent(touch(MotionEvent.ACTION_MOVE, t + 20000, 100));
		wheel.onTouchEvent(touch(MotionEvent.ACTION_MOVE, t + 30000, 40));
		assertEquals(3, wheel.getCurrentItem());
		assertTrue(wheelTexts(wheel).get(0).startsWith("d@100.0:3"));
		wheel.onTouchEvent(touch(MotionEvent.ACTION_UP, t + 40000, 40));
		settle(3);
		// a touch holds the settling scroll, and lifting lets it finish
		wheel.onTouchEvent(touch(MotionEvent.ACTION_DOWN, t + 50000, 40));
		List<String> held = wheelTexts(wheel);
		// While the finger is down, 60 scroll steps change nothing.
		settle(60);
		assertEquals(held, wheelTexts(wheel));
		wheel.onTouchEvent(touch(MotionEvent.ACTION_UP, t + 60000, 40));
		settle(60);
		// After lifting, the scroll completes and the rows return to their exact resting sizes
		// around "d".
		assertEquals(3, wheel.getCurrentItem());
		assertEquals(Arrays.asList("d@100.0:40.5:ff66cc99", "c@100.0:32.5:ff999999", "b@100.0:24.5:ffcccccc",
				"e@100.0:32.5:ff999999", "a@100.0:24.5:ffcccccc"), wheelTexts(wheel));
		// lifted past half a row, it settles on the next row
		wheel.onTouchEvent(touch(MotionEvent.ACTION_DOWN, t + 70000, 150));
		wheel.onTouchEvent(touch(MotionEvent.ACTION_MOVE, t + 80000, 170));
		wheel.onTouchEvent(touch(MotionEvent.ACTION_MOVE, t + 90000, 140));
		wheel.onTouchEvent(touch(MotionEvent.ACTION_UP, t + 100000, 140));
		settle(60);
		assertEquals(4, wheel.getCurrentItem());
		// With one item the wrap fills all five rows with it.
		wheel.setContentList(new String[] { "x" });
		assertEquals(Arrays.asList("x@100.0:40.5:ff66cc99", "x@100.0:32.5:ff999999", "x@100.0:24.5:ffcccccc",
				"x@100.0:32.5:ff999999", "x@100.0:24.5:ffcccccc"), wheelTexts(wheel));

		wheel.setTitleAttr(18f, Color.DKGRAY, 30);
		wheel.setContentColor(Color.RED, 0x00ff00, 0x0000ff);
		RecordingCanvas canvas = new RecordingCanvas();
		wheel.draw(canvas);
		List<String> colours = new ArrayList<String>();
		for (String text : canvas.texts.subList(0, 4)) {
			colours.add(text.substring(text.lastIndexOf(':') + 1));
		}
		// The title is drawn in dark grey. The two content colours passed without an alpha byte
		// are expected to come out fully opaque, e.g. 0x00ff00 → ff00ff00.
		assertEquals(Arrays.asList("ff444444", "ffff0000", "ff00ff00", "ff0000ff"), colours);
	}
}
