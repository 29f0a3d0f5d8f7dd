package miky.android.common.interfaces;

/**
 * Whether the implementing class logs its failures.
 */
public interface Debug {
	boolean isDebug();
}
