/*
 * Drives the receiver base classes directly through onReceive with the Robolectric application,
 * recording each hook call and the thread it ran on. It covers foreground versus background
 * dispatch and ignored inputs, one network report per registered type, and the time fields and
 * format text passed to the time receiver's worker thread.
 */
package miky.android.common.receiver;

import static miky.android.common.LoopbackServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import miky.android.common.entity.TimeEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	private final List<String> mCalls = new CopyOnWriteArrayList<String>();
	private final List<Thread> mThreads = new CopyOnWriteArrayList<Thread>();
	private final Context mContext = RuntimeEnvironment.getApplication();

	private void record(String call) {
		mCalls.add(call);
		mThreads.add(Thread.currentThread());
	}

	class Receiver extends BaseReceiver {
		/**
		 * Read through isInBG to choose between exceOper on the caller's thread and exceOperInBG
		 * on another thread.
		 */
		boolean mInBG;

		public void exceOper(Context context, Intent intent) {
			record("fg:" + intent.getAction());
		}

		public void exceOperInBG(Context context, Intent intent) {
			record("bg:" + intent.getAction());
		}

		public boolean isInBG() {
			return mInBG;
		}

		public boolean isDebug() {
			return true;
		}
	}

	class NetReceiver extends BaseNetStatusReceiver {
		public void createNetListener() {
			addNetType(ConnectivityManager.TYPE_WIFI);
			// Together with the expected list at 1359, this shows that type -1 yields no report
			// and that MOBILE, added twice, is reported twice. The MOBILE added in the test comes
			// before the types registered here.
			addNetType(-1);
			addNetType(ConnectivityManager.TYPE_MOBILE);
		}

		public void onNetChange(List<NetworkInfo> netList, Context context) {
			for (NetworkInfo info : netList) {
				record("net:" + info.getType());
			}
		}

		public boolean isInBG() {
			return false;
		}

		public boolean isDebug() {
			return true;
		}
	}

	class TimeReceiver extends BaseTimeChangeReceiver {
		boolean mUpdate = true;
		TimeEntity mTime;

		public boolean onUpdate(Context context, Intent intent) {
			return mUpdate;
		}

		public void updateTimeBG(TimeEntity time, Context context) {
			mTime = time;
			record("time");
		}

		public void operOtherBG(Context context) {
			record("other");
		}

		public String updateTimeFormat(boolean am) {
			return "format:" + am;
		}

		public boolean isDebug() {
			return true;
		}
	}

	@Test
	public void receiverRunsInTheForegroundOrOnANewThread() throws Exception {
		Receiver receiver = new Receiver();
		receiver.onReceive(mContext, new Intent("a"));
		assertEquals(Arrays.asList("fg:a"), mCalls);
		assertTrue(mThreads.get(0) == Thread.currentThread());
		receiver.mInBG = true;
		receiver.onReceive(mContext, new Intent("b"));
		waitFor(() -> mCalls.size() == 2);
		assertEquals("bg:b", mCalls.get(1));
		assertTrue(mThreads.get(1) != Thread.currentThread());

		// A null context, a null intent, a missing action and an empty action are all ignored. The
		// sleep gives any background call time to appear before the count is checked.
		receiver.onReceive(null, new Intent("c"));
		receiver.onReceive(mContext, null);
		receiver.onReceive(mContext, new Intent());
		receiver.onReceive(mContext, new Intent(""));
		Thread.sleep(100);
		assertEquals(2, mCalls.size());
	}

	@Test
	public void netReceiverReportsOneInfoPerAddedType() {
		NetReceiver receiver = new NetReceiver();
		receiver.addNetType(ConnectivityManager.TYPE_MOBILE);
		// Actions other than a connectivity change report nothing.
		receiver.onReceive(mContext, new Intent("other"));
		assertEquals(0, mCalls.size());
		receiver.onReceive(mContext, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		receiver.onReceive(mContext, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		List<String> once = Arrays.asList("net:" + ConnectivityManager.TYPE_MOBILE,
				"net:" + ConnectivityManager.TYPE_WIFI, "net:" + ConnectivityManager.TYPE_MOBILE);
		assertEquals(once, mCalls.subList(0, 3));
		// A second broadcast reports the same three, so repeated broadcasts do not pile up types.
		assertEquals(once, mCalls.subList(3, mCalls.size()));
	}

	@Test
	public void timeReceiverReportsTheTimeOnItsWorker() throws Exception {
		TimeReceiver receiver = new TimeReceiver();
		// With onUpdate false neither hook runs.
		receiver.mUpdate = false;
		receiver.onReceive(mContext, new Intent(Intent.ACTION_TIME_TICK));
		Thread.sleep(100);
		assertEquals(0, mCalls.size());

		receiver.mUpdate = true;
		Calendar now = Calendar.getInstance();
		now.set(2024, Calendar.MARCH, 5, 14, 7, 9);
		SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
		receiver.onReceive(mContext, new Intent(Intent.ACTION_TIME_TICK));
		waitFor(() -> mCalls.size() == 2);
		assertEquals(Arrays.asList("time", "other"), mCalls);
		assertEquals("timer-loader", mThreads.get(0).getName());
		assertEquals("timer-loader", mThreads.get(1).getName());
		TimeEntity time = receiver.mTime;
		// Calendar.MARCH is 2, yet month 3 is expected, because TimeEntity counts months from 1.
		// Both hooks run in order on the thread named "timer-loader".
		assertEquals(Arrays.asList(2024, 3, 5, 14, 7, 9), Arrays.asList(time.getYear(), time.getMonth(), time.getDay(),
				time.getHour(), time.getMinute(), time.getSecond()));
		// With no 12/24 setting the format text is empty.
		assertEquals("", time.getTimeFormat());

		// A 12-hour setting makes the receiver call updateTimeFormat. At 14:07 it is passed false.
		Settings.System.putString(mContext.getContentResolver(), Settings.System.TIME_12_24, "12");
		receiver.onReceive(mContext, new Intent(Intent.ACTION_TIME_TICK));
		waitFor(() -> mCalls.size() == 4);
		assertEquals("format:false", receiver.mTime.getTimeFormat());
		// At 12:07 it is still passed false, so noon counts the same as the afternoon.
		now.set(2024, Calendar.MARCH, 6, 12, 7, 9);
		SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
		receiver.onReceive(mContext, new Intent(Intent.ACTION_TIME_TICK));
		waitFor(() -> mCalls.size() == 6);
		assertEquals("format:false", receiver.mTime.getTimeFormat());
	}
}
