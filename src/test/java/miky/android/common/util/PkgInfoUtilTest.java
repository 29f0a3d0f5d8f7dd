/*
 * Builds app lists with PkgInfoUtil from packages installed in Robolectric's package manager and
 * checks sorting, incremental add, update and remove, and size queries. Sorts is an
 * AppSortCallback whose queryAllSort returns fixed install and use numbers and whose other methods
 * log to mCalls. This lets tests check both the order and which callbacks fired. The chosen sort
 * is read from the "Sort_AppKey" default preference; sortedBy writes it and rebuilds the list.
 * setUp installs three labelled apps plus the host's own package and clears the callback.
 */
package miky.android.common.util;

import static miky.android.common.LoopbackServer.waitFor;
import static miky.android.common.util.StorageAndSystemTest.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.preference.PreferenceManager;
import android.text.format.Formatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import miky.android.common.entity.AppInfoItem;
import miky.android.common.entity.PageViewHolder;
import miky.android.common.entity.SortAppInfo;
import miky.android.common.interfaces.AppSortCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PkgInfoUtilTest {

	private final List<String> mCalls = new ArrayList<String>();
	private Activity mActivity;
	private PackageManager mPm;
	/**
	 * A singleton shared by all tests; setUp clears its sort callback so one test's Sorts does not
	 * leak into the next.
	 */
	private final PkgInfoUtil mUtil = PkgInfoUtil.getInstance();

	/** install and use values: com.z 3 and 1, com.a 1 and 9, com.m 2 and 5 */
	class Sorts implements AppSortCallback {
		public void insertSortInfo(Context context, AppInfoItem item) {
			mCalls.add("insert:" + (item == null ? null : item.getPackageName()));
		}

		public void deleteSortInfo(Context context, AppInfoItem item) {
			mCalls.add("delete:" + (item == null ? null : item.getPackageName()));
		}

		public List<SortAppInfo> queryAllSort(Context context) {
			List<SortAppInfo> list = new ArrayList<SortAppInfo>();
			String[] pkgs = { "com.z", "com.a", "com.m" };
			int[][] values = { { 3, 1 }, { 1, 9 }, { 2, 5 } };
			for (int i = 0; i < 3; i++) {
				SortAppInfo info = new SortAppInfo();
				info.setPkg(pkgs[i]);
				info.setInstall(values[i][0]);
				info.setUse(values[i][1]);
				list.add(info);
			}
			return list;
		}

		public void insertSortList(Context context, List<AppInfoItem> list) {
			mCalls.add("list:" + list.size());
		}
	}

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(Activity.class).create().get();
		ContextUtil.getInstance().setApplicationContext(mActivity.getApplicationContext());
		mPm = mActivity.getPackageManager();
		install(mPm, "com.a", "Zebra");
		install(mPm, "com.m", "\u963f\u91cc");
		install(mPm, "com.z", "Mango");
		// The host's own package is installed but is expected to be left out of the list, and
		// updatePkgInfo returns null for it.
		install(mPm, mActivity.getPackageName(), "Host");
		mUtil.registAppSortCB(null);
	}

	private List<String> labels(List<AppInfoItem> items) {
		List<String> labels = new ArrayList<String>();
		for (AppInfoItem item : items) {
			labels.add(item.getAppLabel());
		}
		return labels;
	}

	private List<String> sortedBy(int key) {
		PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putInt("Sort_AppKey", key).commit();
		return labels(mUtil.getAllAppList(mPm, mActivity));
	}

	@Test
	public void allAppsAreListedByTheChosenSort() {
		LinkedList<AppInfoItem> items = mUtil.getAllAppList(mPm, mActivity);
		assertEquals(Arrays.asList("\u963f\u91cc", "Mango", "Zebra"), labels(items));
		// Packages installed without a version or location get these default strings.
		assertEquals("Unknown version", items.get(0).getVersionName());
		assertEquals("Internal storage", items.get(0).getInstallLocation());

		mUtil.registAppSortCB(new Sorts());
		// With Sorts' numbers, key 9 matches ascending use (com.z 1, com.m 5, com.a 9) and key 10
		// ascending install (com.a 1, com.m 2, com.z 3).
		assertEquals(Arrays.asList("Mango", "\u963f\u91cc", "Zebra"), sortedBy(9));
		assertEquals(Arrays.asList("Zebra", "\u963f\u91cc", "Mango"), sortedBy(10));
		// Each listing built with the callback registered passes all three items to insertSortList
		// once.
		assertEquals(Arrays.asList("list:3", "list:3"), mCalls);
		// the installed order, by package
		assertEquals(Arrays.asList("Zebra", "\u963f\u91cc", "Mango"), sortedBy(5));
		// an app with no sort record yet goes last, from the middle of the installed order
		install(mPm, "com.n", "Nut");
		// com.z is removed and reinstalled so it is installed after com.n.
		shadowOf(mPm).removePackage("com.z");
		install(mPm, "com.z", "Mango");
		assertEquals(Arrays.asList("Zebra", "\u963f\u91cc", "Mango", "Nut"), sortedBy(10));
	}

	@Test
	public void addUpdateAndRemoveTellThePositionAndItem() throws Exception {
		mUtil.registAppSortCB(new Sorts());
		LinkedList<AppInfoItem> items = mUtil.getAllAppList(mPm, mActivity);
		PageViewHolder holder = new PageViewHolder();
		holder.setUpdatePkg("com.b");
		install(mPm, "com.b", "Banana");
		PageViewHolder added = mUtil.addPkgInfo(holder, mPm, mActivity, items);
		// Banana lands at index 1 of the label order, between the CJK label and Mango.
		assertEquals(1, added.getUpdatePosition());
		assertEquals("Banana", added.getUpdateItem().getAppLabel());
		// Adding a package already in the list is expected to report position -1.
		assertEquals(-1, mUtil.addPkgInfo(holder, mPm, mActivity, items).getUpdatePosition());
		PackageInfo noLauncher = new PackageInfo();
		noLauncher.packageName = "com.service";
		shadowOf(mPm).installPackage(noLauncher);
		PageViewHolder service = new PageViewHolder();
		service.setUpdatePkg("com.service");
		// A package installed with only a name is expected to yield no item and leave the list
		// unchanged.
		assertNull(mUtil.addPkgInfo(service, mPm, mActivity, items).getUpdateItem());
		assertEquals(Arrays.asList("\u963f\u91cc", "Banana", "Mango", "Zebra"), labels(items));

		install(mPm, "com.b", "Blueberry");
		PageViewHolder updated = mUtil.updatePkgInfo(holder, mPm, mActivity, items);
		assertEquals(1, updated.getUpdatePosition());
		assertEquals("Blueberry", items.get(1).getAppLabel());
		// an update for a package that has since gone keeps the entry and tells of no position
		shadowOf(mPm).removePackage("com.b");
		assertEquals(-1, mUtil.updatePkgInfo(holder, mPm, mActivity, items).getUpdatePosition());
		assertEquals("Blueberry", items.get(1).getAppLabel());

		PageViewHolder removed = mUtil.removePkgInfo(holder, mPm, mActivity, items);
		assertEquals(1, removed.getUpdatePosition());
		assertEquals("Blueberry", removed.getUpdateItem().getAppLabel());
		assertEquals(3, items.size());
		PageViewHolder none = mUtil.removePkgInfo(holder, mPm, mActivity, items);
		assertEquals(-1, none.getUpdatePosition());
		assertEquals(-1, mUtil.updatePkgInfo(holder, mPm, mActivity, items).getUpdatePosition());
		// insertSortInfo is expected even when nothing is added, with null for the duplicate and
		// the name-only package; the second remove likewise calls deleteSortInfo with null.
		assertEquals(Arrays.asList("list:3", "insert:com.b", "insert:null", "insert:null", "delete:com.b", "delete:null"), mCalls);

		new Thread(() -> {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			items.add(new AppInfoItem());
		}).start();
		// threadWait is expected to return once the list reaches 4 items, here added by another
		// thread after 100 ms.
		mUtil.threadWait(4, items);
		assertEquals(4, items.size());
	}

	@Test
	public void packageSizeComesBackFormatted() throws Exception {
		PackageInfo info = mPm.getPackageInfo("com.z", 0);
		PackageStats stats = new PackageStats("com.z");
		stats.codeSize = 2000000;
		stats.dataSize = 500000;
		stats.cacheSize = 30000;
		shadowOf(mPm).addPackage(info, stats);
		AppInfoItem item = mUtil.updatePkgInfo("com.z", mPm, mActivity);
		final AppInfoItem[] back = new AppInfoItem[1];
		mUtil.queryPacakgeSize(mPm, mActivity, item, result -> back[0] = result);
		waitFor(() -> back[0] != null);
		// The total is code plus data plus cache: 2,000,000 + 500,000 + 30,000 = 2,530,000 bytes;
		// the app size is the code size alone.
		assertEquals(Formatter.formatFileSize(mActivity, 2530000), back[0].getAllSize());
		assertEquals(Formatter.formatFileSize(mActivity, 2000000), back[0].getAppSize());
		assertEquals(Formatter.formatFileSize(mActivity, 30000), back[0].getCacheSize());
		assertNull(mUtil.updatePkgInfo(mActivity.getPackageName(), mPm, mActivity));
	}
}
