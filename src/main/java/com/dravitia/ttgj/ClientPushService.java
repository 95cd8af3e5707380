/*
 * Runs reminder notifications in the background from three delays passed in the starting intent.
 * onStartCommand loads the delays into an EnumMap keyed by reminder type, then starts a thread
 * that wakes every six seconds and measures the milliseconds since start. Each type whose delay
 * has passed posts a notification that opens the ttgj activity and leaves the map; a type with a
 * delay of zero or less leaves the map without posting. onDestroy stops that loop and cancels
 * every notification ID this instance posted.
 */
package com.dravitia.ttgj;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.dravitia.lrms.dorrevik.R;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ClientPushService extends Service {
	private Intent msgIntent = null;
	private PendingIntent msgPendingIntent = null;
	/**
	 * Next notification ID; it starts at 1000 and grows by one per post, so onDestroy can cancel
	 * exactly the range from 1000 up to this value minus one.
	 */
	private int notificationID = 1000;
	private Notification notification = null;
	private NotificationManager notifyManager = null;
	/**
	 * Pending reminders: each type maps to a delay in milliseconds after initialTime, and an entry
	 * is removed once it has posted or if its delay is not positive.
	 */
	private EnumMap<Type, Long> map;
	private enum Type{
		BagFull,OneDay,ThreeDay
	};
	private final IBinder mBinder = new Binder();
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public ClientPushService(){
		map = new EnumMap<Type,Long>(Type.class);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("Test", "Service start-------------");
		// One Notification is built per start and reused for each reminder; only its time and
		// content text change between posts.
		notification = new Notification();
		notification.icon = R.drawable.push;
		notification.tickerText = getResources().getString(R.string.app_name);
		notification.defaults = Notification.DEFAULT_ALL;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notifyManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
		// The starting intent must carry extras; a key missing from them reads as 0, which drops
		// that reminder type.
		Bundle bundle = intent.getExtras();
		map.put(Type.BagFull, bundle.getLong("BagFullLast"));
		map.put(Type.OneDay, bundle.getLong("OneDayLast"));
		map.put(Type.ThreeDay, bundle.getLong("ThreeDayLast"));
		msgIntent = new Intent();
		msgIntent.setClass(this, ttgj.class);
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent this service
		// created for the same activity.
		msgPendingIntent = PendingIntent.getActivity(this, 0, msgIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);		
		isBackThreadRunning = true;
		// Delays count from here: a OneDay value of 86400000 posts on the first tick after a full
		// day has passed.
		initialTime = System.currentTimeMillis();
		new Thread(new Runnable() {
			public void run() {
				try {
					long curTime = 0;
					while(isBackThreadRunning){
						// The loop only wakes every six seconds, so a reminder posts up to six
						// seconds after its delay runs out.
						Thread.sleep(6000);
						curTime = System.currentTimeMillis();
						long intervalTime = curTime - initialTime;	
						List<Type> removeList = new ArrayList<Type>();
						for(Map.Entry<Type,Long> e : map.entrySet()){
							if(e.getValue() <= 0){
								removeList.add(e.getKey());
							}
							else if(intervalTime > e.getValue()){
								notification.when = curTime;
								notification.setLatestEventInfo(ClientPushService.this, notification.tickerText,
										getContentText(e.getKey()), msgPendingIntent);
								notifyManager.notify(notificationID, notification);
								// A fresh ID per post keeps earlier reminders visible instead of
								// replacing them.
								notificationID++;		
								removeList.add(e.getKey());
							}
						}
						for(Type t : removeList){
							map.remove(t);
						}
					}	
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			public String getContentText(Type type){
				String returnString = "";
				switch(type){
				case BagFull:
					returnString = "主人！打怪掉的装备已经撑满背包啦！";
					break;
				case OneDay:
					returnString = "主人！一天没登陆游戏，背包都满了！";
					break;
				case ThreeDay:
					returnString = "主人！三天没登陆游戏，背包都满了！";
					break;
				}
				return returnString;
			}
		}).start();
		// A restarted service gets its intent again, with the thresholds in its extras.
		return START_REDELIVER_INTENT;
	}
	private long initialTime = 0L;
	private boolean isBackThreadRunning = false;
	@Override
	public void onDestroy() {
		// The thread sees this flag only after its current six-second sleep, so it can run one
		// more scan after destruction.
		isBackThreadRunning = false;
		// notifyManager stays null until onStartCommand runs, and this guard skips the cancel loop
		// when nothing was posted; after three posts the ID is 1003 and 1000 through 1002 are
		// cancelled.
		if(notificationID > 1000)
		{
			for (int i = 1000; i < notificationID; i++) 
			{
				notifyManager.cancel(i);
			}
		}
		super.onDestroy();
	}
}
