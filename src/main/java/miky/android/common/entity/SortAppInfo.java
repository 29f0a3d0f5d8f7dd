package miky.android.common.entity;

/**
 * Sort record of one package: its install value and use count, kept by the app's
 * AppSortCallback.
 */
public class SortAppInfo {

	private String mPkg;

	private long mInstall;

	private int mUse;

	public String getPkg() {
		return mPkg;
	}

	public void setPkg(String pkg) {
		this.mPkg = pkg;
	}

	public long getInstall() {
		return mInstall;
	}

	public void setInstall(long install) {
		this.mInstall = install;
	}

	public int getUse() {
		return mUse;
	}

	public void setUse(int use) {
		this.mUse = use;
	}
}
