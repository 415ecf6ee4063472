/*
 * Forwards game analytics events (purchases, ad impressions, currency spending, progress, vehicle,
 * social and custom events) to the AppsFlyer and Facebook app-event SDKs on one dedicated worker
 * thread. The constructor starts a thread that prepares a Looper, creates the EventHandler and
 * posts an initialize message to itself. Each public send method wraps its arguments in a Message
 * and posts it to that handler, and handleMessage calls whichever SDKs the optional withAppsflyer
 * and withFacebook builder calls have set up. Calls made before the worker has assigned mHandler
 * are silently dropped. Purchase validation goes through AppsFlyer, with a shared queue pairing
 * its callbacks with the waiting requests.
 */
package com.talrira.liveops_sdk.BIAnalysis;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BIAnalysisManager
{
	// Event types
	private static final String CUSTOM_EVENT_STRING_GEMS_TO_COINS = "EVENT_NAME_GEMS_TO_COINS";
	/**
	 * Each of these names is passed unchanged as the event name to Facebook and, for the same
	 * event, to AppsFlyer. The one exception is social share, which AppsFlyer receives as its
	 * standard share event type.
	 */
	private static final String CUSTOM_EVENT_STRING_GEMS_USED = "EVENT_NAME_GEMS_USED";
	private static final String CUSTOM_EVENT_STRING_COINS_USED = "EVENT_NAME_COINS_USED";
	private static final String CUSTOM_EVENT_STRING_BANNER_SHOWN = "EVENT_NAME_BANNER_SHOWN";
	private static final String CUSTOM_EVENT_STRING_INTERSTITIAL_SHOWN = "EVENT_NAME_INTERSTITIAL_SHOWN";
	private static final String CUSTOM_EVENT_STRING_VIDEO_SHOWN = "EVENT_NAME_VIDEO_SHOWN";
	private static final String CUSTOM_EVENT_STRING_PROGRESS_CHANGED = "EVENT_NAME_PROGRESS_CHANGED";
	private static final String CUSTOM_EVENT_STRING_SOCIAL_SHARE = "EVENT_NAME_SOCIAL_SHARE";
	private static final String CUSTOM_EVENT_STRING_SOCIAL_SHARE_RECEIVED = "EVENT_NAME_SOCIAL_SHARE_RECEIVED";
	private static final String CUSTOM_EVENT_STRING_SOCIAL_SHARE_RECEIVED_AT_FIRST_START = "EVENT_NAME_SOCIAL_SHARE_AT_FIRST_START";
	private static final String CUSTOM_EVENT_STRING_VEHICLE_UNLOCKED = "EVENT_NAME_VEHICLE_UNLOCKED";
	private static final String CUSTOM_EVENT_STRING_VEHICLE_UPGRADE = "EVENT_NAME_VEHICLE_UPGRADE";
	private static final String CUSTOM_EVENT_STRING_LEVEL_UNLOCKED = "EVENT_NAME_LEVEL_UNLOCKED";
	private static final String CUSTOM_EVENT_STRING_RANK_CHANGED = "EVENT_NAME_RANK_CHANGED";
	private static final String CUSTOM_EVENT_STRING_NUMBER_OF_FRIENDS_CHANGED = "EVENT_NAME_NUM_OF_FRIENDS_CHANGED";
	
	//msg types
	private static final int MSG_TYPE_INITIALIZE_SDK = 1;
	/**
	 * Message.what codes. The worker thread itself posts 1 exactly once. Once initialized, the
	 * handler dispatches codes 2 through 23, and any other code falls through without effect.
	 */
	private static final int MSG_TYPE_IAP_EVENT = 2;
	private static final int MSG_TYPE_APPSFLYER_IAP_EVENT = 3;
	private static final int MSG_TYPE_FACEBOOK_IAP_EVENT = 4;
	private static final int MSG_TYPE_TUTORIAL_COMPLETED = 5;
	private static final int MSG_TYPE_BANNER_SHOWN_EVENT = 6;
	private static final int MSG_TYPE_INTERSTITIAL_SHOWN_EVENT = 7;
	private static final int MSG_TYPE_VIDEO_SHOWN_EVENT = 8;
	private static final int MSG_TYPE_GEMS_TO_COINS_EVENT = 9;
	private static final int MSG_TYPE_GEMS_USED_EVENT = 10;
	private static final int MSG_TYPE_COINS_USED_EVENT = 11;
	private static final int MSG_TYPE_PROGRESS_CHANGED_EVENT = 12;
	private static final int MSG_TYPE_VEHICLE_UNLOCKED_EVENT = 13;
	private static final int MSG_TYPE_VEHICLE_UPGRADED_EVENT = 14;
	private static final int MSG_TYPE_LEVEL_UNLOCKED_EVENT = 15;
	private static final int MSG_TYPE_RANK_CHANGED_EVENT = 16;
	private static final int MSG_TYPE_SOCIAL_SHARE_EVENT = 17;
	private static final int MSG_TYPE_SOCIAL_SHARE_RECEIVED_EVENT = 18;
	private static final int MSG_TYPE_SOCIAL_SHARE_RECEIVED_AT_FIRST_START_EVENT = 19;
	private static final int MSG_TYPE_NUMBER_OF_FRIENDS_CHANGED_EVENT = 20;
	private static final int MSG_TYPE_TRACK_AND_VALIDATE_IAP_PURCHASE = 21;
	private static final int MSG_TYPE_SET_PLAYER_ID = 22;
	private static final int MSG_TYPE_CUSTOM_EVENT = 23;
	
	/**
	 * The only transition is from NOT_INITIALIZED to INITIALIZED, and it is made and read only
	 * inside handleMessage on the worker thread.
	 */
	public enum BIAnalysisManagerState
	{
		NOT_INITIALIZED,
		INITIALIZED
	};

	/**
	 * Until the initialize message is handled, every other message reaching the handler is
	 * discarded.
	 */
	private BIAnalysisManagerState mBiAnalysisManagerState = BIAnalysisManagerState.NOT_INITIALIZED;
	
	/**
	 * Passed as the context to every AppsFlyer and Facebook call, both from the builders and from
	 * the worker thread.
	 */
	private Activity mActivity;
	
	/**
	 * Stays null unless withFacebook succeeded, and each Facebook branch in the handler is skipped
	 * while it is null.
	 */
	private AppEventsLogger mFacebookLogger = null;
	/**
	 * Set only by withAppsflyer. A null value makes the handler skip every AppsFlyer call,
	 * including purchase validation and the player ID.
	 */
	private AppsFlyerLib mAppsFlyer;
	private EventHandlerThread mEventHandlerThread;
	/**
	 * Assigned on the worker thread inside run(). Every send method checks it for null, so events
	 * sent before that assignment are lost rather than queued.
	 */
	private EventHandler mHandler;
	/**
	 * Validation requests in the order they were handed to AppsFlyer. Each validator callback
	 * removes the head of the queue.
	 */
	private final Queue<ValidateIapPurchase> mPendingValidations = new ConcurrentLinkedQueue<ValidateIapPurchase>();
	
	/**
	 * Starts the worker thread at once. The SDK builders can be called afterwards because the
	 * handler checks the SDK fields only when it processes each message.
	 */
	public BIAnalysisManager(Activity activity)
	{
		mActivity = activity;
		mEventHandlerThread = new EventHandlerThread();
		// This empty handler absorbs any exception that escapes the worker thread. The thread then
		// ends without reaching the app's default crash handling, and no later event is processed.
		mEventHandlerThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			
			@Override
			public void uncaughtException(Thread thread, Throwable ex)
			{
			}
		});
		// run() executes asynchronously, so mHandler may still be null right after the constructor
		// returns.
		mEventHandlerThread.start();			
	}
	
	/**
	 * Returns this so it can be chained with withFacebook. It must be called before events are
	 * sent for AppsFlyer to receive them, because the handler reads mAppsFlyer when it processes
	 * each message.
	 */
	public BIAnalysisManager withAppsflyer(String appsflyerDevKey, Application application)
	{
		
		// Every conversion and attribution callback is a no-op, so attribution data is neither
		// stored nor forwarded.
		AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener()
		{
			
			@Override
			public void onInstallConversionFailure(String errorMessage) {}
			
			@Override
			public void onInstallConversionDataLoaded(Map<String, String> conversionData) {}
			
			@Override
			public void onAttributionFailure(String errorMessage) {}
			
			@Override
			public void onAppOpenAttribution(Map<String, String> attributionData) {}
		};
		mAppsFlyer = AppsFlyerLib.getInstance();
		mAppsFlyer.init(appsflyerDevKey, conversionListener,mActivity);
		// Begins AppsFlyer session tracking for the whole Application, not just this activity.
		mAppsFlyer.startTracking(application);
		return this;
	}
	
	/**
	 * Any exception while activating or creating the logger leaves Facebook disabled instead of
	 * propagating to the caller.
	 */
	public BIAnalysisManager withFacebook()
	{
		try
		{
			AppEventsLogger.activateApp(mActivity);
			mFacebookLogger = AppEventsLogger.newLogger(mActivity);
		} catch (Exception e)
		{
			mFacebookLogger = null;
		}
		return this;
	}

	/**
	 * The IAPEvent is built on the caller's thread. Currency lookup and fallbacks therefore happen
	 * before posting, and only AppsFlyer receives this purchase.
	 */
	public void sendAppsFlyerIAPEvent(float amount, String currencyCode, String iapCode)
	{
		if (mHandler != null)
		{
			Message msg = new Message();
			msg.what = MSG_TYPE_APPSFLYER_IAP_EVENT;
			msg.obj = new IAPEvent(amount, currencyCode, iapCode);
			mHandler.sendMessage(msg);
		}
		
	}
	
	/**
	 * Sends the purchase only to Facebook, carrying iapCode as an "iap_id" parameter.
	 */
	public void sendFacebookIAPEvent(float amount, String currencyCode, String iapCode)
	{
		if (mHandler != null)
		{
			Message msg = new Message();
			msg.what = MSG_TYPE_FACEBOOK_IAP_EVENT;
			msg.obj = new IAPEvent(amount, currencyCode, iapCode);
			mHandler.sendMessage(msg);
		}		
	}
	
	/**
	 * Reports a purchase to both SDKs under the fixed product code IAP_ID1.
	 */
	public void sendIAPEvent(float amount, String currencyCode)
	{
		if (mHandler != null)
		{
			Message msg = new Message();
			msg.what = MSG_TYPE_IAP_EVENT;
			msg.obj = new IAPEvent(amount, currencyCode, "IAP_ID1");
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * This method and the two after it post the ad provider name. The handler sends it as
	 * "provider" to Facebook and as af_param_1 to AppsFlyer.
	 */
	public void sendBannerShownEvent(String provider)
	{
		if (mHandler != null)
		{
			Message msg = new Message();
			msg.what = MSG_TYPE_BANNER_SHOWN_EVENT;
			msg.obj = provider;
			mHandler.sendMessage(msg);
		}
	}
	
	public void sendInterstitialShownEvent(String provider)
	{
		if (mHandler != null)
		{
			Message msg = new Message();
			msg.what = MSG_TYPE_INTERSTITIAL_SHOWN_EVENT;
			msg.obj = provider;
			mHandler.sendMessage(msg);
		}
	}

	public void sendVideoShownEvent(String provider)
	{
		if (mHandler != null)
		{
			Message msg = new Message();
			msg.what = MSG_TYPE_VIDEO_SHOWN_EVENT;
			msg.obj = provider;
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * The int is boxed because Message.obj holds only an object, and the handler unboxes it with a
	 * cast to Integer.
	 */
	public void sendGemsToCoinsEvent(int numGems)
	{
		if (mHandler != null)
		{
			Message msg = new Message();
			msg.what = MSG_TYPE_GEMS_TO_COINS_EVENT;
			msg.obj = new Integer(numGems);
			mHandler.sendMessage(msg);
		}
	}
	
	public void sendGemsUsedEvent(int numGems)
	{
		if (mHandler != null)
		{
			Message msg = new Message();
			msg.what = MSG_TYPE_GEMS_USED_EVENT;
			msg.obj = new Integer(numGems);
			mHandler.sendMessage(msg);
		}
	}
	
	public void sendCoinsUsedEvent(int numCoins)
	{
		if (mHandler != null)
		{
			Message msg = new Message();
			msg.what = MSG_TYPE_COINS_USED_EVENT;
			msg.obj = new Integer(numCoins);
			mHandler.sendMessage(msg);
		}
	}
	
	public void sendProgressChangedEvent(int progress)
	{
		if (mHandler != null)
		{
			Message msg = new Message();
			msg.what = MSG_TYPE_PROGRESS_CHANGED_EVENT;
			msg.obj = new Integer(progress);
			mHandler.sendMessage(msg);
		}
	}
	
	public void sendVehicleUnlockedEvent(String vehicle)
	{
		if (mHandler != null)
		{
			Message msg = new Message();
			msg.what = MSG_TYPE_VEHICLE_UNLOCKED_EVENT;
			msg.obj = vehicle;
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Message.obj carries one object, so the vehicle name and upgrade level travel together in a
	 * VehicleUpgrade.
	 */
	public void sendVehicleUpgradedEvent(String vehicle, int upgrade)
	{
		if (mHandler != null)
		{
			VehicleUpgrade msgObj = new VehicleUpgrade();
			msgObj.mVehicle = vehicle;
			msgObj.mUpgrade = upgrade;
			
			Message msg = new Message();
			msg.what = MSG_TYPE_VEHICLE_UPGRADED_EVENT;
			msg.obj = msgObj;
			mHandler.sendMessage(msg);
		}
	}
	
	public void sendLevelUnlockedEvent(int level)
	{
		if (mHandler != null)
		{
			Message msg = new Message();
			msg.what = MSG_TYPE_LEVEL_UNLOCKED_EVENT;
			msg.obj = new Integer(level);
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * No payload is sent. The handler uses fixed event names for both SDKs.
	 */
	public void sendTutorialCompletedEvent()
	{
		if (mHandler != null)
		{
			mHandler.sendEmptyMessage(MSG_TYPE_TUTORIAL_COMPLETED);
		}
	}
	
	public void sendRankChangedEvent(int rank)
	{
		if (mHandler != null)
		{
			Message msg = new Message();
			msg.what = MSG_TYPE_RANK_CHANGED_EVENT;
			msg.obj = new Integer(rank);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * These three share methods carry no payload and differ only in the event name the handler
	 * logs.
	 */
	public void sendSocialShareEvent()
	{
		if (mHandler != null)
		{
			mHandler.sendEmptyMessage(MSG_TYPE_SOCIAL_SHARE_EVENT);			
		}
	}
	
	public void sendSocialShareReceivedEvent()
	{
		if (mHandler != null)
		{
			mHandler.sendEmptyMessage(MSG_TYPE_SOCIAL_SHARE_RECEIVED_EVENT);			
		}
	}
	
	public void sendSocialShareReceivedAtFirstStartEvent()
	{
		if (mHandler != null)
		{
			mHandler.sendEmptyMessage(MSG_TYPE_SOCIAL_SHARE_RECEIVED_AT_FIRST_START_EVENT);			
		}
	}
	
	public void sendNumberOfFriendsChangedEvent(int numberOfFriends)
	{
		if (mHandler != null)
		{
			Message msg = new Message();
			msg.what = MSG_TYPE_NUMBER_OF_FRIENDS_CHANGED_EVENT;
			msg.obj = new Integer(numberOfFriends);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * All arguments are bundled unchanged into one ValidateIapPurchase. The listener is called
	 * later from the AppsFlyer validator callback, and only if AppsFlyer was set up by then.
	 */
	public void sendTrackAndValidateIapPurchase(String publicKey, String signature, String purchaseData, String price, String currency, HashMap<String, String> additionalParameters, IAPValidationListener listener)
	{
		if (mHandler != null)
		{
			ValidateIapPurchase obj = new ValidateIapPurchase();
			obj.mPublicKey = publicKey;
			obj.mSignature = signature;
			obj.mPurchaseData = purchaseData;
			obj.mPrice = price;
			obj.mCurrency = currency;
			obj.mAdditionalParameters = additionalParameters;
			obj.mListener = listener;

			Message msg = new Message();
			msg.what = MSG_TYPE_TRACK_AND_VALIDATE_IAP_PURCHASE;
			msg.obj = obj;
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * The handler forwards the ID only to AppsFlyer as its customer user ID.
	 */
	public void setPlayerID(String playerID)
	{
		if (mHandler != null)
		{
			Message msg = new Message();
			msg.what = MSG_TYPE_SET_PLAYER_ID;
			msg.obj = playerID;
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Only AppsFlyer receives custom events, with no event values. Facebook is not told.
	 */
	public void sendCustomEvent(String customEventName)
	{
		if (mHandler != null)
		{
			Message msg = new Message();
			msg.what = MSG_TYPE_CUSTOM_EVENT;
			msg.obj = customEventName;
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Normalizes a purchase amount and currency code. If any step throws, the fields still unset
	 * receive defaults, so the getters never see a null field.
	 */
	class IAPEvent
	{
		private BigDecimal mAmount;
		private Currency mCurrency;
		private String mIAPCode;
		
		public IAPEvent(float amount, String currencyCode, String code)
		{
			try
			{
				// Float.toString gives the float's shortest decimal text, for example "0.99".
				// Parsing that text, instead of widening the float directly, keeps the double at
				// 0.99.
				double amountDouble = Double.parseDouble(Float.toString(amount));
				// Parsed from the float's shortest decimal form, so 0.99f becomes 0.99 and not the
				// widened 0.9900000095367432. A NaN or infinite amount throws here and lands in the
				// fallback below.
				mAmount = BigDecimal.valueOf(amountDouble);
				// An unknown ISO code such as "XYZ" or a null code throws here. The amount is then
				// already set, so the fallback keeps it and only fills in the currency and the
				// code.
				mCurrency = Currency.getInstance(currencyCode);
				mIAPCode = code;
			} catch (Exception e)
			{
				// Because mIAPCode is assigned last, any exception discards the caller's code in
				// favor of IAP_ID1. For example, amount 1.5 with code "XYZ" yields 1.5, EUR and
				// IAP_ID1.
				if (mCurrency == null)
				{
					mCurrency = Currency.getInstance("EUR");
				}

				if (mAmount == null)
				{
					mAmount = BigDecimal.valueOf(0.0);
				}
				
				if (mIAPCode == null)
				{
					mIAPCode = "IAP_ID1";
				}
				
			}
		}
		
		public BigDecimal getAmount()
		{
			return mAmount;
		}
		
		public Currency getCurrency()
		{
			return mCurrency;
		}
		
		/**
		 * Converts back from the BigDecimal for AppsFlyer's revenue value, so 0.99 returns as
		 * 0.99f.
		 */
		public float getFloatAmount()
		{
			return mAmount.floatValue();
		}

		public String getCurrencyCode()
		{
			return mCurrency.getCurrencyCode();
		}
		
		public String getIAPCode()
		{
			return mIAPCode;
		}
	}
	
	/**
	 * Pairs the two values of a vehicle-upgrade event for a single Message.obj.
	 */
	class VehicleUpgrade
	{
		public String mVehicle;
		public int mUpgrade;
	}
	
	/**
	 * Holds one purchase-validation request from posting until its AppsFlyer callback takes it off
	 * mPendingValidations.
	 */
	class ValidateIapPurchase
	{
		String mPublicKey;
		String mSignature;
		String mPurchaseData;
		String mPrice;
		String mCurrency;
		HashMap<String, String> mAdditionalParameters;
		IAPValidationListener mListener;
	}
	
	
	/**
	 * Runs a Looper so the EventHandler created here processes every message on this one thread,
	 * in the order posted.
	 */
	public class EventHandlerThread extends Thread
	{
		@Override
		public void run()
		{
			Looper.prepare();
			
			// The Handler binds to the Looper just prepared on this thread, so handleMessage runs
			// here and never on the caller's thread.
			mHandler = new EventHandler();
			// The initialize message joins the queue behind anything already posted. A message
			// handled before it is dropped by the NOT_INITIALIZED branch.
			mHandler.sendEmptyMessage(MSG_TYPE_INITIALIZE_SDK);
			
			Looper.loop();
		}
	}

	/**
	 * Dispatches each message to the SDK calls for its type. Except in the purchase cases, SDK
	 * exceptions are not caught here, so they end the worker thread.
	 */
	public class EventHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (mBiAnalysisManagerState)
			{
			case NOT_INITIALIZED:
			{
				// Only the initialize message changes state. Every other message arriving in this
				// state is dropped, not deferred.
				if (msg.what == MSG_TYPE_INITIALIZE_SDK)
				{
					mBiAnalysisManagerState = BIAnalysisManagerState.INITIALIZED;
				}
				break;
			}
			case INITIALIZED:
			{
				switch (msg.what)
				{
				// Sends the purchase to both SDKs. The Facebook call is guarded by try, but the
				// AppsFlyer call is not.
				case MSG_TYPE_IAP_EVENT:
				{
					IAPEvent iapEvent = (IAPEvent) msg.obj;
					if (mFacebookLogger != null)
					{
						try
						{
							mFacebookLogger.logPurchase(iapEvent.getAmount(), iapEvent.getCurrency());
						} catch (Exception e)
						{
						}
					}
					
					if (mAppsFlyer != null)
					{
						Map<String, Object> eventValues = new HashMap<String, Object>();
						eventValues.put(AFInAppEventParameterName.REVENUE, iapEvent.getFloatAmount());
						eventValues.put(AFInAppEventParameterName.CONTENT_TYPE, "category_a");
						// The content ID is always IAP_ID1 on this path, whatever code the
						// IAPEvent holds.
						eventValues.put(AFInAppEventParameterName.CONTENT_ID, "IAP_ID1");
						eventValues.put(AFInAppEventParameterName.CURRENCY,  iapEvent.getCurrencyCode());
						AppsFlyerLib.getInstance().trackEvent(mActivity, AFInAppEventType.PURCHASE, eventValues);
					}
					break;
				}
				
				// Unlike the generic purchase above, this case sends the caller's own IAP code as
				// the content ID.
				case MSG_TYPE_APPSFLYER_IAP_EVENT:
				{
					IAPEvent iapEvent = (IAPEvent) msg.obj;
					if (mAppsFlyer != null)
					{
						try
						{
							Map<String, Object> eventValues = new HashMap<String, Object>();
							eventValues.put(AFInAppEventParameterName.REVENUE, iapEvent.getFloatAmount());
							eventValues.put(AFInAppEventParameterName.CONTENT_TYPE, "category_a");
							eventValues.put(AFInAppEventParameterName.CONTENT_ID, iapEvent.getIAPCode());
							eventValues.put(AFInAppEventParameterName.CURRENCY,  iapEvent.getCurrencyCode());
							AppsFlyerLib.getInstance().trackEvent(mActivity, AFInAppEventType.PURCHASE, eventValues);
						} catch (Exception e)
						{
						}
					}
					break;
				}

				// The Bundle is built even when Facebook is disabled, but it is used only inside
				// the null check.
				case MSG_TYPE_FACEBOOK_IAP_EVENT:
				{
					IAPEvent iapEvent = (IAPEvent) msg.obj;
					Bundle parameters = new Bundle();
					parameters.putString("iap_id", iapEvent.getIAPCode());
					if (mFacebookLogger != null)
					{
						try
						{
							mFacebookLogger.logPurchase(iapEvent.getAmount(), iapEvent.getCurrency(), parameters);
						} catch (Exception e)
						{
						}
					}
					break;
				}
				
				// Facebook receives its standard tutorial-completion event name, and AppsFlyer its
				// standard type with no event values.
				case MSG_TYPE_TUTORIAL_COMPLETED:
				{
					if (mFacebookLogger != null)
					{
						mFacebookLogger.logEvent("fb_mobile_tutorial_completion");
					}
					
					if (mAppsFlyer != null)
					{
						mAppsFlyer.trackEvent(mActivity, AFInAppEventType.TUTORIAL_COMPLETION, null);
					}
					break;
				}
				
				case MSG_TYPE_BANNER_SHOWN_EVENT:
				{
					String provider = (String) msg.obj;
					
					if (mFacebookLogger != null)
					{
						Bundle parameters = new Bundle();
						parameters.putString("provider", provider);
						
						mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_BANNER_SHOWN, parameters);
					}
					
					if (mAppsFlyer != null)
					{
						Map<String, Object> eventValues = new HashMap<String, Object>();
						eventValues.put("af_param_1", provider);
						mAppsFlyer.trackEvent(mActivity, CUSTOM_EVENT_STRING_BANNER_SHOWN, eventValues);
					}
					
					break;
				}
				
				case MSG_TYPE_INTERSTITIAL_SHOWN_EVENT:
				{
					String provider = (String) msg.obj;
					
					if (mFacebookLogger != null)
					{
						Bundle parameters = new Bundle();
						parameters.putString("provider", provider);
						
						mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_INTERSTITIAL_SHOWN, parameters);
					}
					
					if (mAppsFlyer != null)
					{
						Map<String, Object> eventValues = new HashMap<String, Object>();
						eventValues.put("af_param_1", provider);
						mAppsFlyer.trackEvent(mActivity, CUSTOM_EVENT_STRING_INTERSTITIAL_SHOWN, eventValues);
					}
					
					break;
				}
				
				case MSG_TYPE_VIDEO_SHOWN_EVENT:
				{
					String provider = (String) msg.obj;
					
					if (mFacebookLogger != null)
					{
						Bundle parameters = new Bundle();
						parameters.putString("provider", provider);

						mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_VIDEO_SHOWN, parameters);
					}
					
					if (mAppsFlyer != null)
					{
						Map<String, Object> eventValues = new HashMap<String, Object>();
						eventValues.put("af_param_1", provider);
						mAppsFlyer.trackEvent(mActivity, CUSTOM_EVENT_STRING_VIDEO_SHOWN, eventValues);
					}
					
					break;
				}
				
				case MSG_TYPE_GEMS_TO_COINS_EVENT:
				{
					// Facebook's logEvent takes a double value to sum. The count is widened for it
					// and cast back for AppsFlyer, so 25 is sent as 25.0 and 25.
					double numGems = ((Integer)msg.obj).doubleValue();
					
					if (mFacebookLogger != null)
					{
						mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_GEMS_TO_COINS, numGems);
					}
					
					if (mAppsFlyer != null)
					{
						Map<String, Object> eventValues = new HashMap<String, Object>();
						eventValues.put("af_param_1", (int)numGems);
						mAppsFlyer.trackEvent(mActivity, CUSTOM_EVENT_STRING_GEMS_TO_COINS, eventValues);
					}
					
					break;
				}
				
				case MSG_TYPE_GEMS_USED_EVENT:
				{
					double numGems = ((Integer)msg.obj).doubleValue();
					
					if (mFacebookLogger != null)
					{
						mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_GEMS_USED, numGems);
					}
					
					if (mAppsFlyer != null)
					{
						Map<String, Object> eventValues = new HashMap<String, Object>();
						eventValues.put("af_param_1", (int)numGems);
						mAppsFlyer.trackEvent(mActivity, CUSTOM_EVENT_STRING_GEMS_USED, eventValues);
					}
					
					break;
				}
				
				case MSG_TYPE_COINS_USED_EVENT:
				{
					double numCoins = ((Integer)msg.obj).doubleValue();
					
					if (mFacebookLogger != null)
					{
						mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_COINS_USED, numCoins);
					}
					
					if (mAppsFlyer != null)
					{
						Map<String, Object> eventValues = new HashMap<String, Object>();
						eventValues.put("af_param_1", (int)numCoins);
						mAppsFlyer.trackEvent(mActivity, CUSTOM_EVENT_STRING_COINS_USED, eventValues);
					}
					
					break;
				}
				
				case MSG_TYPE_PROGRESS_CHANGED_EVENT:
				{
					// Progress, level, rank and friend counts are sent as an int parameter to
					// Facebook and as af_param_1 to AppsFlyer.
					int progress = ((Integer)msg.obj).intValue();

					if (mFacebookLogger != null)
					{
						Bundle parameters = new Bundle();
						parameters.putInt("progress", progress);

						mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_PROGRESS_CHANGED, parameters);
					}
					
					if (mAppsFlyer != null)
					{
						Map<String, Object> eventValues = new HashMap<String, Object>();
						eventValues.put("af_param_1", progress);
						mAppsFlyer.trackEvent(mActivity, CUSTOM_EVENT_STRING_PROGRESS_CHANGED, eventValues);
					}
					
					break;
				}
				
				case MSG_TYPE_VEHICLE_UNLOCKED_EVENT:
				{
					String vehicle = (String) msg.obj;
					
					if (mFacebookLogger != null)
					{
						Bundle parameters = new Bundle();
						parameters.putString("vehicle", vehicle);
						
						mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_VEHICLE_UNLOCKED, parameters);
					}
					
					if (mAppsFlyer != null)
					{
						Map<String, Object> eventValues = new HashMap<String, Object>();
						eventValues.put("af_param_1", vehicle);
						mAppsFlyer.trackEvent(mActivity, CUSTOM_EVENT_STRING_VEHICLE_UNLOCKED, eventValues);
					}
					
					break;
				}
				
				// The vehicle name goes as af_param_1 and the upgrade level as af_param_2,
				// matching "vehicle" and "upgrade" on the Facebook side.
				case MSG_TYPE_VEHICLE_UPGRADED_EVENT:
				{
					VehicleUpgrade msgObj = (VehicleUpgrade) msg.obj;
					String vehicle = msgObj.mVehicle;
					int upgrade = msgObj.mUpgrade;
					
					if (mFacebookLogger != null)
					{
						Bundle parameters = new Bundle();
						parameters.putString("vehicle", vehicle);
						parameters.putInt("upgrade", upgrade);
						
						mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_VEHICLE_UPGRADE, parameters);
					}
					
					if (mAppsFlyer != null)
					{
						Map<String, Object> eventValues = new HashMap<String, Object>();
						eventValues.put("af_param_1", vehicle);
						eventValues.put("af_param_2", upgrade);
						mAppsFlyer.trackEvent(mActivity, CUSTOM_EVENT_STRING_VEHICLE_UPGRADE, eventValues);
					}
					
					break;
				}
				
				case MSG_TYPE_LEVEL_UNLOCKED_EVENT:
				{
					int level = ((Integer)msg.obj).intValue();

					if (mFacebookLogger != null)
					{
						Bundle parameters = new Bundle();
						parameters.putInt("level", level);
						mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_LEVEL_UNLOCKED, parameters);
					}
					
					if (mAppsFlyer != null)
					{
						Map<String, Object> eventValues = new HashMap<String, Object>();
						eventValues.put("af_param_1", level);
						mAppsFlyer.trackEvent(mActivity, CUSTOM_EVENT_STRING_LEVEL_UNLOCKED, eventValues);
					}
					
					break;
				}
				
				case MSG_TYPE_RANK_CHANGED_EVENT:
				{
					int rank = ((Integer)msg.obj).intValue();

					if (mFacebookLogger != null)
					{
						Bundle parameters = new Bundle();
						parameters.putInt("rank", rank);
						mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_RANK_CHANGED, parameters);
					}
					
					if (mAppsFlyer != null)
					{
						Map<String, Object> eventValues = new HashMap<String, Object>();
						eventValues.put("af_param_1", rank);
						mAppsFlyer.trackEvent(mActivity, CUSTOM_EVENT_STRING_RANK_CHANGED, eventValues);
					}
					
					break;
				}
				
				// AppsFlyer gets its standard share event type here, while the two received-share
				// cases below send the custom name to both SDKs.
				case MSG_TYPE_SOCIAL_SHARE_EVENT:
				{
					if (mFacebookLogger != null)
					{
						mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_SOCIAL_SHARE);
					}
				
					if (mAppsFlyer != null)
					{
						mAppsFlyer.trackEvent(mActivity, AFInAppEventType.SHARE, null);
					}
					
					break;
				}
				
				case MSG_TYPE_SOCIAL_SHARE_RECEIVED_EVENT:
				{
					if (mFacebookLogger != null)
					{
						mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_SOCIAL_SHARE_RECEIVED);
					}
				
					if (mAppsFlyer != null)
					{
						mAppsFlyer.trackEvent(mActivity, CUSTOM_EVENT_STRING_SOCIAL_SHARE_RECEIVED, null);
					}
					
					break;
				}
				
				case MSG_TYPE_SOCIAL_SHARE_RECEIVED_AT_FIRST_START_EVENT:
				{
					if (mFacebookLogger != null)
					{
						mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_SOCIAL_SHARE_RECEIVED_AT_FIRST_START);
					}
				
					if (mAppsFlyer != null)
					{
						mAppsFlyer.trackEvent(mActivity, CUSTOM_EVENT_STRING_SOCIAL_SHARE_RECEIVED_AT_FIRST_START, null);
					}
					
					break;
				}
				
				case MSG_TYPE_NUMBER_OF_FRIENDS_CHANGED_EVENT:
				{
					int numberOfFriends = ((Integer)msg.obj).intValue();

					if (mFacebookLogger != null)
					{
						Bundle parameters = new Bundle();
						parameters.putInt("numberOfFriends", numberOfFriends);

						mFacebookLogger.logEvent(CUSTOM_EVENT_STRING_NUMBER_OF_FRIENDS_CHANGED, parameters);
					}
					
					if (mAppsFlyer != null)
					{
						Map<String, Object> eventValues = new HashMap<String, Object>();
						eventValues.put("af_param_1", numberOfFriends);
						mAppsFlyer.trackEvent(mActivity, CUSTOM_EVENT_STRING_NUMBER_OF_FRIENDS_CHANGED, eventValues);
					}
					
					break;
				}
				
				case MSG_TYPE_TRACK_AND_VALIDATE_IAP_PURCHASE:
				{
					// The outer request is enqueued before validation starts, so it is waiting by
					// the time its callback arrives.
					final ValidateIapPurchase data = (ValidateIapPurchase) msg.obj;
					
					if (mAppsFlyer != null)
					{
						// AppsFlyer keeps one listener and its outcomes name no purchase, so each
						// outcome goes to the oldest purchase still waiting for one. On success,
						// Facebook is told of the purchase and then the caller's listener is called;
						// on failure, only the caller's listener hears. When AppsFlyer is not set
						// up, nothing is validated and no listener is called.
						mPendingValidations.add(data);
						AppsFlyerLib.getInstance().registerValidatorListener(mActivity, new AppsFlyerInAppPurchaseValidatorListener()
						{
							@Override
							public void onValidateInApp()
							{
								// This local shadows the captured request. Each callback uses the
								// polled head of the queue, not the request that registered this
								// listener.
								ValidateIapPurchase data = mPendingValidations.poll();
								if (mFacebookLogger != null)
								{
									try
									{
										// The price string is parsed as a float, so "1.99" with
										// "USD" logs 1.99 USD. A non-numeric price throws, which
										// skips only the Facebook log.
										IAPEvent iapEvent = new IAPEvent(Float.parseFloat(data.mPrice), data.mCurrency, "IAP_ID1");
										mFacebookLogger.logPurchase(iapEvent.getAmount(), iapEvent.getCurrency());
									} catch (Exception e)
									{
									}
								}
								
								// The caller's listener is called even when the Facebook logging
								// failed or was skipped.
								data.mListener.onIapSuccess();
							}
							
							@Override
							public void onValidateInAppFailure(String errorMessage)
							{
								ValidateIapPurchase data = mPendingValidations.poll();
								// AppsFlyer's error message is passed through unchanged, and
								// Facebook logs nothing for a failed validation.
								data.mListener.onIapFailed(errorMessage);
							}
						});
						
						// Price, currency and extra parameters go to AppsFlyer as the caller gave
						// them, without the IAPEvent normalization.
						AppsFlyerLib.getInstance().validateAndTrackInAppPurchase(mActivity, data.mPublicKey, data.mSignature, data.mPurchaseData, data.mPrice, data.mCurrency, data.mAdditionalParameters);
					}
					
					break;
				}
				
				case MSG_TYPE_SET_PLAYER_ID:
				{
					String playerID = (String) msg.obj;
					
					if (mAppsFlyer != null)
					{
						AppsFlyerLib.getInstance().setCustomerUserId(playerID);
					}
					
					break;
				}
				
				// The name is passed as given, so an empty or null name reaches AppsFlyer
				// unchanged.
				case MSG_TYPE_CUSTOM_EVENT:
				{
					String customEventName = (String) msg.obj;
					
					if (mAppsFlyer != null)
					{
						mAppsFlyer.trackEvent(mActivity, customEventName, null);
					}
					
					break;
				}
				}
				break;
			}
			// The state is always one of the two enum values handled above, so this branch is
			// never taken.
			default:
				break;
			}
		}
	}
}
