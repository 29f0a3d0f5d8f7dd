package miky.android.common.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import miky.android.common.database.BaseMIKYDBHelper;
import miky.android.common.interfaces.DBCallBack;

public class BaseDBUtil implements DBCallBack {

	private static BaseDBUtil mBaseDBUtil;

	public static BaseDBUtil getInstance() {
		if (null == mBaseDBUtil) {
			mBaseDBUtil = new BaseDBUtil();
		}
		return mBaseDBUtil;
	}

	// Retries until a writable database is obtained that no other thread holds locked.
	private SQLiteDatabase getDataBaseHelper(BaseMIKYDBHelper helper) {
		boolean isDbLocked = true;
		SQLiteDatabase database = null;
		while (isDbLocked) {
			try {
				database = helper.getWritableDatabase();
			} catch (SQLiteDatabaseLockedException e) {
				// A database locked by another thread is retried at once with no delay or limit;
				// any other failure reaches the caller.
				continue;
			}
			isDbLocked = database.isDbLockedByOtherThreads();
		}
		return database;
	}

	@Override
	public SQLiteDatabase initDBHelper(BaseMIKYDBHelper helper, Context context) {
		return getDataBaseHelper(helper);
	}
}
