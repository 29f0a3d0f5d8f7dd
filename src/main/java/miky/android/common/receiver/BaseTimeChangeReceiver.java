/*
 * Base receiver that, when the subclass accepts a broadcast in onUpdate, snapshots the current
 * date and time on a shared background thread. It pairs that snapshot with a 12-hour marker chosen
 * by the subclass, or an empty one. Then, still on that thread, it calls updateTimeBG followed by
 * operOtherBG.
 */
package miky.android.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.text.format.Time;

import miky.android.common.entity.TimeEntity;
import miky.android.common.interfaces.Debug;
import miky.android.common.util.LogUtil;

public abstract class BaseTimeChangeReceiver extends BroadcastReceiver implements Debug {

    private final String TAG = BaseTimeChangeReceiver.class.getSimpleName();

    /**
     * One worker thread is shared by every instance of every subclass. The start in the static
     * block must stay above mWorker, because getLooper returns null for a thread that has not been
     * started.
     */
    private static final HandlerThread mWorkerThread = new HandlerThread("timer-loader",
            android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);
    static {
        mWorkerThread.start();
    }

    private static final Handler mWorker = new Handler(mWorkerThread.getLooper());

    /**
     * Tasks run one at a time, in the order they were posted.
     */
    private void enqueueTask(TimeTask task) {
        mWorker.post(task);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (onUpdate(context, intent)) {
            if (isDebug()) {
                LogUtil.log_W(TAG, "*************system time changed*************");
            }
            // The task runs after onReceive has returned, using the context captured here.
            enqueueTask(new TimeTask(context));
        }
    }

    public abstract boolean onUpdate(Context context, Intent intent);

    public abstract void updateTimeBG(TimeEntity time, Context context);

    public abstract void operOtherBG(Context context);

    public abstract String updateTimeFormat(boolean am);

    private class TimeTask implements Runnable {

        private Context mContext;

        public TimeTask(Context context) {
            mContext = context;
        }

        @Override
        public void run() {
            if (mContext == null) {
                return;
            }

            Time t = new Time();
            t.setToNow();

            TimeEntity time = new TimeEntity();
            time.setHour(t.hour);
            time.setMinute(t.minute);
            time.setYear(t.year);
            // Time.month counts from 0, so January is stored as 1.
            time.setMonth(t.month + 1);
            time.setDay(t.monthDay);
            time.setSecond(t.second);
            try {
                // Only the value "12" selects the 12-hour format. "24", any other value, a null
                // value or an exception all give an empty format.
                String strTimeFormat = Settings.System.getString(mContext.getContentResolver(), Settings.System.TIME_12_24);
                if (strTimeFormat != null) {
                    if (strTimeFormat.equals("12")) {
                        // 12位格式
                        time.setTimeFormat(updateTimeFormat(t.hour < 12));
                    } else {
                        time.setTimeFormat("");
                    }
                } else {
                    time.setTimeFormat("");
                }
            } catch (Exception e1) {
                time.setTimeFormat("");
            }

            // Runs on the worker thread, and updateTimeBG always comes before operOtherBG.
            updateTimeBG(time, mContext);
            operOtherBG(mContext);
        }

    }
}
