package miky.android.common.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Holds the application Resources and Context for the whole process. Each getter returns null
 * until its setter has been called.
 */
public class ContextUtil {
	private static ContextUtil mContextUtil = null;
	
	/**
	 * Return the shared ContextUtil object
	 * 
	 * @return ContextUtil
	 */
	public static final ContextUtil getInstance() {
		if (null == mContextUtil) {
			mContextUtil = new ContextUtil();
		}
		return mContextUtil;
	}

	private Resources mResources = null;
	private Context mContext = null;

	/**
	 * set the Application resource object
	 * 
	 * @param resources
	 */
	public void setApplicationResource(Resources resources) {
		this.mResources = resources;
	}
	
	/**
	 * get the Application resource object
	 * 
	 * @return
	 */
	public Resources getApplicationResource(){
		return this.mResources;
	}

	/**
	 * set the Application Context
	 * 
	 * @param context
	 */
	public void setApplicationContext(Context context) {
		// The reference is held by the shared object for the life of the process.
		this.mContext = context;
	}
	
	/**
	 * get the Application Context
	 * 
	 * @return
	 */
	public Context getApplicationContext() {
		return this.mContext;
	}
}
