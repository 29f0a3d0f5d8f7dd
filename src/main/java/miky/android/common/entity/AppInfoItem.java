/*
 * Holds one installed app's display and bookkeeping data as plain fields with getters and setters.
 * Nothing is computed, checked or copied, so each field stays null or false until a caller sets
 * it, and a getter returns exactly what was last stored.
 */
package miky.android.common.entity;

import android.graphics.drawable.Drawable;

/**
 * One installed app: label, icon, version, package, install location, system flag, its sort
 * record while sorting, and its formatted sizes once queried.
 */
public class AppInfoItem {

	private String mAppLabel;

	private Drawable mIcon;

	private String mVersionName;

	private String mPackageName;

	private String mInstallLocation;

	/**
	 * True for a system app; it is a primitive, so it reads false until setSys is called.
	 */
	private boolean mSys;

	/**
	 * Per-package sort record, separate from the display fields; it is null until a caller
	 * attaches one.
	 */
	private SortAppInfo mSortAppInfo;

	/**
	 * The three sizes are stored as display text rather than numbers, so comparing or adding them
	 * would first need parsing; each is null until sizes have been queried.
	 */
	private String mAllSize;

	private String mAppSize;

	private String mCacheSize;

	public String getAppLabel() {
		return mAppLabel;
	}

	public void setAppLabel(String appLabel) {
		this.mAppLabel = appLabel;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public void setIcon(Drawable icon) {
		this.mIcon = icon;
	}

	public String getVersionName() {
		return mVersionName;
	}

	public void setVersionName(String versionName) {
		this.mVersionName = versionName;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public void setPackageName(String packageName) {
		this.mPackageName = packageName;
	}

	public String getInstallLocation() {
		return mInstallLocation;
	}

	public void setInstallLocation(String installLocation) {
		this.mInstallLocation = installLocation;
	}

	public boolean isSys() {
		return mSys;
	}

	public void setSys(boolean sys) {
		this.mSys = sys;
	}

	public SortAppInfo getSortAppInfo() {
		return mSortAppInfo;
	}

	public void setSortAppInfo(SortAppInfo sortAppInfo) {
		this.mSortAppInfo = sortAppInfo;
	}

	public String getAllSize() {
		return mAllSize;
	}

	public void setAllSize(String allSize) {
		this.mAllSize = allSize;
	}

	public String getAppSize() {
		return mAppSize;
	}

	public void setAppSize(String appSize) {
		this.mAppSize = appSize;
	}

	public String getCacheSize() {
		return mCacheSize;
	}

	public void setCacheSize(String cacheSize) {
		this.mCacheSize = cacheSize;
	}
}
