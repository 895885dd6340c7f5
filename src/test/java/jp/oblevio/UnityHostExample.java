package jp.oblevio;

import android.app.Activity;

import jp.oblevio.almlbridge.ALMLBridge;
import jp.oblevio.fivebridge.FiveBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part, as the game's scripts would, on an Activity that Robolectric builds. The
 * printed log shows every bridge call and, under the tag "Unity", every message Unity would get.
 * Run it with: mvn -q test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ALMLBridge alml = new ALMLBridge();
        alml.call_Bind(activity);
        alml.call_AuthorizeLicense(0, "seed");
        alml.call_EnableAUIDSetting();
        alml.call_JoinMonthlyAccount();
        alml.call_IssueReceipt("item01", "Item 01", "1");
        alml.call_Unbind();

        FiveBridge five = new FiveBridge();
        five.initializeSDK(activity, "app01", true);
        five.interstitialInit("FiveCallback");
        five.interstitialLoad("slot01");
        five.interstitialLoaded();
        five.interstitialShow();
    }
}
