/*
 * Callback contract for apps added, updated or removed, each identified by package name.
 */
package miky.android.common.interfaces;

public interface AppChangeCallbacks {
	void bindAppsAdded(String packageName);

	void bindAppsUpdated(String packageName);

	void bindAppsRemoved(String packageName, boolean permanent);
}
