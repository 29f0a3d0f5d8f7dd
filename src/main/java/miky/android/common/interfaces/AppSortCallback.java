/*
 * Contract for app sort records: insert or delete one item's record, insert records for a whole
 * list, and read all records back, each call given a Context.
 */
package miky.android.common.interfaces;

import android.content.Context;

import java.util.List;

import miky.android.common.entity.AppInfoItem;
import miky.android.common.entity.SortAppInfo;

public interface AppSortCallback {
	void insertSortInfo(Context context, AppInfoItem item);

	void deleteSortInfo(Context context, AppInfoItem item);

	List<SortAppInfo> queryAllSort(Context context);

    void insertSortList(Context context, List<AppInfoItem> list);
}
