/*
 * Lifecycle contract around SingleTask.SingleTaskResult: init with one, destroy, and remove one,
 * returning a boolean.
 */
package miky.android.common.interfaces;

import miky.android.common.thread.SingleTask;

public interface ObjectCommonCallBack1 {

    void onInit(SingleTask.SingleTaskResult single);

    void onDestory();

    boolean removeTaskResult(SingleTask.SingleTaskResult single);
}
