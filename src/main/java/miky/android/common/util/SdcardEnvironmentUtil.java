package miky.android.common.util;

import android.os.Environment;

import java.io.File;

public class SdcardEnvironmentUtil {

	/**
	 * The external storage root, ending in a separator.
	 */
	public static String getRootFilePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
	}
}
