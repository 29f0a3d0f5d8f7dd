/*
 * Runs an Android started service that polls an HTTP endpoint by POST on its own background looper
 * thread, spacing the polls by a stepped back-off schedule. It also turns queued entries into
 * status-bar notifications and sends a feedback POST for each one. onCreate checks the subclass's
 * reply classes, fixes the timing config and starts the looper thread; onStartCommand then resets
 * the schedule. Each timer message fires a poll, and the poll's reply handler reports to the
 * subclass and schedules the next poll. Atomic counters carry the schedule between the timer
 * thread and the HTTP callbacks, and addResponseList and startNotification share the entry queue.
 */
package miky.android.common.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import miky.android.common.jsonconvert.JsonConvertService;
import miky.android.common.util.AsyncHttpClientUtils;
import miky.android.common.util.LogUtil;

import org.apache.http.Header;

/**
 * 基础消息轮询服务，继承此类需要覆盖以下方法：<br/>
 * 1、{@link #isRunning(boolean)}：更新服务状态接口方法<br/>
 * 2、{@link #updateMsgTime()}：更新消息轮询时间，返回null或某项不大于0时，默认取：<br/>
 * 最小间隔时间（min）为10s，最大间隔时间（max）为300s，递增值（inc）为2<br/>
 * 轮询策略：<br/>
 * ①、始起消息轮询时间为：min<br/>
 * ②、之后四次消息轮询的时间均保持min<br/>
 * ③、在①②步骤后，下次轮询时间乘以inc（不超过max），并升一级，新时间保持的轮询次数为 4×级数，依此类推<br/>
 * ④、调用{@link #requestMsgAgain()}时，重新从①步骤开始<br/>
 * 3、{@link #getRequestMsg()}：消息轮询时的请求消息，此消息经{@link miky.android.common.util.AsyncHttpClientUtils}以post方式请求服务器的URL和参数值<br/>
 * 4、{@link #getBackRequestClass()}、{@link #getBackResponseClass()}：请求消息轮询服务器的返回类、给服务器反馈的返回类<br/>
 * 5、响应消息轮询服务器返回的接口：
 * 5.1、{@link #onSuc(int, Object)}：现成返回成功，如消息轮询为：{@link BackType#Request}<br/>
 * 5.2、{@link #onSucException(int, String)}：现成返回成功但{@link miky.android.common.jsonconvert.JsonConvertService}解析为对象失败，将返回信息以字符串的形式返回<br/>
 * 5.3、{@link #onFail(int)}：现成返回失败，就指定的服务器URL访问不到<br/>
 * 6、是否支持状态栏通知：{@link #isNotificationEnabled()}<br/>
 * 7、状态栏通知声音：{@link #isNotificationSoundEnabled()}<br/>
 * 8、状态栏通知振动：{@link #isNotificationVibrateEnabled()}<br/>
 * 9、当前是否有可用的网络：{@link #isNetConnected()}<br/>
 * 10、是否需要需要自定义Notification Ticker布局：{@link #isUserDefineTicker()}<br/>
 * 11、{@link #getTickerLayout()}：获取自定义Ticker的布局id<br/>
 * 12、更新自定义Notification Ticker布局：{@link #updateUserTicker(RemoteViews, int, String, String)}
 */
public abstract class BaseMsgPollService extends Service {
    
    private static final String TAG = BaseMsgPollService.class.getSimpleName();
    
    /**
     * 轮询最大间隔时间（ms）
     */
    private final int MAX_DURATION = 300 * 1000;
    /**
     * 轮询最小间隔时间（ms）
     */
    private final int MIN_DURATION = 10 * 1000;
    /**
     * 轮训指数值
     */
    private final int INCREASE_NUM = 2;
    /**
     * 解析编码
     */
    private final String ENCODING = "UTF-8";
    /**
     * 线程阻塞时间
     */
    private final int WAIT_TIME = 100;
    /**
     * Message code for the poll timer; sendMsg clears any pending message with this code before
     * scheduling a new one, and onDestroy removes it.
     */
    private final int TYPE_REQUEST = 0x21;
    
    /**
     * Set on the looper thread in UpdateThread; volatile so that onStartCommand and onDestroy,
     * which spin until this field and mServiceLooper are non-null, see the write.
     */
    private volatile HandlerTimer mTimer = null;
    private volatile Looper mServiceLooper;
    private NotificationManager mNotificationManager;
    /**
     * Entries waiting for startNotification; created lazily, guarded by its own monitor in
     * doResponseList, and cleared and set to null in onDestroy.
     */
    private LinkedList<ResponseServerEntity> mResponseList;
    /**
     * Seeded with the current time; supplies both the PendingIntent request code and the
     * notification id, so separate entries normally get separate notifications.
     */
    private Random mRandom = null;
    
    /**
     * Timing config after setMsgTime has filled in defaults; all durations are in milliseconds.
     */
    private MsgTime mMsgTime;
    /**
     * 当前消息时间
     */
    private AtomicInteger mCurMsgTime = new AtomicInteger();
    
    /*
     * 每一级保持同一轮询时间的次数基数
     */
    private final int INCREASE_POLLNUM = 4;
    
    /**
     * Polls still left at the current interval before it grows; starts at 4 and is reset to grade
     * × 4 at each step up.
     */
    private AtomicInteger mDesPollNum = new AtomicInteger();
    
    private final int POLLGRADE = 1;
    
    /**
     * Current step of the schedule, starting at POLLGRADE; each interval increase adds one, which
     * also lengthens how long the next interval is held.
     */
    private AtomicInteger mPollGrade = new AtomicInteger();
    
    //the status of increase poll, 
    private AtomicBoolean mIncreasePollNum = new AtomicBoolean(false);
    /**
     * Classes the poll reply and the feedback reply are parsed into; onCreate checks both are
     * non-null.
     */
    private Class<?> mBackRequestClass;
    private Class<?> mBackResponseClass;
    
    /**
     * Callbacks receive these ordinals as their type argument: 0 for the poll request, 1 for the
     * feedback post.
     */
    public enum BackType {
    	/**
    	 * 请求
    	 */
    	Request,	
    	/**
    	 * 反馈
    	 */
    	Response;
    }
    
    /**
     * Only the ordinals are passed to doResponseList; ADD appends, and any other value drains the
     * queue.
     */
    private enum ResponseAction {
    	ADD,DEC;
    }
    
    /**
     * 更新消息轮询时间
     * @return
     */
    public abstract MsgTime updateMsgTime();
    
    /**
     * 设置服务是否正在运行
     * @param enabled
     */
    public abstract void isRunning(boolean enabled);
    
    /**
     * 设置需要提交给服务器的消息
     * @return
     */
    public abstract MsgServerEntity getRequestMsg();
    
    /**
     * 设置请求消息轮询服务器的返回类
     * @return
     */
    public abstract Class<?> getBackRequestClass();
    
    /**
     * 设置给服务器反馈的返回类
     * @return
     */
    public abstract Class<?> getBackResponseClass();
    
    /**
     * 请求消息轮询时，成功回调
     * @param type
     * @param obj
     */
    public abstract void onSuc(int type, Object obj);
    
    /**
     * 请求消息轮询时，虽成功，但无法返回对象的回调
     * @param type
     * @param exception 服务器返回的字符串
     */
    public abstract void onSucException(int type, String exception);
    
    /**
     * 请求时，失败回调
     * @param type
     */
    public abstract void onFail(int type);
    
    /**
     * 是否支持状态栏通知
     * @return
     */
    public abstract boolean isNotificationEnabled();
    
    /**
     * 状态栏通知声音
     * @return
     */
    public abstract boolean isNotificationSoundEnabled();
    
    /**
     * 状态栏通知震动
     * @return
     */
    public abstract boolean isNotificationVibrateEnabled();
    
    /**
     *是否有可用的网络
     */
    public abstract boolean isNetConnected();   
    
    /**
     * 是否需要需要自定义Notification Ticker布局
     * @return
     */
    public abstract boolean isUserDefineTicker();

    /**
     * 获取自定义Ticker的布局id
     * @return
     */
    public abstract int getTickerLayout();    
    
    /**
     * 更新自定义Notification Ticker布局
     * @param view
     * @param iconId
     * @param title
     * @param msg
     */
    public abstract void updateUserTicker(RemoteViews view, int iconId, String title, String msg);
    
    /**
     * Binding is not supported; the service is driven only through startService and
     * onStartCommand.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
	public final void onCreate() {
		super.onCreate();
		initParams();
	}
    
    /**
     * The class check and the timing setup run before the looper thread starts, so null reply
     * classes or max below min make onCreate throw before any poll can be scheduled.
     */
    private void initParams() {
		initBackClass();
		initTime();
		updateInfo();
		isRunning(true);
	}
    
    /**
     * 添加一个返回数据对象，即通知数据对象
     * @param entity :返回数据对象
     */
    public final void addResponseList(ResponseServerEntity entity) {
    	// Entries offered while notifications are disabled are dropped, so they get neither a
    	// notification nor a feedback POST.
    	if (isNotificationEnabled()) {
    		doResponseList(ResponseAction.ADD.ordinal(), entity, null);
    	}
    }
    
    /**
     * ADD appends addEntity at the tail; any other action moves every queued entry into temlist,
     * which must then be non-null, and empties the queue under the same lock, so later additions
     * wait for the next drain.
     */
    private void doResponseList(int action, ResponseServerEntity addEntity, List<ResponseServerEntity> temlist) {
    	if (mResponseList == null) {
    		mResponseList = new LinkedList<ResponseServerEntity>();
    	}
    	
    	synchronized (mResponseList) {
    		if (action == ResponseAction.ADD.ordinal()) {
    			mResponseList.addLast(addEntity);
    		} else {
    			temlist.addAll(mResponseList);
    			mResponseList.clear();
    		}
    	}
    }
    
    /**
     * 开启通知，支持声音、震动、自定义布局
     */
    public final void startNotification() {
    	if (isNotificationEnabled()) {
    		if (mNotificationManager == null) {
    		    mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE); 
    		}
    		
    		if (mRandom == null) {
    		    mRandom = new Random(System.currentTimeMillis());
    		}
    		
    		// Snapshots the queue so that the loop below runs, and sleeps, without holding the
    		// shared lock.
    		LinkedList<ResponseServerEntity> tempResponseList = new LinkedList<ResponseServerEntity>();
    		doResponseList(ResponseAction.DEC.ordinal(), null, tempResponseList);
    		
	    	ResponseServerEntity entity = null;
    		PendingIntent contentIntent;
    		Notification notification = null;
    		
    		int notify_viewid = -1;
    		synchronized (tempResponseList) {
    			while (tempResponseList != null && tempResponseList.size() > 0) {
    				entity = tempResponseList.getFirst();

    				// An entry with no intent gets no notification, but its feedback POST below is
    				// still sent.
    				if (entity.getBindIntent() == null) {
    					//这里没有绑定数据对象，与业务逻辑不符
    				} else {
    					notification = new Notification();
    					// Lights are set on every notification; sound and vibration are OR-ed in
    					// by the subclass switches.
    					notification.defaults = Notification.DEFAULT_LIGHTS;
    					// A random request code keeps each entry's PendingIntent separate, so
    					// FLAG_UPDATE_CURRENT does not overwrite the extras of another entry's
    					// intent.
    					contentIntent = PendingIntent.getActivity(this, mRandom.nextInt(), entity.getBindIntent(), PendingIntent.FLAG_UPDATE_CURRENT);

    					if (isNotificationSoundEnabled()) {
    						notification.defaults |= Notification.DEFAULT_SOUND;
    					}

    					if (isNotificationVibrateEnabled()) {
    						notification.defaults |= Notification.DEFAULT_VIBRATE;
    					}
    					notification.flags |= Notification.FLAG_AUTO_CANCEL;

    					//自定义布局通知栏
    					if (isUserDefineTicker()) {
    						notify_viewid = getTickerLayout();
    						// A custom layout without a positive id drops the entry entirely,
    						// skipping both its notification and its feedback POST.
    						if (notify_viewid <= 0) {
    							tempResponseList.removeFirst();
    							continue;
    						}
    						RemoteViews contentView = new RemoteViews(this.getPackageName(), notify_viewid);
    						updateUserTicker(contentView, entity.getNotificationIcon(), entity.getNotificationTitle(), entity.getNotificationMsg());

    						notification.contentView = contentView;
    						notification.contentIntent = contentIntent;
    					} else {
    						notification.setLatestEventInfo(this, entity.getNotificationTitle(), entity.getNotificationMsg(), contentIntent);
    					}

    					notification.icon = entity.getNotificationIcon();
    					notification.when = System.currentTimeMillis();
    					notification.tickerText = entity.getNotificationMsg();

    					// The random id stops this notification from replacing earlier ones;
    					// FLAG_AUTO_CANCEL clears each one when it is tapped.
    					mNotificationManager.notify(mRandom.nextInt(), notification);
    				}

    				// 跟服务器反馈辅助信息
    				AsyncHttpClientUtils.getInstance().post(entity.getUrl(), entity.getParams(), mResponseHandler);
    				// The entry is removed only after it is handled. The 100 ms sleep blocks the
    				// calling thread, so a queue of n entries holds the caller for about n × 100
    				// ms.
    				tempResponseList.removeFirst();
    				try {
    					Thread.sleep(WAIT_TIME);
    				} catch (InterruptedException e) {
    					e.printStackTrace();
    				}
    			}
    		}
    	}
    }
    
    private void initBackClass() {
        mBackRequestClass = getBackRequestClass();
        // A null class aborts onCreate with InvalidParameterException; the reply handlers later
        // parse with these classes without checking them again.
        if (mBackRequestClass == null) {
            throw new InvalidParameterException("the back request class is not null...");
        }
        
        mBackResponseClass = getBackResponseClass();
        if (mBackResponseClass == null) {
        	throw new InvalidParameterException("the back response class is not null...");
        }
    }
    
    private void initTime() {
    	mMsgTime = updateMsgTime();
    	// A subclass may return null to take every default.
    	if (mMsgTime == null) {
    	    mMsgTime = new MsgTime();
    	}
    	
    	setMsgTime();
    }
    
    /**
     * Each field is defaulted separately when it is not positive, and then the pair is checked.
     * For example, min 60000 with max 0 becomes 60000 and 300000, while min 400000 with max 0
     * becomes 400000 and 300000 and throws because max is below min.
     */
    private void setMsgTime() {
    	if (mMsgTime.getIncreaseNum() <= 0) {
    		mMsgTime.setIncreaseNum(INCREASE_NUM);
    	}
    	
    	if (mMsgTime.getMaxDuration() <= 0) {
    		mMsgTime.setMaxDuration(MAX_DURATION);
    	}
    	
    	if (mMsgTime.getMinDuration() <= 0) {
    		mMsgTime.setMinDuration(MIN_DURATION);
    	}
    	
    	if (mMsgTime.getMaxDuration() < mMsgTime.getMinDuration()) {
    		throw new InvalidParameterException("the max time is smaller than the min time...");
    	}
    }
    
    @Override
	public final void onDestroy() {
		super.onDestroy();
		
		// The looper is created on UpdateThread, so destruction waits in 100 ms slices until it
		// exists. It then quits the timer thread and clears any pending poll message.
		while (mServiceLooper == null) {
			synchronized (this) {
				try {
					this.wait(WAIT_TIME);
				} catch (InterruptedException e) {
				}
			}
		}
		
		mServiceLooper.quit();
		mTimer.removeMessages(TYPE_REQUEST);
		mRandom = null;
		
		if (mResponseList != null) {
		    mResponseList.clear();
		    mResponseList = null;
		}
		// Reported last, after the queue is emptied and the random source is dropped.
		isRunning(false);
	}

	public final int onStartCommand(Intent intent, int flags, int startId) {
		// Blocks the calling thread in 100 ms waits until UpdateThread has built HandlerTimer,
		// because requestMsgAgain schedules through it.
		while (mTimer == null) {
			synchronized (this) {
				try {
					this.wait(WAIT_TIME);
				} catch (InterruptedException e) {
				}
			}
		}
		
		// A null intent returns START_NOT_STICKY without restarting the schedule; any other start
		// resets polling to the minimum interval and returns START_STICKY.
		if (intent == null) {
			return START_NOT_STICKY;
		}
		
		requestMsgAgain();
		return START_STICKY;
	}
    
    /**
     * Resets the schedule to grade 1, four remaining polls and the increase flag cleared, then
     * schedules the first poll after the minimum interval, 10000 ms by default.
     */
    private void initMsgSend() {
    	mDesPollNum.set(INCREASE_POLLNUM);
    	mPollGrade.set(POLLGRADE);
    	mIncreasePollNum.set(false);
    	LogUtil.log_W(TAG, new StringBuilder("init ==== poll attr (  init grade : ")
    							.append(mPollGrade.get()).append(", init despollnum : ")
    							.append(mDesPollNum.get()).append(", init IncreasePollNum status : ")
    							.append(mIncreasePollNum.get()).append(" )").toString());
    	sendMsg(TYPE_REQUEST, mMsgTime.getMinDuration());
	}
    
    /**
     * Records delayTime as the current interval, which caculateNextPollTime later reuses or
     * multiplies, and replaces any pending message of this type so at most one is queued.
     */
    private void sendMsg(int type, int delayTime) {
    	mCurMsgTime.set(delayTime);
    	mTimer.removeMessages(type);
    	mTimer.sendEmptyMessageDelayed(type, delayTime);
    }
    
    private void updateInfo() {
        new UpdateThread().start();
    }
    
    /**
     * Runs the looper that HandlerTimer binds to, at background priority plus one less favourable
     * step; loop() keeps the thread alive until onDestroy quits the looper.
     */
    private class UpdateThread extends Thread {
		@Override
		public void run() {
			super.run();
			
			// 后台优先级再低一级
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND
					+ android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);
			Looper.prepare();
			mServiceLooper = Looper.myLooper();
			// Assigned only after Looper.prepare, so the handler attaches to this thread; other
			// threads spin until this field is non-null.
			mTimer = new HandlerTimer();
			Looper.loop();
		}
    }
    
    @SuppressLint("HandlerLeak")
	private class HandlerTimer extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Only the poll code triggers a request; other codes are ignored.
			if (msg.what == TYPE_REQUEST) {
				getMsgService();
			}
		}
    }
    
    /**
     * 请求消息轮询的服务器
     */
    public void getMsgService() {
        // If the subclass returns no entity or no URL, no request is sent. No reply handler then
        // runs, so nothing schedules the next poll until requestMsgAgain is called.
        MsgServerEntity msgServer = getRequestMsg();
        if (msgServer != null && msgServer.getUrl() != null) {
        	AsyncHttpClientUtils.getInstance().post(msgServer.getUrl(), msgServer.getParams(), mRequestHandler);
        }
    }
    
    /**
     * Handles each poll reply; both outcomes reschedule through caculateNextPollTime, so a failed
     * poll advances the back-off just as a successful one does.
     */
    private AsyncHttpResponseHandler mRequestHandler = new AsyncHttpResponseHandler() {
    	
    	@Override
    	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) { 
    		try {
    			// The error body is only logged, and any decoding error is caught so that onFail
    			// still runs.
    			if (responseBody != null) {
        			LogUtil.log_E(TAG, new String(responseBody, ENCODING));
    			}
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		
    		onFail(BackType.Request.ordinal());
    		caculateNextPollTime();
    	}
    	
    	@Override
    	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) { 
    		String res = null;
    		Object obj = null;
    		// If the body is missing or cannot be decoded, res stays null. If it decodes but JSON
    		// conversion fails, obj is null and res holds the raw text. In either case the finally
    		// block calls onSucException and schedules the next poll.
    		try {
    			res = new String(responseBody, ENCODING);
    			obj = JsonConvertService.getInstance().convertObject(res, mBackRequestClass);
    		} catch (Exception e) {
    			obj = null;
    			e.printStackTrace();
    		} finally {
    			if (obj != null) {
    				onSuc(BackType.Request.ordinal(), obj);
    			} else {
    				onSucException(BackType.Request.ordinal(), res);
    			}
    			caculateNextPollTime();
    		}
    	}
    };
    
    /**
     * 再次轮询请求，这里会重新从初始值开始轮询
     */
    public final void requestMsgAgain() {
        // Without a network nothing is scheduled, and polling stays stopped until this is called
        // again with a connection.
        if (isNetConnected()) {
        	initMsgSend();
        }
    }
    
    /**
     * 计算下次轮询时间
     */
    public final void caculateNextPollTime() {
    	// With no network this returns without scheduling, which stops polling. With the defaults,
    	// the first poll waits 10000 ms with four polls left, and four replies count that down to
    	// 0 at 10000 ms. The next reply moves to 20000 ms at grade 2 with eight left, so 20000 ms
    	// is used for nine polls. Then 40000 ms is used for thirteen polls, followed by 80000,
    	// 160000, and 320000 capped to 300000.
    	if (!isNetConnected()) {
    		return;
    	}
    	
    	int curTime = mCurMsgTime.get();
    	int nextTime = 0;
    	
    	if (mIncreasePollNum.get()) {
    		if (curTime > mMsgTime.getMaxDuration()) {
    			requestMsgAgain();
    			return;
    		}
    		
    		// The product is capped at the maximum; once the interval reaches it, later steps keep
    		// polling at the maximum while the grade and hold count keep rising.
    		nextTime = curTime * mMsgTime.getIncreaseNum();
    		nextTime = nextTime > mMsgTime.getMaxDuration() ? mMsgTime.getMaxDuration() : nextTime;
    		mPollGrade.set(mPollGrade.get() + 1);
    		mDesPollNum.set(mPollGrade.get() * INCREASE_POLLNUM);
    		mIncreasePollNum.set(false);
    		LogUtil.log_W(TAG, new StringBuilder("new ==== poll attr (  new grade : ")
    								.append(mPollGrade.get()).append(", new despollnum : ")
    								.append(mDesPollNum.get()).append(", new IncreasePollNum status : ")
    								.append(mIncreasePollNum.get()).append(" )").toString());
    	} else {
    		// When the hold count is used up, the flag is set and the method recurses once to take
    		// the increase branch at once, without spending another poll on the old interval.
    		if (mDesPollNum.get() <= 0) {
    			mIncreasePollNum.set(true);
    			LogUtil.log_I(TAG, new StringBuilder("update ==== poll attr (  old grade : ")
    									.append(mPollGrade.get()).append(", old update despollnum : ")
    									.append(mDesPollNum.get()).append(", update IncreasePollNum status : ")
    									.append(mIncreasePollNum.get()).append(" )").toString());
    			caculateNextPollTime();
    			return;
    		}
    		
    		// Otherwise one poll from the hold count is spent and the same interval is reused.
    		mDesPollNum.set(mDesPollNum.get() - 1);
    		nextTime = curTime;
    		LogUtil.log_D(TAG, new StringBuilder("old ==== poll attr (  old grade : ")
    								.append(mPollGrade.get()).append(", old despollnum : ")
    								.append(mDesPollNum.get()).append(", old IncreasePollNum status : ")
    								.append(mIncreasePollNum.get()).append(" )").toString());
    	}
    	
        sendMsg(TYPE_REQUEST, nextTime);
    }
    
    /**
     * Handles replies to the feedback posts from startNotification; it reports with the Response
     * type and never touches the poll schedule.
     */
    private AsyncHttpResponseHandler mResponseHandler = new AsyncHttpResponseHandler() {
    	
    	@Override
    	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) { 
    		try {
    			if (responseBody != null) {
        			LogUtil.log_E(TAG, new String(responseBody, ENCODING));
    			}
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		
    		onFail(BackType.Response.ordinal());
    	}
    	
    	@Override
    	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) { 
    		String res = null;
    		Object obj = null;
    		try {
    			res = new String(responseBody, ENCODING);
    			obj = JsonConvertService.getInstance().convertObject(res, mBackResponseClass);
    		} catch (Exception e) {
    			obj = null;
    			e.printStackTrace();
    		} finally {
    			if (obj != null) {
    				onSuc(BackType.Response.ordinal(), obj);
    			} else {
    				onSucException(BackType.Response.ordinal(), res);
    			}
    		}
    	}
    };
    
    /**
     * 消息轮询时间的配置
     */
    public class MsgTime implements Serializable {
    	private static final long serialVersionUID = 1L;
    	
    	/**
    	 * Multiplier applied to the interval at each step up; setMsgTime replaces zero or less
    	 * with 2.
    	 */
    	private int increaseNum;
		/**
		 * Both durations are in milliseconds; setMsgTime replaces unset values of 0 with 300000
		 * and 10000 ms.
		 */
		private int maxDuration;
		private int minDuration;
		public int getIncreaseNum() {
			return increaseNum;
		}
		
		public void setIncreaseNum(int increaseNum) {
			this.increaseNum = increaseNum;
		}
		
		public int getMinDuration() {
			return minDuration;
		}
		public void setMinDuration(int minDuration) {
			this.minDuration = minDuration;
		}
		public int getMaxDuration() {
			return maxDuration;
		}
		public void setMaxDuration(int maxDuration) {
			this.maxDuration = maxDuration;
		}
    }
    
    /**
     * URL and parameters for a POST through AsyncHttpClientUtils; getMsgService skips the poll
     * when the entity or its URL is null.
     */
    public class MsgServerEntity implements Serializable {
    	private static final long serialVersionUID = 1L;
    	
    	private String url;
    	private RequestParams params;
    	
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public RequestParams getParams() {
			return params;
		}
		public void setParams(RequestParams params) {
			this.params = params;
		}
    }
    
    /**
     * Adds the notification's title, text, icon and tap intent to the inherited URL and
     * parameters, which startNotification posts as feedback after it shows the notification.
     */
    public class ResponseServerEntity extends MsgServerEntity {
    	private static final long serialVersionUID = 1L;
    	
		private String notificationTitle;
    	private String notificationMsg;
    	private int notificationIcon;
    	/**
    	 * When this is null, startNotification shows nothing for the entry but still sends its
    	 * feedback post.
    	 */
    	private Intent bindIntent;
    	
		public String getNotificationTitle() {
			return notificationTitle;
		}

		public void setNotificationTitle(String notificationTitle) {
			this.notificationTitle = notificationTitle;
		}

		public String getNotificationMsg() {
			return notificationMsg;
		}

		public void setNotificationMsg(String notificationMsg) {
			this.notificationMsg = notificationMsg;
		}

		public int getNotificationIcon() {
			return notificationIcon;
		}

		public void setNotificationIcon(int notificationIcon) {
			this.notificationIcon = notificationIcon;
		}

		public Intent getBindIntent() {
			return bindIntent;
		}

		public void setBindIntent(Intent bindIntent) {
			this.bindIntent = bindIntent;
		}
    }
}
