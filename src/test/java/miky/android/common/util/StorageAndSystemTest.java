/*
 * Robolectric tests for four utility singletons. BaseDBUtil opens a database from a helper's table
 * SQL; CrashHandlerUtil takes over the default uncaught-exception handler, chains to the one it
 * replaced and writes crash and error logs; ActivityStackUtil finishes activities in stack order;
 * RunningInfoUtil reports memory figures, lists background processes and kills them. `@Config`
 * installs `MemoryShadow` for every test in the class, so the ActivityManager behind `mContext`
 * reports fixed per-process memory. `install` gives the shadow PackageManager packages that
 * resolve to a launcher activity.
 */
package miky.android.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import miky.android.common.database.BaseMIKYDBHelper;
import miky.android.common.entity.ProcessInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StorageAndSystemTest.MemoryShadow.class)
public class StorageAndSystemTest {

	/** Robolectric gives no process memory: each process reports 12345 kB of dalvik private dirty memory. */
	@Implements(ActivityManager.class)
	public static class MemoryShadow extends ShadowActivityManager {
		/**
		 * Returns one element whatever pids are asked for. 12345 kB / 1024 ≈ 12.06, which is the
		 * process size the background-process test expects.
		 */
		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			Debug.MemoryInfo info = new Debug.MemoryInfo();
			info.dalvikPrivateDirty = 12345;
			return new Debug.MemoryInfo[] { info };
		}
	}

	/** Installs a package with a launcher activity. */
	static void install(PackageManager pm, String pkg, String label) {
		// The label set here is the app label the process list is expected to report, e.g.
		// "Cached".
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(pm).installPackage(info);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = pkg;
		launcher.activityInfo.name = pkg + ".Main";
		launcher.activityInfo.applicationInfo = info.applicationInfo;
		// The resolve entry is keyed to a MAIN/LAUNCHER intent limited to this package, so only a
		// launcher query for that package finds the activity.
		shadowOf(pm).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
	}

	/**
	 * Field initializers run before `CacheHelper` can be built, so its `super(mContext)` call sees
	 * the application context.
	 */
	private final Context mContext = RuntimeEnvironment.getApplication();

	/**
	 * A non-static inner class, so its constructor can pass the outer test's `mContext` to the
	 * base helper. It supplies exactly one table statement, `mSql`, when `createTableSql` is
	 * called.
	 */
	class CacheHelper extends BaseMIKYDBHelper {
		String mSql;

		CacheHelper(String sql) {
			super(mContext);
			mSql = sql;
		}

		public void createTableSql() {
			addTableSql(mSql);
		}
	}

	@Test
	public void cacheDatabaseHoldsTheAddedTables() throws Exception {
		// On the executor, the expected IllegalArgumentException comes back as the cause of an
		// ExecutionException. The 10-second `get` keeps a hang from stalling the test.
		Future<?> noTable = Executors.newSingleThreadExecutor().submit(
				() -> BaseDBUtil.getInstance().initDBHelper(new CacheHelper(null), mContext));
		try {
			noTable.get(10, TimeUnit.SECONDS);
			// Reached only if a helper with null SQL opened without throwing.
			fail();
		} catch (ExecutionException expected) {
			assertTrue(expected.getCause() instanceof IllegalArgumentException);
		}
		SQLiteDatabase db = BaseDBUtil.getInstance().initDBHelper(
				new CacheHelper("CREATE TABLE cache (k TEXT PRIMARY KEY, v TEXT)"), mContext);
		// The insert-then-select round trip below proves the helper's CREATE TABLE ran on this
		// `Cache.db` database.
		assertEquals("Cache.db", new File(db.getPath()).getName());
		db.execSQL("INSERT INTO cache (k, v) VALUES (?, ?)", new Object[] { "key", "value" });
		Cursor cursor = db.rawQuery("SELECT v FROM cache WHERE k = ?", new String[] { "key" });
		assertTrue(cursor.moveToFirst());
		assertEquals("value", cursor.getString(0));
		cursor.close();
	}

	@Test
	public void crashHandlerLogsAndPassesTheErrorOn() throws Exception {
		// Restored in the `finally` block, so the crash handler installed here does not outlive
		// this test.
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] passed = new Throwable[1];
		// Records the throwable it is handed, which shows whether the crash handler passed the
		// error on.
		Thread.UncaughtExceptionHandler previous = (t, e) -> passed[0] = e;
		CrashHandlerUtil crash = CrashHandlerUtil.getInstance();
		try {
			Thread.setDefaultUncaughtExceptionHandler(previous);
			// With a null name, init falls back to the "tl_log" directory.
			crash.init(null);
			assertEquals("tl_log", crash.getCacheDir());
			// The first init made `crash` the default handler (the `assertSame` below relies on
			// this). Resetting it here means the second init chains to `previous` and not to
			// `crash` itself.
			Thread.setDefaultUncaughtExceptionHandler(previous);
			crash.init("mylog");
			assertSame(crash, Thread.getDefaultUncaughtExceptionHandler());

			RuntimeException error = new RuntimeException("boom");
			crash.uncaughtException(Thread.currentThread(), error);
			assertSame(error, passed[0]);
			// The log directory named in `init` sits under the SD card root reported by
			// SdcardEnvironmentUtil.
			File dir = new File(SdcardEnvironmentUtil.getRootFilePath(), "mylog");
			List<String> lines = Files.readAllLines(new File(dir, "crash.log").toPath());
			assertEquals("boom", lines.get(1));
			assertEquals(error.getStackTrace().length + 3, lines.size());
			StackTraceElement top = error.getStackTrace()[0];
			assertEquals("file:" + top.getFileName() + " class:" + top.getClassName() + " method:"
					+ top.getMethodName() + " line:" + top.getLineNumber(), lines.get(2));

			// error.log is expected to hold, after its first line, the given text, the throwable's
			// `toString`, then an empty line.
			crash.writeError(new IllegalStateException("bad"), "text");
			lines = Files.readAllLines(new File(dir, "error.log").toPath());
			assertEquals(Arrays.asList("text", "java.lang.IllegalStateException: bad", ""), lines.subList(1, 4));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}

	@Test
	public void activityStackFinishesAboveOneOrAll() {
		// Four activities are pushed in order a[0]..a[3]. `removeMutiFromStack(a[1])` should
		// finish only those pushed after a[1], leaving a[1] itself running.
		Activity[] a = new Activity[4];
		ActivityStackUtil stack = ActivityStackUtil.getInstance();
		for (int i = 0; i < 4; i++) {
			a[i] = Robolectric.buildActivity(Activity.class).create().get();
			stack.addActivityStack(a[i]);
		}
		stack.removeMutiFromStack(a[1]);
		assertEquals(Arrays.asList(false, false, true, true),
				Arrays.asList(a[0].isFinishing(), a[1].isFinishing(), a[2].isFinishing(), a[3].isFinishing()));
		stack.removeActivityFromStack(a[1]);
		assertTrue(a[1].isFinishing());
		// `recycleStack` finishes what is left, here a[0], and leaves the stack empty.
		stack.recycleStack();
		assertTrue(a[0].isFinishing());
		assertTrue(stack.isEmptyActivityStack());
	}

	@Test
	public void runningInfoGivesMemoryAndBackgroundProcesses() throws Exception {
		RunningInfoUtil util = RunningInfoUtil.getInstance();
		// Reads the first line of the host's /proc/meminfo, "MemTotal: N kB", so the test needs
		// that file. Token 1 is N, and the util is expected to report N / 1024 in MB.
		BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
		long totalKb = Long.parseLong(reader.readLine().split("\\s+")[1]);
		reader.close();
		assertEquals(totalKb / 1024, util.getTotalMemory(mContext));

		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// `Shadow.extract` yields a `MemoryShadow` because the class-level `@Config` installs it
		// in place of the default shadow.
		MemoryShadow shadow = Shadow.extract(am);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 1600000000 bytes / 1048576 ≈ 1525.9, and the expected 1525 shows the result is truncated
		// to whole MB.
		memory.availMem = 1600000000L;
		shadow.setMemoryInfo(memory);
		assertEquals(1525, util.getAvailableMemory(mContext));

		PackageManager pm = mContext.getPackageManager();
		// Only "com.example.cached" is installed. "com.example.gone" in the same process has no
		// package info, so the process is expected to list just one app.
		install(pm, "com.example.cached", "Cached");
		ActivityManager.RunningAppProcessInfo service = new ActivityManager.RunningAppProcessInfo("svc", 1,
				new String[] { "com.example.svc" });
		// A process at IMPORTANCE_SERVICE is expected to be left out of the background list,
		// leaving one process.
		service.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
		ActivityManager.RunningAppProcessInfo cached = new ActivityManager.RunningAppProcessInfo("cached", 2,
				new String[] { "com.example.cached", "com.example.gone" });
		cached.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadow.setProcesses(Arrays.asList(service, cached));

		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		List<ProcessInfo> processes = util.getBackgroundProcess(activity);
		assertEquals(1, processes.size());
		assertEquals("cached", processes.get(0).getProcessName());
		assertEquals(12.06, processes.get(0).getMemSize(), 0);
		assertEquals(1, processes.get(0).getList().size());
		assertEquals("Cached", processes.get(0).getList().get(0).getAppLabel());

		util.clearSingleMemory(activity, processes.get(0).getList().get(0));
		// The shadow reports the package last passed to `killBackgroundProcesses`.
		assertEquals("com.example.cached", shadow.getBackgroundPackage());
		install(pm, "com.example.last", "Last");
		// Swapping `pkgList` to two installed packages makes `clearAllMemory` reach
		// "com.example.last" last, and that is the package the shadow then reports.
		cached.pkgList = new String[] { "com.example.cached", "com.example.last" };
		util.clearAllMemory(activity);
		assertEquals("com.example.last", shadow.getBackgroundPackage());
	}
}
