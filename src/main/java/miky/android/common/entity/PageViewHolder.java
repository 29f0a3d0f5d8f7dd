/*
 * Holds three mutable values, a package string, an AppInfoItem and an int position, behind plain
 * getters and setters with no checks.
 */
package miky.android.common.entity;

public class PageViewHolder {
	
	private String mUpdatePkg;
	
	private AppInfoItem mUpdateItem;

	/**
	 * Starts at 0 until setUpdatePosition is called.
	 */
	private int mUpdatePosition;
	
	

	public String getUpdatePkg() {
		return mUpdatePkg;
	}

	public void setUpdatePkg(String string) {
		this.mUpdatePkg = string;
	}

	public AppInfoItem getUpdateItem() {
		return mUpdateItem;
	}

	public void setUpdateItem(AppInfoItem updateItem) {
		this.mUpdateItem = updateItem;
	}

	public int getUpdatePosition() {
		return mUpdatePosition;
	}

	public void setUpdatePosition(int updatePosition) {
		this.mUpdatePosition = updatePosition;
	}
}
