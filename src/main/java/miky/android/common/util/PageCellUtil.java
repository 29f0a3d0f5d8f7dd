/*
 * Splits the views built for AppInfoItem entries into PageCellLayout pages of numPerPage children
 * each. PageAttr holds the child size, the grid shape and the DataCallback that creates and
 * refreshes item views. updateViewList builds every page from scratch, and addPageView and
 * removePageView insert or delete one item by its flat position. Both of those shift views across
 * pages so that every page but the last stays full, and they tag each changed page with
 * UPDATE_KEY. updatePageView refreshes one item in place.
 */
package miky.android.common.util;

import android.content.Context;
import android.view.View;

import java.util.LinkedList;

import miky.android.common.consts.MIKY_Consts;
import miky.android.common.entity.AppInfoItem;
import miky.android.common.entity.PageViewHolder;
import miky.android.common.view.PageCellLayout;

public class PageCellUtil {
	private PageAttr mPageAttr;
	/**
	 * createViewData returning null, or throwing, drops that item. updateViewData returning true
	 * means it refreshed the view it was given, which makes updatePageView re-add that view and
	 * tag the page.
	 */
	public static interface DataCallback{
		boolean updateViewData(AppInfoItem itemInfo,View view);
		View createViewData(AppInfoItem itemInfo,Context context);
	}
	/**
	 * This is an inner class, so creating one needs an enclosing PageCellUtil instance. The outer
	 * class reads its fields directly, and unset ints stay 0.
	 */
	public class PageAttr{
		private int width;
		private int height;
		private int rows;
		private int cols;
		private DataCallback mDataCallback;

		public void setWidth(int width) {
			this.width = width;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public void setRows(int rows) {
			this.rows = rows;
		}

		public void setCols(int cols) {
			this.cols = cols;
		}

		public void setDataCallback(DataCallback dataCallback) {
			this.mDataCallback = dataCallback;
		}
	}
	public PageCellUtil(PageAttr attr){
		this.mPageAttr = attr;
	}
	/**
	 * Nulling mPageAttr makes createView return null and makes updatePageView do nothing. Nulling
	 * the parameter affects only this local reference, but clear empties the caller's list.
	 */
	public void onDestory(LinkedList<PageCellLayout> list){
		mPageAttr = null;
		// clear list 
		for(PageCellLayout pLayout : list){
			for(int i=0;i<pLayout.getChildCount();i++){
				pLayout.getChildAt(i).setOnClickListener(null);
				pLayout.getChildAt(i).setOnFocusChangeListener(null);
			}
		}
		list.clear();
		list = null;
	}

	/**
	 * @param context
	 * @param numPerPage
	 * @param newList
	 * @return
	 */
	public LinkedList<PageCellLayout> updateViewList(Context context,int numPerPage,LinkedList<AppInfoItem> newList) {
		LinkedList<PageCellLayout> appViewList = new LinkedList<PageCellLayout>();

		if (newList == null)
			return appViewList;
		

		LinkedList<AppInfoItem> appList = new LinkedList<AppInfoItem>();
		
		
		// Works on a copy, so the caller's newList is not modified.
		appList.addAll(newList);

		LinkedList<View> listView = new LinkedList<View>();

		// step 1: create all data & view
		for (AppInfoItem info : appList) {
			View v;
			// Items with no view are skipped, so page counts follow the number of views, not the
			// number of items.
			if ((v = createView(info,context)) != null)
				listView.add(v);
		}
		
		// clear list 
		appList.clear();
		appList = null;
		
		// step 2:add page view to layout
		int pageCounts = 0;
		// This is ceiling division: 20 views at 18 per page give 20 % 18 = 2, so 1 + 1 = 2 pages,
		// while 36 views give exactly 2. A numPerPage of 0 throws ArithmeticException.
		if (listView.size() % numPerPage > 0) {
			pageCounts = listView.size() / numPerPage + 1;
		} else {
			pageCounts = listView.size() / numPerPage;
		}

		int initScreen = 0;
		
		
		// mPageAttr may be null after onDestory. In that case this fills in defaults of 120x120
		// children on a 3-row by 6-column grid, with no callback.
		initPageAttr();
		
		
		for (int screen = 0; screen < pageCounts; screen++) {
			initScreen = screen * numPerPage;
			PageCellLayout cell = new PageCellLayout(context);
			cell.setChildWidth(mPageAttr.width);
			cell.setChildHeight(mPageAttr.height);
			cell.setColRowInfo(mPageAttr.cols, mPageAttr.rows);

			// The upper bound reaches past this page, so the child-count check caps each page at
			// numPerPage. For example, with 18 per page, page 1 takes views 18 to 35 and adds
			// nothing more.
			for (int i = initScreen; i < (initScreen + 1) * numPerPage; i++) {
				if (i < listView.size()) {
					if(cell.getChildCount()<numPerPage){
						cell.addView(listView.get(i));
					}
				}
			}
			appViewList.add(cell);
			cell = null;
		}

		listView.clear();
		listView = null;
		return appViewList;
	}

	private void initPageAttr(){
		int width = 120;
		int height = 120;
		int rows = 3;
		int cols = 6;
		if(mPageAttr!=null){
			width = mPageAttr.width;
			height = mPageAttr.height;
			rows = mPageAttr.rows;
			cols = mPageAttr.cols;
		}else{
			this.mPageAttr = new PageAttr();
			mPageAttr.width = width;
			mPageAttr.height = height;
			mPageAttr.rows = rows;
			mPageAttr.cols = cols;
			mPageAttr.mDataCallback = null;
		}
		
	}
	
	/**
	 * @param itemInfo
	 * @param context
	 * @return
	 */
	public View createView(AppInfoItem itemInfo,Context context) {
		// Returns null when there is no PageAttr, no callback, or the callback throws.
		try{
			if(mPageAttr == null || mPageAttr.mDataCallback == null){
				return null;
			}
				
			return this.mPageAttr.mDataCallback.createViewData(itemInfo,context);

		}
		catch(Exception e){
			return null;
		}
	}

	/**
	 * @param context
	 * @param numPerPage
	 * @param oldViewList
	 * @param holder
	 * @return
	 */
	public LinkedList<PageCellLayout> addPageView(Context context,int numPerPage,LinkedList<PageCellLayout> oldViewList,PageViewHolder holder) {
		
			int addScreen = 0; 
			int addScreenPosition = 0;
		
			// Converts the flat position into a page and a slot: position 20 at 18 per page gives
			// page 1, slot 2.
			addScreen = holder.getUpdatePosition() / numPerPage;
			addScreenPosition = holder.getUpdatePosition() % numPerPage;
		
		
			int addPreScreens = oldViewList.size();
	
			LinkedList<PageCellLayout> newCellList = new LinkedList<PageCellLayout>();
			// The target page exists. Earlier pages are reused as they are, and the new view is
			// inserted into the target page.
			if(oldViewList.size()>addScreen){
			
				// add screens layout
				for(int i=0;i<addScreen;i++){
					newCellList.add(oldViewList.get(i));
				}
			
				PageCellLayout cell = oldViewList.get(addScreen);
				cell.setTag(1000870084,MIKY_Consts.UPDATE_KEY);
				// The page is full, so its last view is taken out before the insert. That keeps
				// the page at numPerPage, and the removed view becomes the carried overflow.
				if(cell.getChildCount()>=numPerPage){
					// add before or after
					// save last
					View updateView = cell.getChildAt(cell.getChildCount()-1);
					cell.removeViewAt(cell.getChildCount()-1);
				
					View v ;
					if ((v = createView(holder.getUpdateItem(),context)) != null){
						cell.addView(v, addScreenPosition);
					}
				
					newCellList.add(cell);
				
					// Ripples the overflow forward. Each later page loses its last view and
					// receives the carried view at the front, and the view it lost is carried to
					// the next page.
					for(int screen = addScreen + 1;screen < addPreScreens; screen ++){
						cell = oldViewList.get(screen);
					
						// save last

						View temp = cell.getChildAt(cell.getChildCount()-1);
						cell.removeViewAt(cell.getChildCount()-1);
						cell.addView(updateView, 0);
						// set update key
						cell.setTag(1000870084,MIKY_Consts.UPDATE_KEY);
					
						newCellList.add(cell);
						updateView = temp;
						
						temp = null;
					}			
				
					// adjust last screen
					cell = newCellList.get(newCellList.size() - 1);
					if(updateView != null){
						if(cell.getChildCount()<numPerPage){
							cell.addView(updateView);
							cell.setTag(1000870084,MIKY_Consts.UPDATE_KEY);
							newCellList.set(newCellList.size()-1, cell);
						}else{
							// add a new screen ,but only one item
							this.initPageAttr();
							cell = new PageCellLayout(context);
							cell.setChildWidth(this.mPageAttr.width);
							cell.setChildHeight(this.mPageAttr.height);
							cell.setColRowInfo(this.mPageAttr.cols,this.mPageAttr.rows);
							cell.addView(updateView);
							newCellList.add(cell);
						}
					}
					updateView=null;
				}else{
					// add directly
					View v ;
					if ((v = createView(holder.getUpdateItem(),context)) != null){
						cell.addView(v, addScreenPosition);
					}
				
					newCellList.add(cell);
				}
				cell = null;
			}else{
				// keep the old screens, then add a new screen ,but only one item
				newCellList.addAll(oldViewList);
				this.initPageAttr();
				PageCellLayout cell = new PageCellLayout(context);
				cell.setChildWidth(this.mPageAttr.width);
				cell.setChildHeight(this.mPageAttr.height);
				cell.setColRowInfo(this.mPageAttr.cols,this.mPageAttr.rows);
				View v ;
				if ((v = createView(holder.getUpdateItem(),context)) != null){
					cell.addView(v);
				}
				newCellList.add(cell);
			}
			// Returns a new list. The pages in it are the same objects as in oldViewList and have
			// been changed in place.
			return newCellList;
	}

	/**
	 * 
	 * @param numPerPage
	 * @param oldViewList
	 * @param holder
	 */
	public void removePageView(int numPerPage,LinkedList<PageCellLayout> oldViewList ,PageViewHolder holder) {
		// Negative positions are ignored. This method changes oldViewList in place instead of
		// returning a list.
		if(holder.getUpdatePosition()<0){
			return;
		}
		
		LinkedList<PageCellLayout> newCellList = new LinkedList<PageCellLayout>();
		if(holder.getUpdatePosition()!=-1){
			int rmScreen;
			int rmScreenPosition;
			rmScreen = holder.getUpdatePosition() / numPerPage;
			rmScreenPosition = holder.getUpdatePosition() % numPerPage;
			int count = oldViewList.size();
			if(count>rmScreen){
				for(int i=0;i<rmScreen;i++){
					newCellList.add(oldViewList.get(i));
				}

				PageCellLayout updateCell = oldViewList.get(rmScreen);
				//remove cell
				boolean isRemoved = false;
				// A view is removed only when the slot exists on that page.
				if(updateCell.getChildCount()>rmScreenPosition){
					updateCell.removeViewAt(rmScreenPosition);
					isRemoved = true;
				}
				// After a removal, each later page gives its first view to the end of the page
				// before it, so the gap closes forward. Later pages with no children are skipped.
				for (int s = rmScreen + 1; s < count; s++) {
					PageCellLayout celLayout = oldViewList.get(s);
					if(isRemoved){						
						if(celLayout.getChildCount()>0){
							View v = celLayout.getChildAt(0);
							celLayout.removeViewAt(0);
							updateCell.addView(v);	
							updateCell.setTag(1000870084,MIKY_Consts.UPDATE_KEY);
							newCellList.add(updateCell);
							updateCell = celLayout;
							v = null;
						}
					}else{
						newCellList.add(updateCell);
						updateCell = celLayout;
					}
					celLayout = null;
				}
				
				// check last screen
				if(isRemoved){
					updateCell.setTag(1000870084,MIKY_Consts.UPDATE_KEY);
				}
				// The last page is dropped once it is empty.
				if(updateCell.getChildCount()>0){
					newCellList.add(updateCell);
				}
				updateCell = null;
			}else{
				// no need change position
				newCellList.addAll(oldViewList);
			}
			// Refills the caller's list rather than replacing it, so existing references see the
			// new page order.
			oldViewList.clear();
			oldViewList.addAll(newCellList);
			newCellList.clear();
			newCellList = null;
		}
	}

	/**
	 * update the data of the item's view in its page
	 * @param numPerPage
	 * @param oldViewList
	 * @param holder
	 */
	public void updatePageView(int numPerPage,LinkedList<PageCellLayout> oldViewList,PageViewHolder holder){
		int upIndex = holder.getUpdatePosition();
		
		if(upIndex!=-1){
			int upScreen = upIndex / numPerPage;
			if(oldViewList.size()>upScreen){
				PageCellLayout cell = oldViewList.get(upScreen);
				int count = cell.getChildCount();
				// Hands every view on the item's page to the callback. Each view the callback
				// reports as updated is tagged with the package name and re-added at the same
				// index, which keeps the order unchanged.
				for(int i=0;i<count;i++){
					View v = cell.getChildAt(i);
					if(mPageAttr!=null){
						if(mPageAttr.mDataCallback != null 
								&& mPageAttr.mDataCallback.updateViewData(holder.getUpdateItem(),v)){
							v.setTag(holder.getUpdateItem().getPackageName());
						
							cell.removeViewAt(i);
							cell.addView(v, i);
							cell.setTag(1000870084,MIKY_Consts.UPDATE_KEY);
						}
					}
					
				}
				oldViewList.set(upScreen, cell);
			}
		}
	}
}
