/*
 * Shows a list of page views in a ViewPager whose container is a ChildViewPager. The constructor
 * or updateList copies the caller's pages into an internal list under a lock object, and
 * updateList then tells the pager the data changed. During the refresh, getItemPosition returns
 * POSITION_NONE for any page tagged with MIKY_Consts.UPDATE_KEY so the pager re-creates it, and
 * destroyItem clears that tag when the page is removed.
 */
package miky.android.common.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;

import java.util.LinkedList;

import miky.android.common.consts.MIKY_Consts;
import miky.android.common.view.ChildViewPager;
import miky.android.common.view.PageCellLayout;

public class ViewPagerAdappter extends PagerAdapter {

	/**
	 * Pages in display order, indexed by position in instantiateItem; only the constructor and
	 * updateList replace its contents, and both do so under mPageLocked.
	 */
	private LinkedList<View> mChangePageViews = null;
	private Object mPageLocked = new Object();

	public ViewPagerAdappter() {
		if (mChangePageViews == null) {
			mChangePageViews = new LinkedList<View>();
		}
	}

	public ViewPagerAdappter(LinkedList<PageCellLayout> views) {
		if (mChangePageViews == null) {
			mChangePageViews = new LinkedList<View>();
		}
		synchronized (mPageLocked) {
			mChangePageViews.clear();
			mChangePageViews.addAll(views);
		}
	}

	public void updateList(LinkedList<PageCellLayout> views) {
		// A null list is ignored: the old pages stay and no refresh is triggered.
		if (views == null) {
			return;
		}
		synchronized (mPageLocked) {
			mChangePageViews.clear();
			mChangePageViews.addAll(views);
		}
		// The refresh makes the pager call getItemPosition for each page it holds.
		notifyDataSetChanged();
	}
	

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mChangePageViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		if (view == object) {
			return true;
		}
		return false;
	}

	@Override
	public int getItemPosition(Object object) {
		// A page counts as changed only when its tag under key 1000870084 has a string form equal
		// to UPDATE_KEY; untagged or other pages keep their place.
		if (object != null) {
			Object obj = ((View) object).getTag(1000870084);
			if (obj != null) {
				if (MIKY_Consts.UPDATE_KEY.equals(obj.toString())) {
					return POSITION_NONE;
				}
			}
		}
		return POSITION_UNCHANGED;
	}

	public void destroyItem(View container, int position, Object object) {
		// With an empty list nothing is removed, so the view may stay attached.
		if (getCount() > 0) {
			View view = (View) object;
			((ChildViewPager) container).removeView(view);
			// Clearing the tag stops the page from being reported as changed on a later refresh.
			view.setTag(1000870084, null);
		}
	}

	public Object instantiateItem(View container, int position) {
		View view = mChangePageViews.get(position);
		((ChildViewPager) container).addView(view, 0);
		return view;
	}
}
