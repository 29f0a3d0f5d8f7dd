package miky.android.common.consts;

/**
 * Constants shared by the library's classes.
 */
public class MIKY_Consts {

	/**
	 * Tag value (under key 1000870084) that marks a page whose views changed, so the pager
	 * re-creates it.
	 */
	public static final String UPDATE_KEY = "miky_update_key";
}
