/*
 * Builds and maintains a list of AppInfoItem entries for the installed packages that have a launch
 * intent, leaving out the host app's own package. getAllAppList gathers PackageInfo from the
 * PackageManager, turns each into an item, hands the list to the registered AppSortCallback and
 * then orders it by the sort type stored in preferences. addPkgInfo, removePkgInfo and
 * updatePkgInfo patch an existing list one package at a time and report the affected position
 * through a PageViewHolder. The callback set by registAppSortCB is shared state: it supplies the
 * records two sort orders need and is told of each insert and removal. Package sizes arrive
 * asynchronously through a reflected PackageManager call.
 */
package miky.android.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.RemoteException;
import android.text.format.Formatter;

import java.lang.reflect.Method;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import miky.android.common.entity.AppInfoItem;
import miky.android.common.entity.PageViewHolder;
import miky.android.common.entity.SortAppInfo;
import miky.android.common.interfaces.AppSortCallback;

public class PkgInfoUtil {
	private final static String TAG = PkgInfoUtil.class.getSimpleName();
	private static PkgInfoUtil mPkgInfoUtil;
	/**
	 * Creates the shared instance on first call; the sort callback is held on this instance, and
	 * selectSortMethod takes its comparators from it too.
	 */
	public static PkgInfoUtil getInstance() {
		if (mPkgInfoUtil == null)
			mPkgInfoUtil = new PkgInfoUtil();
		return mPkgInfoUtil;
	}

	private PkgInfoUtil() {
	}


	/**
	 * Adds every installed package that has a launch intent, except the host package, to appList
	 * in the order the PackageManager returns them.
	 */
	private void addLaunchablePackages(LinkedList<PackageInfo> appList,
			PackageManager pm, Activity activity) {
		List<PackageInfo> tmpList = pm.getInstalledPackages(PackageManager.GET_META_DATA);
		for (PackageInfo packageinfo : tmpList) {
				if (pm.getLaunchIntentForPackage(packageinfo.packageName) != null&&!filterPKG(packageinfo.packageName,activity)){
					appList.add(packageinfo);
				}
		}
	}

	/**
	 * Replaces the matching entry in place, so its position does not change. If the package is not
	 * in the list, or gives no item, the holder keeps position -1 and a null item, and the list is
	 * left untouched.
	 */
	public PageViewHolder updatePkgInfo(PageViewHolder oldholder,PackageManager pm, Activity activity,LinkedList<AppInfoItem> appItemList){
		PageViewHolder newHolder = new PageViewHolder();
		newHolder.setUpdatePosition(-1);
		newHolder.setUpdatePkg(oldholder.getUpdatePkg());
		newHolder.setUpdateItem(null);
		int position = -1;
		// Linear search by package name where the first match wins, so a second entry with the
		// same name would never be refreshed.
		for (int i = 0; i < appItemList.size(); i++) {
			if (appItemList.get(i).getPackageName().equals(newHolder.getUpdatePkg())) {
				position = i;
				newHolder.setUpdatePosition(position);
				break;
			}
		}
		if(position >= 0){
			newHolder.setUpdateItem(updatePkgInfo(newHolder.getUpdatePkg(), pm, activity));
			// updatePkgInfo gives null when the package is gone, has no launch intent, or is the
			// host package: the entry then stays, and the holder tells of nothing to update.
			if(newHolder.getUpdateItem() != null){
				appItemList.set(newHolder.getUpdatePosition(), newHolder.getUpdateItem());
			}else{
				newHolder.setUpdatePosition(-1);
			}
		}
		return newHolder;
	}
	/**
	 * Removes the first entry whose package name matches the holder's package and returns a holder
	 * with its former position and item. When nothing matches, the holder keeps position -1 and a
	 * null item, and the delete callback is still called, with that null item.
	 */
	public PageViewHolder removePkgInfo(PageViewHolder oldholder,PackageManager pm, Activity activity,LinkedList<AppInfoItem> appItemList){
		PageViewHolder newHolder = new PageViewHolder();
		newHolder.setUpdatePosition(-1);
		newHolder.setUpdatePkg(oldholder.getUpdatePkg());
		newHolder.setUpdateItem(null);
		int position = -1;
		for (int i = 0; i < appItemList.size(); i++) {
			if (appItemList.get(i).getPackageName().equals(newHolder.getUpdatePkg())) {
				position = i;
				newHolder.setUpdatePosition(position);
				newHolder.setUpdateItem(appItemList.get(i));
				break;
			}
		}
		if(position >= 0){
			appItemList.remove(newHolder.getUpdatePosition());
		}
		if(mAppSortCallback!=null){
			mAppSortCallback.deleteSortInfo(activity,newHolder.getUpdateItem());
		}
		return newHolder;
	}
	/**
	 * Appends an item only when no entry already has the package and the package resolves to an
	 * item, then re-sorts the whole list and searches again, because sorting moves the new item.
	 * Example: in a 3-item list sorted by name the item goes in at index 3, the sort may move it
	 * to 0, and the holder reports 0. The insert callback runs even when no item was made,
	 * receiving null.
	 */
	public PageViewHolder addPkgInfo(PageViewHolder oldholder,PackageManager pm, Activity activity,LinkedList<AppInfoItem> appItemList){
		PageViewHolder newHolder = new PageViewHolder();
		newHolder.setUpdatePosition(-1);
		newHolder.setUpdatePkg(oldholder.getUpdatePkg());
		newHolder.setUpdateItem(null);
		int position = appItemList.size();
		boolean isExist = false;
		for (int i = 0; i < appItemList.size(); i++) {
			if (appItemList.get(i).getPackageName().equals(newHolder.getUpdatePkg())) {
				isExist = true;
				break;
			}
		}
		// A package already in the list is not looked up again, so the holder returns position -1
		// and a null item, as for an unlaunchable package.
		if(!isExist){
			newHolder.setUpdateItem(updatePkgInfo(newHolder.getUpdatePkg(), pm, activity));
		}
		// A package without a launcher activity gives no item, and the list stays as it is.
		if(newHolder.getUpdateItem() != null){
			appItemList.add(newHolder.getUpdateItem());
			selectSortMethod(activity,appItemList);
			position = appItemList.size();
			for (int i = 0; i < appItemList.size(); i++) {
				if (appItemList.get(i).getPackageName().equals(newHolder.getUpdatePkg())) {
					position = i;
					newHolder.setUpdatePosition(position);
					break;
				}
			}
		}
		if(mAppSortCallback!=null){
			mAppSortCallback.insertSortInfo(activity,newHolder.getUpdateItem());
		}
		return newHolder;
	}

	// Sort types: 9 = install time, 10 = use frequency, 11 = app name (default)
	private void selectSortMethod(Activity activity, LinkedList<AppInfoItem> appItemList){
		boolean isDefault = true;
		// Reads the stored sort type, 11 (name) when unset; any other value leaves the list in its
		// current order.
		switch (PreferencesUtils.getInt(activity, "Sort_AppKey",
				11)) {
			case 11:
				Collections.sort(appItemList, PkgInfoUtil.getInstance()
					.getAppNameComparator());
				break;
			case 9:
				isDefault = false;
				// Sort records must be attached before this comparator runs. It puts any item
				// without one last.
				updateAppList(appItemList);
				Collections.sort(appItemList, PkgInfoUtil.getInstance()
						.getAppInstallComparator());
				break;
			case 10:
				isDefault = false;
				updateAppList(appItemList);
				Collections.sort(appItemList, PkgInfoUtil.getInstance()
						.getAppFrequencyComparator());
				break;
			default:
				break;
		}
		// The records attached by updateAppList are cleared after an install or frequency sort, so
		// items carry none between sorts and each sort queries the callback again.
		if(!isDefault){
			for(int i =0;i<appItemList.size();i++){
				AppInfoItem item = appItemList.get(i);
				item.setSortAppInfo(null);
				appItemList.set(i, item);
			}
		}
	}
	/**
	 * Attaches to each item the first SortAppInfo whose package matches, scanning items × records
	 * pairs. With no callback nothing is attached, both record-based comparators then return 0 for
	 * every pair, and the stable Collections.sort keeps the existing order.
	 */
	private void updateAppList(LinkedList<AppInfoItem> appItemList){
		if(mAppSortCallback!=null){
			List<SortAppInfo> sortList = mAppSortCallback.queryAllSort(ContextUtil.getInstance().getApplicationContext());
			int acount = appItemList.size();
			int scount = sortList.size();
			for(int i = 0; i<acount;i++){
				for(int j = 0;j<scount;j++){
					AppInfoItem item = appItemList.get(i);
					SortAppInfo sortItem = sortList.get(j);
					if(sortItem.getPkg().equals(item.getPackageName())){
						item.setSortAppInfo(sortItem);
						appItemList.set(i, item);
						break;
					}
				}
			}
		}
	}
	/**
	 * Null means no records are queried and the insert and delete notifications are skipped.
	 */
	private AppSortCallback mAppSortCallback = null;
	public void registAppSortCB(AppSortCallback cb) {
		mAppSortCallback = cb;
	}
	/**
	 * Sorts by install value, largest first. Items with no sort record come after those with one.
	 */
	private Comparator<AppInfoItem> getAppInstallComparator() {
		Comparator<AppInfoItem> compare = new Comparator<AppInfoItem>() {
			@Override
			public final int compare(AppInfoItem a, AppInfoItem b) {
				int result = 0;
				// Example: install values 500 and 200 give -1, so the 500 item sorts first; equal
				// values give 0 and keep their relative order.
				if(a.getSortAppInfo()!=null&&b.getSortAppInfo()!=null){
					long inte1 = a.getSortAppInfo().getInstall();
					long inte2 = b.getSortAppInfo().getInstall();
					if ( inte1 > inte2) {
						result = -1;
					} else if ( inte1 < inte2) {
						result = 1;
					} else {
						result =0;
					}
				} else if (a.getSortAppInfo() != null) {
					result = -1;
				} else if (b.getSortAppInfo() != null) {
					result = 1;
				}
				return result;
			}
		};
		return compare;
	}
	/**
	 * Sorts by use count, highest first. Items with no sort record come after those with one.
	 */
	private Comparator<AppInfoItem> getAppFrequencyComparator() {
		Comparator<AppInfoItem> compare = new Comparator<AppInfoItem>() {
			@Override
			public final int compare(AppInfoItem a, AppInfoItem b) {
				int result = 0;
				if(a.getSortAppInfo()!=null&&b.getSortAppInfo()!=null){
					int inte1 = a.getSortAppInfo().getUse();
					int inte2 = b.getSortAppInfo().getUse();
					if ( inte1 > inte2) {
						result = -1;
					} else if ( inte1 < inte2) {
						result = 1;
					} else {
						result =0;
					}
				} else if (a.getSortAppInfo() != null) {
					result = -1;
				} else if (b.getSortAppInfo() != null) {
					result = 1;
				}
				return result;
			}
		};
		return compare;
	}

	/**
	 * Compares the strings HanziToPinyinUtil.getPinYinByGoogleSource returns for the two labels
	 * with the default-locale Collator, converting both labels on every comparison. When those
	 * strings tie, plain String.compareTo on the raw labels decides, so distinct labels that
	 * convert to the same string still get a fixed order.
	 */
	private Comparator<AppInfoItem> getAppNameComparator() {
		final Collator collator = Collator.getInstance();
		Comparator<AppInfoItem> compare = new Comparator<AppInfoItem>() {
			@Override
			public final int compare(AppInfoItem a, AppInfoItem b) {
				String al = HanziToPinyinUtil.getPinYinByGoogleSource(a.getAppLabel());
				String bl = HanziToPinyinUtil.getPinYinByGoogleSource(b.getAppLabel());
				int result = collator.compare(al, bl);
				if (result == 0) {
					result =  a.getAppLabel().compareTo(b.getAppLabel());
				}
				return result;
			}
		};
		return compare;
	}
	
	/**
	 * Returns a fresh item for pkg, or null when the package is not installed
	 * (NameNotFoundException), has no launch intent or is the host package.
	 */
	public AppInfoItem updatePkgInfo(String pkg, PackageManager pm, Activity activity){
		PackageInfo packageInfo;
		try {
			packageInfo = pm.getPackageInfo(pkg, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
		}
		if ( packageInfo != null&&pm.getLaunchIntentForPackage(packageInfo.packageName) != null&&!filterPKG(packageInfo.packageName,activity)){
			return getPacakgeInfo(pm, packageInfo);
		}else{
			return null;
		}
	}
	
	/**
	 * Copies label, icon, version name, package name, install location and system flag into a new
	 * item; a null versionName becomes "Unknown version".
	 */
	private AppInfoItem getPacakgeInfo(PackageManager pm,
			PackageInfo packageinfo) {
		AppInfoItem itemInfo = new AppInfoItem();
		itemInfo.setAppLabel(packageinfo.applicationInfo.loadLabel(pm).toString());
		itemInfo.setIcon(packageinfo.applicationInfo.loadIcon(pm));
		String versionName = packageinfo.versionName;
		if (versionName == null) {
			versionName = "Unknown version";
		}
		itemInfo.setVersionName(versionName);
		itemInfo.setPackageName(packageinfo.packageName);
		if ((packageinfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
			itemInfo.setInstallLocation("External storage device");
		} else {
			itemInfo.setInstallLocation("Internal storage");
		}
		// isSystem ends up true exactly when FLAG_SYSTEM is set; the second test can only assign
		// the false it already holds.
		boolean isSystem = false;
		if ((packageinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
			isSystem = true;
		} else if ((packageinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
				|| (packageinfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
			isSystem = false;
		}
		itemInfo.setSys(isSystem);
		return itemInfo;
	}
	/**
	 * Synchronized on the instance, so two full rebuilds do not run at once. The callback receives
	 * the unsorted list before selectSortMethod runs.
	 */
	public synchronized LinkedList<AppInfoItem> getAllAppList(
			PackageManager pm, Activity activity) {
		LinkedList<PackageInfo> appList = new LinkedList<PackageInfo>();
		addLaunchablePackages(appList, pm, activity);
		LinkedList<AppInfoItem>dstList = new LinkedList<AppInfoItem>();
		for(PackageInfo info : appList){
			getPacakgeInfo(pm, info, dstList);
		}
		if(mAppSortCallback!=null){
			mAppSortCallback.insertSortList(activity,dstList);
		}
		selectSortMethod(activity,dstList);
		return dstList;
	}
	
	/**
	 * True only for the host activity's own package, which keeps the running app out of every list
	 * built here.
	 */
	private boolean filterPKG(String pkg,Activity activity){
		boolean rtn = false;
		if(activity.getPackageName().equals(pkg)){
			rtn = true;
		}
		return rtn;
	}
	/**
	 * Invokes getPackageSizeInfo with an observer, and the sizes come back later: the observer
	 * fills the item's three size strings and then calls callback.getInfo. The observer is a
	 * binder stub, so that call can arrive on a binder thread. A null item does nothing; if the
	 * reflected call throws, the error is logged and the callback never fires.
	 */
	public void queryPacakgeSize(PackageManager packageManager,final Context cxt,final AppInfoItem item,final BackSizeInfoCallBack callback){
		try {
            if (item != null) {
                // getPackageSizeInfo is hidden API, so it is called via reflection
                Method getPackageSizeInfo = packageManager.getClass().getMethod(
                        "getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                getPackageSizeInfo.invoke(packageManager, item.getPackageName(), new PackageSizeObserver(new PackageSizeCallBack() {
                    @Override
                    public void addAppInfo(long cacheSize, long appSize, long totalSize) {
                        item.setAllSize(formatFileSize(totalSize, cxt));
                        item.setAppSize(formatFileSize(appSize, cxt));
                        item.setCacheSize(formatFileSize(cacheSize, cxt));
                        callback.getInfo(item);
                    }
                }));
            }
        } catch (Exception e) {
            LogUtil.log_E(TAG,e.toString());
        }
	}
	/**
	 * Same field mapping as the private overload, but the new item is appended to dstList instead
	 * of returned.
	 */
	public void getPacakgeInfo(PackageManager pm,
			PackageInfo packageinfo,LinkedList<AppInfoItem>dstList) {
		AppInfoItem itemInfo = new AppInfoItem();
		itemInfo.setAppLabel(packageinfo.applicationInfo.loadLabel(pm).toString());
		itemInfo.setIcon(packageinfo.applicationInfo.loadIcon(pm));
		String versionName = packageinfo.versionName;
		if (versionName == null) {
			versionName = "Unknown version";
		}
		itemInfo.setVersionName(versionName);
		itemInfo.setPackageName(packageinfo.packageName);
		if ((packageinfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
			itemInfo.setInstallLocation("External storage device");
		} else {
			itemInfo.setInstallLocation("Internal storage");
		}
		boolean isSystem = false;
		if ((packageinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
			isSystem = true;
		} else if ((packageinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
				|| (packageinfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
			isSystem = false;
		}
		itemInfo.setSys(isSystem);
		dstList.add(itemInfo);
		itemInfo = null;
	}
	
	/**
	 * Receives the item after its total, app and cache size strings are set.
	 */
	public interface BackSizeInfoCallBack {
		public void getInfo(AppInfoItem item);
	}
	/**
	 * Turns a byte count into a short readable string for the context's locale.
	 */
	private String formatFileSize(long size, Context cxt) {
		return Formatter.formatFileSize(cxt, size);
	}
	private class PackageSizeObserver extends IPackageStatsObserver.Stub {
	    private PackageSizeCallBack mPackageSizeCallBack = null;
	    public PackageSizeObserver(PackageSizeCallBack packageSizeCallBack) {
	        if (null != packageSizeCallBack) {
	            mPackageSizeCallBack = packageSizeCallBack;
	        }
	    }

	    @Override
	    public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
	        long cacheSize = pStats.cacheSize;
	        long appSize = pStats.codeSize;
	        long dataSize = pStats.dataSize;
	        // Total is code plus data plus cache: 10 MB code, 4 MB data and 1 MB cache give 15 MB.
	        long totalSize = appSize + dataSize + cacheSize;
	        if (null != mPackageSizeCallBack) {
	            mPackageSizeCallBack.addAppInfo(cacheSize, appSize, totalSize);
	        }
	    }
	}

	private interface PackageSizeCallBack {
	    void addAppInfo(long cacheSize, long appSize, long totalSize);
	}
	private Object mLockObject = new Object();
	/**
	 * Blocks the caller until appItemList holds exactly expectCount items. Nothing in this class
	 * notifies mLockObject, so only the 100 ms timeout wakes the loop to check again. An interrupt
	 * is printed and the loop goes on. A list that passes expectCount or never reaches it keeps
	 * the thread waiting.
	 */
	public void threadWait(int expectCount,LinkedList<AppInfoItem> appItemList){
		synchronized (mLockObject) {
			while(appItemList.size()!= expectCount)
			{
				try {
					LogUtil.log_E(TAG, "wait");
					mLockObject.wait(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			LogUtil.log_E(TAG, "notify");
		}
	}
}
