/*
 * The same lifecycle contract as its SingleTask counterpart, but for
 * SingleThread.SingleThreadResult instead.
 */
package miky.android.common.interfaces;

import miky.android.common.thread.SingleThread;

public interface ObjectCommonCallBack2 {

    void onInit(SingleThread.SingleThreadResult single);

    void onDestory();

    boolean removeTaskResult(SingleThread.SingleThreadResult single);
}
