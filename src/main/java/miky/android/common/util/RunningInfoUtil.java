/*
 * Reports device memory in megabytes and lists and kills background processes. Total memory comes
 * from /proc/meminfo and available memory from ActivityManager. getBackgroundProcess collects
 * processes less important than services, with their private Dalvik dirty memory and the
 * launchable packages they host, resolved through PkgInfoUtil; clearAllMemory kills every package
 * it finds. The context for the process methods has to be an Activity, because it is cast to one.
 */
package miky.android.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import miky.android.common.entity.AppInfoItem;
import miky.android.common.entity.ProcessInfo;

public class RunningInfoUtil {
	private static RunningInfoUtil mRunningInfoUtil;

	public static RunningInfoUtil getInstance() {
		if (mRunningInfoUtil == null)
			mRunningInfoUtil = new RunningInfoUtil();
		return mRunningInfoUtil;
	}

	/**
	 * Takes the second whitespace-separated field of the first line as kB: "MemTotal: 3882340 kB"
	 * gives 3975516160 bytes, then 3791 MB after truncating division. Any failure returns 0.
	 */
	public long getTotalMemory(Context context) {
		long totalMem = 0;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/meminfo"));
			// First line is "MemTotal: <n> kB"
			String line = reader.readLine();
			String[] fields = line.split("\\s+");
			totalMem = Long.valueOf(fields[1]) * 1024;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return (totalMem / (1024 * 1024));
	}

	public long getAvailableMemory(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memoryInfo);
		// availMem is in bytes, and integer division truncates to whole megabytes.
		return memoryInfo.availMem / (1024 * 1024);
	}

	public void clearAllMemory(Context context) {
		List<ProcessInfo> list = getBackgroundProcess(context);
		for (ProcessInfo proinfo : list) {
			List<AppInfoItem> plist = proinfo.getList();
			for (AppInfoItem info : plist) {
				killProcess(context, info);
			}
		}
	}

	public void clearSingleMemory(Context context, AppInfoItem info) {
		killProcess(context, info);
	}

	/**
	 * killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission; a thrown failure is
	 * printed and the loop in clearAllMemory carries on.
	 */
	private void killProcess(Context context, AppInfoItem info) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		try {
			am.killBackgroundProcesses(info.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public LinkedList<ProcessInfo> getBackgroundProcess(Context context) {
		LinkedList<ProcessInfo> proinfos = null;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		PackageManager pm = context.getPackageManager();
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
		proinfos = new LinkedList<ProcessInfo>();
		List<AppInfoItem> arraylist = null;
		if (list != null) {
			for (ActivityManager.RunningAppProcessInfo info : list) {
				// Only processes less important than services
				if (info.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
					ProcessInfo p = new ProcessInfo();
					arraylist = new ArrayList<AppInfoItem>();
					p.setPid(info.pid);
					p.setUid(info.uid);
					p.setProcessName(info.processName);

					Debug.MemoryInfo[] memoryInfo = am
							.getProcessMemoryInfo(new int[] { info.pid });
					// dalvikPrivateDirty is in kB, so dividing by 1024.0 gives MB, rounded half-up
					// to two places: 2560 kB gives 2.50.
					BigDecimal big = new BigDecimal((memoryInfo[0].dalvikPrivateDirty) / 1024.0d);
					p.setMemSize(big.setScale(2, RoundingMode.HALF_UP).doubleValue());
					String[] pkglist = info.pkgList;
					// Packages that resolve to null (not launchable, host package or gone) are
					// dropped, so a process can end up with an empty list.
					for (String pkg : pkglist) {
						AppInfoItem appinfo = PkgInfoUtil.getInstance()
								.updatePkgInfo(pkg, pm, (Activity) context);
						if (appinfo != null) {
							arraylist.add(appinfo);
						}
					}
					p.setList(arraylist);
					proinfos.add(p);
				}
			}
		}
		return proinfos;
	}

}
