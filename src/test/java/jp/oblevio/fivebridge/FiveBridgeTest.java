/*
 * Tests drive FiveBridge against the Five SDK stubs on a Robolectric Activity and check the
 * booleans it returns and the messages the stubbed UnitySendMessage logs under "Unity". The third
 * argument of initializeSDK sets test mode, in which the stub's interstitial loads and plays
 * through at once; without it every load fails with NO_AD. Because the stub answers on the calling
 * thread, each call's messages can be read straight after it, and unity() clears the log between
 * reads. The last test calls FiveBridgeListener directly to check how each event maps to a Unity
 * method and message.
 */
package jp.oblevio.fivebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.five_corp.ad.FiveAdInterface;
import com.five_corp.ad.FiveAdListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FiveBridgeTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FiveBridge bridge = new FiveBridge();

    /**
     * Reads "Unity" messages in order, then clears the whole log so the next read sees only newer
     * ones.
     */
    private static List<String> unity() {
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            sent.add(item.msg);
        }
        ShadowLog.clear();
        return sent;
    }

    @Test
    public void initializesAndSetsSound() {
        // Sound is expected on after the first initialize with these arguments.
        assertTrue(bridge.initializeSDK(activity, "app", true));
        assertTrue(bridge.isSounding());
        bridge.enableLoading(false);
        bridge.enableSounding(false);
        assertFalse(bridge.isSounding());
        // A second initialize also reports success, and sound is expected to stay off rather than
        // turn back on.
        assertTrue(bridge.initializeSDK(activity, "app", true));
        assertFalse(bridge.isSounding());
    }

    @Test
    public void loadsAndShowsOneInterstitial() {
        bridge.initializeSDK(activity, "app", true);
        bridge.interstitialInit("Ads");
        // In test mode the stub loads during this call, so the load message is already logged and
        // interstitialLoaded is true.
        assertTrue(bridge.interstitialLoad("slot"));
        assertTrue(bridge.interstitialLoaded());
        assertEquals(Arrays.asList("Ads.OnFiveAdDidLoad: Callback:onFiveAdLoad"), unity());
        assertTrue(bridge.interstitialShow());
        // The stub's show sends start, view-through and close in that order, all within the call.
        assertEquals(Arrays.asList(
                "Ads.OnFiveAdDidStart: Callback:onFiveAdStart",
                "Ads.OnFiveAdDidViewThrough: Callback:onFiveAdViewThrough",
                "Ads.OnFiveAdDidClose: Callback:onFiveAdClose"), unity());
    }

    @Test
    public void showNeedsAFreshLoad() {
        bridge.initializeSDK(activity, "app", true);
        bridge.interstitialInit("Ads");
        assertFalse(bridge.interstitialShow());
        assertTrue(bridge.interstitialLoad("slot"));
        // A second load while an ad is loaded and not yet shown is refused.
        assertFalse(bridge.interstitialLoad("slot"));
        assertTrue(bridge.interstitialShow());
        // After showing, the stub's state is CLOSED, so the ad no longer counts as loaded and
        // cannot be shown again until a new load.
        assertFalse(bridge.interstitialLoaded());
        assertFalse(bridge.interstitialShow());
        assertTrue(bridge.interstitialLoad("slot"));
    }

    @Test
    public void failedLoadIsDroppedAndRetried() {
        bridge.initializeSDK(activity, "app", false);
        bridge.interstitialInit("Ads");
        // Out of test mode the load request is still accepted and answers true, but the stub fails
        // it at once with NO_AD.
        assertTrue(bridge.interstitialLoad("slot"));
        assertEquals(Arrays.asList("Ads.OnFiveAdDidFailed: Callback:onFiveAdError:ErrorCode:NO_AD"), unity());
        assertFalse(bridge.interstitialLoaded());
        // The failed ad does not block a new load.
        assertTrue(bridge.interstitialLoad("slot"));
    }

    @Test
    public void listenerForwardsEachEvent() {
        // Only the second argument appears in the messages, as the receiving game object.
        FiveBridgeListener listener = new FiveBridgeListener("Interstitial", "Ads");
        // A lambda works because the stub's FiveAdInterface has one method.
        FiveAdInterface ad = () -> "slot";
        listener.onFiveAdLoad(ad);
        listener.onFiveAdError(ad, FiveAdListener.ErrorCode.NO_AD);
        listener.onFiveAdClick(ad);
        listener.onFiveAdClose(ad);
        listener.onFiveAdStart(ad);
        listener.onFiveAdPause(ad);
        listener.onFiveAdResume(ad);
        listener.onFiveAdViewThrough(ad);
        listener.onFiveAdReplay(ad);
        // Each event goes to "OnFiveAdDid" plus the event name, with a "Callback:" message naming
        // the listener method; only the error adds its code.
        assertEquals(Arrays.asList(
                "Ads.OnFiveAdDidLoad: Callback:onFiveAdLoad",
                "Ads.OnFiveAdDidFailed: Callback:onFiveAdError:ErrorCode:NO_AD",
                "Ads.OnFiveAdDidClick: Callback:onFiveAdClick",
                "Ads.OnFiveAdDidClose: Callback:onFiveAdClose",
                "Ads.OnFiveAdDidStart: Callback:onFiveAdStart",
                "Ads.OnFiveAdDidPause: Callback:onFiveAdPause",
                "Ads.OnFiveAdDidResume: Callback:onFiveAdResume",
                "Ads.OnFiveAdDidViewThrough: Callback:onFiveAdViewThrough",
                "Ads.OnFiveAdDidReplay: Callback:onFiveAdReplay"), unity());
    }
}
