/*
 * Passes each FiveAd SDK event for one ad to a Unity object through UnityPlayer.UnitySendMessage,
 * using the object name given to the constructor. Every callback logs the event with the type
 * label and slot ID, then calls a matching "OnFiveAdDid..." method with a fixed "Callback:..."
 * string. Only the error callback adds data: it appends the error code. FiveBridge creates a new
 * listener for each interstitial it loads.
 */
package jp.oblevio.fivebridge;

import android.util.Log;

import com.five_corp.ad.FiveAdInterface;
import com.five_corp.ad.FiveAdListener;
import com.unity3d.player.UnityPlayer;

public class FiveBridgeListener implements FiveAdListener {
	/**
	 * Set once in the constructor, so a later interstitialInit does not change where an existing
	 * listener sends its messages.
	 */
	private final String mCallbackClassName;
	/**
	 * Used only as a prefix in log lines.
	 */
	private final String mType;

	// コンストラクタ.
	public FiveBridgeListener( String type, String callbackClassName )
	{
		mCallbackClassName = callbackClassName;
		mType = type;
	}

	// デバッグ用ログ出力.
	private void DebugLog( String mes )
	{
		Log.d( "FiveUnityBridgeListener: ", mes );
	}

	//広告のロードが完了したとき.
	@Override
    public void onFiveAdLoad(FiveAdInterface ad)
	{
		DebugLog( mType + ": onFiveAdLoad. " + ad.getSlotId() );

		String result = "Callback:onFiveAdLoad";
		// The Unity receiver gets the method name and a string. Here the string carries nothing
		// beyond the event name.
		UnityPlayer.UnitySendMessage( mCallbackClassName, "OnFiveAdDidLoad", result );
	}

	// エラーが発生したとき.
	@Override
    public void onFiveAdError(FiveAdInterface ad, FiveAdListener.ErrorCode errorCode)
	{
		DebugLog( mType + ": onFiveAdError. " + ad.getSlotId() + ": " + errorCode );

		// Example: an error code whose string form is X gives
		// "Callback:onFiveAdError:ErrorCode:X". The log line above formats it the same way.
		String result = "Callback:onFiveAdError:ErrorCode:" + errorCode;
		UnityPlayer.UnitySendMessage( mCallbackClassName, "OnFiveAdDidFailed", result );
	}

	//広告がクリックされたとき.
	@Override
    public void onFiveAdClick(FiveAdInterface ad) {
		DebugLog( mType + ": onFiveAdClick. " + ad.getSlotId() );

		String result = "Callback:onFiveAdClick";
		UnityPlayer.UnitySendMessage( mCallbackClassName, "OnFiveAdDidClick", result );
	}

	//広告がクローズしたとき
	@Override
    public void onFiveAdClose(FiveAdInterface ad) {
		DebugLog( mType + ": onFiveAdClose. " + ad.getSlotId() );

		String result = "Callback:onFiveAdClose";
		UnityPlayer.UnitySendMessage( mCallbackClassName, "OnFiveAdDidClose", result );
	}

	//広告再生が始まったとき
	@Override
    public void onFiveAdStart(FiveAdInterface ad)
	{
		DebugLog( mType + ": onFiveAdStart. " + ad.getSlotId() );

		String result = "Callback:onFiveAdStart";
		UnityPlayer.UnitySendMessage( mCallbackClassName, "OnFiveAdDidStart", result );
	}

	//広告再生がポーズされたとき
	@Override
    public void onFiveAdPause(FiveAdInterface ad) {
		DebugLog( mType + ": onFiveAdPause. " + ad.getSlotId() );

		String result = "Callback:onFiveAdPause";
		UnityPlayer.UnitySendMessage( mCallbackClassName, "OnFiveAdDidPause", result );
	}

	//広告再生がレジュームされたとき
	@Override
    public void onFiveAdResume(FiveAdInterface ad) {
		DebugLog( mType + ": onFiveAdResume. " + ad.getSlotId() );

		String result = "Callback:onFiveAdResume";
		UnityPlayer.UnitySendMessage( mCallbackClassName, "OnFiveAdDidResume", result );
	}

	//広告再生が最後まで行われたとき
	@Override
    public void onFiveAdViewThrough(FiveAdInterface ad) {
		DebugLog( mType + ": onFiveAdViewThrough. " + ad.getSlotId() );

		String result = "Callback:onFiveAdViewThrough";
		UnityPlayer.UnitySendMessage( mCallbackClassName, "OnFiveAdDidViewThrough", result );
	}

	//広告が再表示されたとき
	@Override
    public void onFiveAdReplay(FiveAdInterface ad) {
		DebugLog( mType + ": onFiveAdReplay. " + ad.getSlotId() );

		String result = "Callback:onFiveAdReplay";
		UnityPlayer.UnitySendMessage( mCallbackClassName, "OnFiveAdDidReplay", result );
	}

}
