/*
 * Opens the database file "Cache.db" at version 1 and creates its tables from SQL strings that a
 * subclass registers. On first creation, onCreate calls createTableSql, where the subclass must
 * call addTableSql for each statement, and then runs each collected statement in order.
 */
package miky.android.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public abstract class BaseMIKYDBHelper extends SQLiteOpenHelper {

	private ArrayList<String> mSqlList = new ArrayList<String>();

	public BaseMIKYDBHelper(Context context) {
		super(context, "Cache.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Must fill mSqlList through addTableSql; an empty list makes creation fail below.
		createTableSql();
		if (mSqlList.size() > 0) {
			for (String sql : mSqlList) {
				db.execSQL(sql);
			}
		} else {
			throw new IllegalArgumentException(
					"you must exec addTableSql() in createTableSql()...");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (mSqlList.size() > 0) {
			for (String sql : mSqlList) {
				// Each stored string is put after the DROP prefix exactly as registered; when the
				// list is empty, onUpgrade drops and recreates nothing.
				String sqld = "DROP TABLE IF EXISTS " + sql;
				db.execSQL(sqld);
			}
			onCreate(db);
		}
	}

	public abstract void createTableSql();

	public void addTableSql(String sql) {
		// Null or empty strings are skipped silently.
		if (sql != null && sql.length() > 0) {
			mSqlList.add(sql);
		}
	}

}
