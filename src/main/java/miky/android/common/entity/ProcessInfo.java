/*
 * Carries one running process's identity, its memory figure and the app items that belong to it,
 * as unchecked getter and setter pairs.
 */
package miky.android.common.entity;

import java.util.List;

/**
 * One running process: pid, uid, name, memory in MB and the launchable apps it holds.
 */
public class ProcessInfo {

	private int mPid;

	private int mUid;

	private String mProcessName;

	/**
	 * A double, so fractional megabytes are kept.
	 */
	private double mMemSize;

	/**
	 * Stored by reference exactly as passed, so later changes to the caller's list show here; it
	 * is null until set.
	 */
	private List<AppInfoItem> mList;

	public int getPid() {
		return mPid;
	}

	public void setPid(int pid) {
		this.mPid = pid;
	}

	public int getUid() {
		return mUid;
	}

	public void setUid(int uid) {
		this.mUid = uid;
	}

	public String getProcessName() {
		return mProcessName;
	}

	public void setProcessName(String processName) {
		this.mProcessName = processName;
	}

	public double getMemSize() {
		return mMemSize;
	}

	public void setMemSize(double memSize) {
		this.mMemSize = memSize;
	}

	public List<AppInfoItem> getList() {
		return mList;
	}

	public void setList(List<AppInfoItem> list) {
		this.mList = list;
	}
}
