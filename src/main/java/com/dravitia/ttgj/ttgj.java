/*
 * Hosts the Cocos2d-x game, loading the native game library and, in onCreate, starting
 * TalkingData, Getui push, Testin and the Dorrevik account and payment SDK. Static methods reach
 * the current activity through self, post Dorrevik dialogs to the UI thread and pass login or exit
 * results to Lua global functions on the GL thread. The Dorrevik instance is static and shared:
 * startPushService and onDestroy release it, and each method that needs it rebuilds it first when
 * it is null. onStart stops ClientPushService, so reminders queued by startPushService are
 * cancelled once the activity starts again.
 */
package com.dravitia.ttgj;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorrevik.CallbackListener;
import com.dorrevik.Dorrevik;
import com.dorrevik.LoginInfo;
import com.dorrevik.LogoutListener;
import com.dorrevik.util.Util;
import com.dravitia.lrms.dorrevik.R;
import com.dravitia.util.UnzipHelper;
import com.dravitia.webview.GleeWebView;
import com.igexin.sdk.PushManager;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TalkingDataGA;
import com.testin.agent.TestinAgent;

import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

@SuppressLint("DefaultLocale")
public class ttgj extends Cocos2dxActivity{

	static{
    	// The native library is loaded when the class is first used, before any activity instance
    	// exists.
    	System.loadLibrary("game");
    }
	/**
	 * Set in onCreate; startPushService and getUUID read it, so they need an activity to have been
	 * created first.
	 */
	public static Application app;
	public static final int channelID = 41002;
	public static final int platformID = 3;
    /**
     * The most recently created activity; every static entry point goes through it and fails with
     * a null reference before onCreate.
     */
    private static ttgj self;
	private static ImageView launcherView = null;
	public static TDGAAccount account = null;
	/**
	 * True when an earlier launch already stored the flag; recordEvent sends events only while it
	 * is false.
	 */
	public static boolean actived = false;
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = getApplication();
        self = this;
        SharedPreferences sp = getSharedPreferences("Active", MODE_PRIVATE);
        // The old value is read before true is written, so only the very first launch on a device
        // sees false.
        actived = sp.getBoolean("active", false);
        sp.edit().putBoolean("active", true).apply();
        TalkingDataGA.init(this, "YOUR_TALKINGDATA_APP_ID", String.valueOf(channelID));
        // Because of the flag just read, this activation event is sent on the first launch only.
        recordEvent("设备激活");
        PushManager.getInstance().initialize(getApplicationContext());
        initDorreVikGameSDK();
        
        TestinAgent.init(this, "YOUR_TESTIN_APP_KEY");
        TestinAgent.setChannel(String.valueOf(channelID));
        
        setContentView(createLauncherView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }
    
	/**
	 * Shared SDK instance; it is null after a release, and pay, doSdkLogin, doDJSdkQuit and
	 * onResume rebuild it before use.
	 */
	private static Dorrevik dorrevik;
	private void initDorreVikGameSDK(){
		// Passes self, so it must run after onCreate has set it.
		dorrevik = Dorrevik.getInstance(self, "YOUR_MERCHANT_ID","YOUR_APP_ID", "1", "YOUR_APP_KEY");
		dorrevik.showDorrevikIconAfterLogined(true);
		dorrevik.setInitLocation(4);
		dorrevik.setLogoutListener( new LogoutListener(){
			@Override
			public void onLogoutSuccess() {
				Log.d("wxh","sdk Logout Success!");
			}

			@Override
			public void onLogoutError(String errorMessage) {
				Log.d("wxh","sdk Logout fail!ErrorMessage:" + errorMessage);
			}
		});
	}
	
	public ImageView createLauncherView() {
		launcherView = new ImageView(this);
		launcherView.setImageResource(R.drawable.img_loading);
		launcherView.setScaleType(ImageView.ScaleType.FIT_CENTER);		
		return launcherView;
	}
	
	/**
	 * Makes InitTask run once per activity instance, on its first resume.
	 */
	private boolean mLoad = false;
    private class InitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Unpacking runs off the UI thread; onPostExecute then runs on the UI thread, so init
            // and GleeWebView.init start only after it finishes.
            UnzipHelper.init(ttgj.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) 
        {
        	ttgj.this.init();
        	GleeWebView.init(ttgj.this);
        }
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		if (!mLoad)
        {
        	new InitTask().execute();
        	mLoad = true;
        }
		TalkingDataGA.onResume(this);
		// startPushService may have released the SDK.
		if (dorrevik == null) {
			initDorreVikGameSDK();
		}
		dorrevik.resume(self);
	}

	@Override
	protected void onStart() {
		super.onStart();
		TestinAgent.onStart(this);
		// Stopping the service here ends its reminder loop and, through its onDestroy, cancels the
		// reminders it already posted.
		Intent service = new Intent(this, ClientPushService.class); 
        stopService(service);
	}

	@Override
	protected void onStop() {
		super.onStop();
		TestinAgent.onStop(this);
	}

	@Override
    protected void onPause() {
		super.onPause();
		TalkingDataGA.onPause(this);
		// The instance can be null here after startPushService or an earlier onDestroy released
		// it.
		if (dorrevik != null) {
			dorrevik.pause();
		}
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A restarted game is created before the old one is destroyed: only the current one releases the SDK.
		if(dorrevik != null && self == this){
			dorrevik.destroy();
			dorrevik = null;
		}
	}
	
	/**
	 * Always reports true.
	 */
	public static boolean hiddenAccountBar(){
		return true;
	}
	
	/**
	 * Posts to the UI thread because the login dialog must be opened there.
	 */
	public static void sdkLogin(){
    	self.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				self.doSdkLogin();
			}
    	});
	}
	
	public static void doSdkQuit(){
		self.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				self.doDJSdkQuit();
			}
    	});	
	}
	
	/**
	 * Each argument must be a decimal long or parseLong throws; values are milliseconds after the
	 * service starts, and zero or less disables that reminder.
	 */
	public static void startPushService(String bagFullLast,String oneDayLast,String threeDayLast){
		// Releases the Dorrevik SDK before the push service starts.
		if(dorrevik != null){
			dorrevik.destroy();
			dorrevik = null;
		}
		Intent service = new Intent(app, ClientPushService.class); 
		Bundle bundle = new Bundle();
		bundle.putLong("BagFullLast", Long.parseLong(bagFullLast));
		bundle.putLong("OneDayLast", Long.parseLong(oneDayLast));
		bundle.putLong("ThreeDayLast", Long.parseLong(threeDayLast));		
		service.putExtras(bundle);
		app.startService(service);
	}
	
	public static int getPlatformID()
	{
		return platformID;
	}
	
	public static int getChannelID()
	{
		return channelID;
	}
	
	public static void pay(int item, int wid, int price, int count){
		
		Log.d("Test", "----------Enter pay-----------");
		float payMoney = count/10;
		String payTitle ="懒人魔兽";
		String payContent = new StringBuilder().append(count).append("钻石").toString();
		// Order ID joins item, price, count, the current time and wid with dashes: item 7, price
		// 60, count 600, wid 3 gives "7-60-600-<millis>-3".
		String transNo = self.getExOrderID(String.valueOf(item), price, count, wid);
		if (dorrevik == null) {
			self.initDorreVikGameSDK();
		}
		dorrevik.openPaymentDialog(self, payMoney,  payTitle,  payContent , transNo, new CallbackListener<String>() {			
			
			@Override
			public void callback(int code, String data) {
				// 2000 is success and 2001 failure; any other code is ignored.
				if (code == 2000){
					 Util.alert(self, "payment success! \n data:"+data);
					 Log.d("wxh","payment success! \n data:"+data);						 
				 }else if (code == 2001) {
					 Util.alert(self, "onError:" + data);	
					 Log.d("wxh","payment fail! \n data:"+data);					
				 }
			}
		});

	}
	
	public static void setAccount(int id, int state, String roleName, int roleLevel, String serverName){
		// A new TalkingData account is registered only when the id changes; the stored id is
		// parsed back because it was set from String.valueOf(id) here.
		if (account == null || Integer.parseInt(account.getAccountId()) != id){
			account = TDGAAccount.setAccount(String.valueOf(id));
			TestinAgent.setUserInfo(String.valueOf(id));
		}
		
		// State 0 means anonymous; any other value marks a registered account.
		account.setAccountType((state == 0) ?
				TDGAAccount.AccountType.ANONYMOUS : TDGAAccount.AccountType.REGISTERED);
		account.setAccountName(roleName);
		account.setLevel(roleLevel);
		account.setGameServer(serverName);
	}
	
	public static void recordEvent(String eventID){
		if(!actived){
			TalkingDataGA.onEvent(eventID, null);
			Log.d("Test","recordEvent" + eventID);
		}
	}
	
	public static String getUUID(){
		final TelephonyManager tm = (TelephonyManager) app.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

	    final String tmDevice, tmSerial, androidId;
	    // String.valueOf turns a null device ID or SIM serial into the text "null" so the hashCode
	    // calls below still work.
	    tmDevice = String.valueOf(tm.getDeviceId());
	    tmSerial = String.valueOf(tm.getSimSerialNumber());
	    androidId = Settings.Secure.getString(app.getContentResolver(),
	                          Settings.Secure.ANDROID_ID);

	    // The high 64 bits come from the sign-extended Android ID hash; the low 64 combine the
	    // device ID hash shifted into the upper half with the SIM serial hash.
	    UUID deviceUuid = new UUID(androidId.hashCode() ,
	                            ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString();
	}
	
	
	private void doSdkLogin(){
		
		if (dorrevik == null) {
			initDorreVikGameSDK();
		}
		dorrevik.openLoginDialog(self, new CallbackListener<LoginInfo>() {
			
			@Override
			public void callback(int code, LoginInfo data) {
				// Codes 2000, 2001 and 2002 mean login success, failure and cancel; a callback
				// with null data is ignored.
				if(code == 2000 && data != null){
					// 用户登陆成功,data为登陆返回值
					String mid = data.getUmid();// 用户ID
					String username = data.getUserName(); // 用户名
					String nickName = data.getNickName();// 用户昵称
					Log.d("wxh","mid:"+mid+"\n"+"username:"+username+"\n"+"nickname:"+nickName);
					final String sid = mid;
					final String strUid = mid;
					// The Lua call is posted to the GL thread, where the Lua state runs, rather
					// than made from the SDK callback.
					self.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							// The argument takes the form "41002_<mid>&<mid>", because sid and uid
							// are both the Dorrevik umid.
							Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onSdkLogin", String.valueOf(channelID) + "_" + sid+"&"+strUid);
						}
					});
				}else if(code == 2001 && data != null){
					//登陆失败
					Util.alert(self, "onError:" + data.getMsg());	
					Log.d("wxh","onError:" + data.getMsg());	
				}else if(code == 2002  && data != null){
					//取消登陆
					Util.alert(self, data.getMsg());
					Log.d("wxh","onCancel:" + data.getMsg());
				}				
			}
		});
	}
	
	private void doDJSdkQuit(){
		if (dorrevik == null) {
			initDorreVikGameSDK();
		}
		dorrevik.openExitDialog(self, new CallbackListener<String>() {	
			@Override
			public void callback(int code, String data) {
				// Code 2000 confirms the exit and asks Lua to quit the game; 2002 means the player
				// cancelled and only shows an alert.
				if( 2000 == code){
					self.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("doGameQuit", "");
						}
					});
				}
				else if (2002 == code){
					Util.alert(self, "cancel exit " + data);
					Log.d("wxh","sdk fail exit! data:"+data);
				}				
			}
		});
	}
	private String getExOrderID(String roleid, int giftgem, int buygem, int wid) {
		return  String.format("%s-%d-%d-%d-%d", roleid, giftgem, buygem, System.currentTimeMillis(), wid);
	}
}
