package miky.android.common.interfaces;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import miky.android.common.database.BaseMIKYDBHelper;

/**
 * Opens the writable database of the given helper.
 */
public interface DBCallBack {
	SQLiteDatabase initDBHelper(BaseMIKYDBHelper helper, Context context);
}
