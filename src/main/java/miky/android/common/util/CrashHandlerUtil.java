package miky.android.common.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * current crash handler
 */
public class CrashHandlerUtil implements Thread.UncaughtExceptionHandler {
	private static CrashHandlerUtil instance;

	/**
	 * get CrashHandler single object
	 * 
	 * @return
	 */
	public static CrashHandlerUtil getInstance() {
		if (null == instance) {
			instance = new CrashHandlerUtil();
		}
		return instance;
	}

	private CrashHandlerUtil() {

	}

	private static final String TAG = CrashHandlerUtil.class.getSimpleName();
	private static final String CACHE_DIR = "tl_log";
	private static final String CRASH_FILE = "crash.log";
	private static final String ERROR_FILE = "error.log";
	private String mCacheDir = CACHE_DIR;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	/**
	 * initialize
	 * 
	 * @param cacheDir
	 */
	public void init(String cacheDir) {
		// The previous handler is saved before replacing it, so crashes are still passed on after
		// logging.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		// The handler is installed even when cacheDir is null or empty, and the default directory
		// name is then kept.
		if (null == cacheDir || cacheDir.length() <= 0)
			return;
		mCacheDir = cacheDir;
	}

	/**
	 * Crash logging
	 * 
	 * @param thread
	 * @param throwable
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		try {
			// Each crash entry is appended as a time line, the message, one line per stack frame
			// and a blank line.
			FileWriter fw = getLogFileWriter(CRASH_FILE);
			// write the current crash time
			fw.write(new Date().toString() + "\n");

			// get the stack information
			StackTraceElement[] stackTrace = throwable.getStackTrace();
			// write the crash reason
			fw.write(throwable.getMessage() + "\n");
			// write the stack information
			for (int i = 0; i < stackTrace.length; i++) {
				fw.write("file:" + stackTrace[i].getFileName() + " class:"
						+ stackTrace[i].getClassName() + " method:"
						+ stackTrace[i].getMethodName() + " line:"
						+ stackTrace[i].getLineNumber() + "\n");
			}
			fw.write("\n");
			fw.close();
		} catch (IOException e) {
			LogUtil.log_E(TAG, "load file failed...", e.getCause());
		}
		// This runs even when writing the file failed.
		throwable.printStackTrace();

		// Passing the crash on to the saved handler lets the platform finish it. With no saved
		// handler, the process is killed directly.
		if (null != mDefaultHandler) {
			mDefaultHandler.uncaughtException(thread, throwable);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * Get the log directory name
	 * 
	 * @return
	 */
	public String getCacheDir() {
		return mCacheDir;
	}

	/**
	 * Get the log file object
	 * 
	 * @param fileName
	 * @return
	 * @throws IOException
	 */
	private FileWriter getLogFileWriter(String fileName) throws IOException {
		String logdir = SdcardEnvironmentUtil.getRootFilePath() + mCacheDir;

		File file = new File(logdir);

		if (!file.isDirectory()) {
			// A failed mkdirs is tried once more. If the directory still does not exist, the
			// FileWriter below throws IOException.
			boolean mkSuccess = file.mkdirs();
			if (!mkSuccess) {
				file.mkdirs();
			}
		}
		// true opens the file in append mode, so earlier entries are kept.
		FileWriter fw = new FileWriter(logdir + File.separator + fileName, true);
		return fw;
	}

	/**
	 * write custom error
	 * 
	 * @param ex
	 * @param error
	 */
	public void writeError(Exception ex, String error) {
		// Appends to error.log. An empty error text or a null exception is skipped, but the time
		// line and the blank line are always written.
		try {
			FileWriter fw = getLogFileWriter(ERROR_FILE);
			fw.write(new Date().toString() + "\n");

			if (null != error && error.length() > 0) {
				fw.write(error + "\n");
			}
			if (null != ex) {
				fw.write(ex.toString() + "\n");
			}
			fw.write("\n");
			fw.close();
		} catch (IOException e) {
			LogUtil.log_E(TAG, "load file failed...", e.getCause());
		}
	}
}
