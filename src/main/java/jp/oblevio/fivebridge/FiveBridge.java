/*
 * Wraps the FiveAd SDK so a caller can drive one portrait interstitial ad. Calls must come in
 * order: initializeSDK sets up the SDK once and keeps the Activity, interstitialInit stores the
 * name that listener events are sent to, interstitialLoad creates and loads the ad, and
 * interstitialShow shows it on the UI thread. interstitialLoad needs the stored Activity and
 * callback name to build the ad and its listener. mInterstitial is the single shared ad. It is
 * cleared after every show attempt and whenever it is found in ERROR state, so the next
 * interstitialLoad starts fresh. interstitialShow blocks its caller until the UI thread reports
 * the result through mSyncFlag.
 */
package jp.oblevio.fivebridge;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.five_corp.ad.FiveAd;
import com.five_corp.ad.FiveAdConfig;
import com.five_corp.ad.FiveAdFormat;
import com.five_corp.ad.FiveAdInterstitial;
import com.five_corp.ad.FiveAdState;

import java.util.EnumSet;

public class FiveBridge {
	// 初期化ずみフラグ.
	private boolean mInitialized = false;

	// Activity.
	private Activity mActivity = null;

	// インタースティシャル.
	private FiveAdInterstitial mInterstitial = null;

	// 各種コールバック解決用のクラス名.
	private String mCallbackClassName = "";

	// スロットID.
	private String mSlotID = "";

	// スレッド同期用フラグ.
	// 0 = Wait
	// 1 = OK
	// -1 = NG
	private volatile int mSyncFlag = 0;

	// コンストラクタ.
	public FiveBridge() {
		super();
	}

	// デバッグ用ログ出力.
	private void DebugLog( String mes )
	{
		Log.d( "FiveUnityBridge", mes );
	}


	// デストラクタ.
	@Override
    protected void finalize() throws Throwable {
        // 親クラスのfinalizeメソッドを呼びだす
        super.finalize();
    }

	// 初期化.
	public boolean initializeSDK( Activity activity, String appID, boolean testMode )
	{
		// Later calls do nothing but still return true, so a second appID, testMode or activity is
		// ignored.
		if( !mInitialized ) {
	        FiveAdConfig fiveAdConfig = new
	            FiveAdConfig(appID);
		    fiveAdConfig.formats = EnumSet.of(FiveAdFormat.INTERSTITIAL_PORTRAIT);
		    fiveAdConfig.isTest = testMode;
		    DebugLog( "initialize config appID:" + appID.toString() + " Test:" + Boolean.toString(testMode) );

		    // Kept for interstitialLoad, which builds the ad with it, and for interstitialShow,
		    // which reaches the UI thread through it.
		    mActivity = activity;
		    Context context = activity.getApplicationContext();
		    FiveAd.initialize(context, fiveAdConfig);

		    FiveAd fiveAd = FiveAd.getSingleton();
		    fiveAd.enableLoading(true); //Webの読み込み中ローディングを表示する設定（true:表示）
		    fiveAd.enableSound(true); //音を鳴らす設定（true:ON）

			mInitialized = true;
		}
		return true;
	}

	// ローディング表示設定.
	public void enableLoading( boolean loading )
	{
		FiveAd fiveAd = FiveAd.getSingleton();
		fiveAd.enableLoading( loading );	// Webの読み込み中ローディングを表示する設定（true:表示）
		DebugLog( "Loading:" + Boolean.toString(loading) );
	}

	// 音を鳴らす設定.
	public void enableSounding( boolean sounding )
	{
		FiveAd fiveAd = FiveAd.getSingleton();
		fiveAd.enableSound( sounding );
		DebugLog( "Sounding:" + Boolean.toString(sounding) );
	}

	// 音を鳴らす設定の取得.
	public boolean isSounding()
	{
		FiveAd fiveAd = FiveAd.getSingleton();
		boolean sounding = fiveAd.isSoundEnabled();
		DebugLog( "isSounding:" + Boolean.toString(sounding) );
		return sounding;
	}

	// インタースティシャル初期化.
	public boolean interstitialInit( String callbackClassName )
	{
		// This only stores the name. It takes effect the next time interstitialLoad builds a
		// listener, so an ad that already exists keeps the old name.
		mCallbackClassName = callbackClassName;
		return true;
	}

	public boolean interstitialLoad( String slotID )
	{
		// An ad in ERROR is dropped so this call builds a new one. An ad that is still loading or
		// already loaded is left alone, and the call returns false.
		if( mInterstitial != null ) {
			if( mInterstitial.getState() == FiveAdState.ERROR ) {
				// エラー状態なので、再度Load要求が来たなら一旦なかったことにする
				mInterstitial = null;
		    }
		}

		boolean ret = false;
		if( mInterstitial == null ) {
			mSlotID = slotID;
			mInterstitial = new FiveAdInterstitial( mActivity, mSlotID );
			// The listener sends the SDK's events to mCallbackClassName. The "Interstitial" label
			// shows up only in its log lines.
			mInterstitial.setListener( new FiveBridgeListener( "Interstitial", mCallbackClassName ) );
			mInterstitial.loadAd();
			DebugLog( "Load Interstitial start." );

			ret = true;
		}
		else {
			DebugLog( "Already Loaded Interstitial." );
		}

		return ret;
	}

	public boolean interstitialLoaded()
	{
		// Polled by the caller. Besides reporting LOADED, it also drops an ad found in ERROR, so
		// the next interstitialLoad can start over.
		if( mInterstitial != null ) {
			if( mInterstitial.getState() == FiveAdState.LOADED ) {
				return true;
			}

			// エラー状態なので、再度Load要求が来たなら
			// 一旦なかったことにする
			if( mInterstitial.getState() == FiveAdState.ERROR ) {
				DebugLog( "Lord Interstitial Error!");
				mInterstitial = null;
		    }
		}
		return false;
	}

	// インタースティシャルの表示.
	public boolean interstitialShow()
	{
		boolean ret = false;

		if( mInterstitial != null ){
			if( mInterstitial.getState() == FiveAdState.LOADED ){

				// Reset before the Runnable is posted, so the wait loop below blocks until the
				// Runnable writes 1 or -1.
				mSyncFlag = 0;
				mActivity.runOnUiThread( new Runnable() {
		    		@Override
				    public void run() {
		    			DebugLog( "handler create start" );

						try {
							boolean shown = false;
		    				if( mInterstitial.show() == true ) {
			    				shown = true;
			    			}
			    			// Cleared whether or not show succeeded, so each loaded ad gets one
			    			// show attempt, and a new interstitialLoad is needed after it.
			    			mInterstitial = null;

							// 作成が失敗していたらreturn.
							if( shown ) {
								mSyncFlag = 1;
								DebugLog( "handler create success");
							}
							else {
								mSyncFlag = -1;
								DebugLog( "handler create failed");
								return;
							}
						}
						catch( NullPointerException e ) {
							// A NullPointerException thrown during show is handled the same way as
							// show returning false.
							mInterstitial = null;
							mSyncFlag = -1;
							DebugLog( "handler create failed(null pointer)");
							return;
						}
					}
		    	} );

				// 作成同期をとる.
				while( mSyncFlag == 0 ) {
					try {
						// Checks every 5 ms. Interrupts are ignored, and the loop keeps waiting
						// until the flag is no longer 0.
						Thread.sleep(5);
					}
					catch( InterruptedException e ) {
					}
				}
				ret = true;
				// Example: when show returns false the Runnable writes -1, so ret is set to true
				// and then back to false.
				if( mSyncFlag == -1 ) ret = false;
			}
			else if( mInterstitial.getState() == FiveAdState.ERROR ) {
				DebugLog( "Load Error!");
				mInterstitial = null;		// とりあえずnullにして、再度LoadAdが呼ばれるようにする.
			}
			else {
				// Any state other than LOADED or ERROR leaves the ad in place, and the method
				// returns false.
				DebugLog( "Now Loading Interstitial.");
			}
		}
		else {
			// まだロードしていないのに呼ばれている.
			DebugLog( "I tried to Show without Load." );
		}

		return ret;
	}
}
