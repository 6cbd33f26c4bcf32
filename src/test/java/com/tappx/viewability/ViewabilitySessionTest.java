/*
 * Checks ViewabilitySession against the measurement layer in LoginActivity, using AdWebView to
 * record each script instead of running it. Covered cases: start publishes startSession and then
 * one loaded event, and a video start sends VAST properties. An impression is published once, and
 * obstructions queued before start are registered once. Stopping the last of two sessions stops
 * the ticker, clears the timer handler and unregisters the settings observer. Calls made before
 * activation do nothing. Tests that start sessions stop them, because the registry, scheduler and
 * tracker are shared by the whole process.
 */
package com.tappx.viewability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.makemoney.realcashplaygames.LoginActivity.AdSession;
import com.makemoney.realcashplaygames.LoginActivity.OmSdk;
import com.makemoney.realcashplaygames.LoginActivity.SessionScheduler;
import com.makemoney.realcashplaygames.LoginActivity.SessionStats;
import com.makemoney.realcashplaygames.LoginActivity.SessionTracker;
import com.tappx.viewability.ViewabilitySession.SessionState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewabilitySessionTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final PartnerProvider partnerProvider = new PartnerProvider(context);

    /** An ad WebView that keeps the scripts run in it. */
    static class AdWebView extends WebView {
        final List<String> scripts = new ArrayList<>();

        AdWebView(Application context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            // Records the script instead of evaluating it, so the assertions read exactly what was
            // sent.
            scripts.add(script);
        }

        long count(String call) {
            // Matches "omidBridge.<call>(", so publishLoadedEvent() and publishLoadedEvent({...})
            // both count.
            return scripts.stream().filter(script -> script.contains("omidBridge." + call + "(")).count();
        }
    }

    @Before
    public void activateWithThisTestsApplication() {
        // The measurement SDK is a process-wide singleton; each test activates it anew.
        OmSdk.instance.activated = false;
    }

    @Test
    public void startPublishesTheLoadedEvent() {
        AdWebView ad = new AdWebView(context);
        ViewabilitySession session = new ViewabilitySession(partnerProvider, ad);
        session.start();
        // The second start adds nothing: the next assertions find a single loaded event.
        session.start();

        assertEquals(SessionState.STARTED, session.state);
        // startSession comes first, ahead of the loaded event, with the partner JSON as its first
        // argument.
        assertTrue(ad.scripts.get(0).contains("startSession({\"name\":\"Tappx\""));
        assertEquals(1, ad.count("publishLoadedEvent"));
        assertTrue(ad.scripts.get(1).endsWith("publishLoadedEvent()}"));
        session.stop();
    }

    @Test
    public void startedVideoPublishesTheVastProperties() {
        AdWebView ad = new AdWebView(context);
        ViewabilitySession session = new ViewabilitySession(partnerProvider, ad);
        // Activates the SDK before the transition. Without activation, as in
        // callsBeforeActivationAreDropped, the transition is dropped.
        partnerProvider.initialize();
        session.transitionTo(SessionState.STARTED_VIDEO);

        assertEquals(SessionState.STARTED_VIDEO, session.state);
        // The video loaded event carries skippable, autoPlay and position, in that order.
        assertTrue(ad.scripts.get(1).contains(
                "publishLoadedEvent({\"skippable\":false,\"autoPlay\":true,\"position\":\"STANDALONE\"})"));
        session.stop();
    }

    @Test
    public void impressionIsPublishedOnce() {
        AdWebView ad = new AdWebView(context);
        ViewabilitySession session = new ViewabilitySession(partnerProvider, ad);
        session.start();
        session.recordImpression();
        session.recordImpression();

        assertEquals(1, ad.count("publishImpressionEvent"));
        session.stop();
    }

    @Test
    public void obstructionQueuedBeforeStartIsRegisteredOnce() {
        ViewabilitySession session = new ViewabilitySession(partnerProvider, new AdWebView(context));
        View closeButton = new View(context);
        session.addObstruction(closeButton, ObstructionType.CLOSE_AD);
        session.addObstruction(closeButton, ObstructionType.CLOSE_AD);
        // Before start, both identical calls stay queued.
        assertEquals(2, session.pendingObstructions.size());

        session.start();
        session.addObstruction(closeButton, ObstructionType.OTHER);
        AdSession adSession = (AdSession) session.adSession;
        // After start the queue holds one registration for the button. The later OTHER call for
        // the same view adds nothing.
        assertEquals(1, adSession.obstructions.size());
        assertTrue(adSession.obstructions.get(0).viewRef.get() == closeButton);
        assertTrue(session.pendingObstructions.isEmpty());
        session.stop();
    }

    @Test
    public void lastStopEndsTheSharedTracking() {
        AdWebView firstAd = new AdWebView(context);
        AdWebView secondAd = new AdWebView(context);
        ViewabilitySession first = new ViewabilitySession(partnerProvider, firstAd);
        ViewabilitySession second = new ViewabilitySession(partnerProvider, secondAd);
        first.start();
        second.start();
        // Runs the tick that start posted.
        shadowOf(Looper.getMainLooper()).idle();
        // The first tick finds the detached ad view hidden.
        assertEquals(SessionStats.State.AD_STATE_HIDDEN, ((AdSession) first.adSession).stats.state);
        // One setState, because the state changed from null to hidden.
        assertEquals(1, firstAd.count("setState"));

        first.stop();
        assertEquals(1, firstAd.count("finishSession"));
        // The second session is still active, so the ticker, tracker and observer keep running.
        assertNotNull(SessionScheduler.timerHandler);
        assertTrue(SessionTracker.instance.running);
        assertEquals(1, shadowOf(context.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size());

        second.stop();
        assertEquals(1, secondAd.count("finishSession"));
        // Stopping the last active session clears the timer handler, stops the tracker and
        // unregisters the observer.
        assertNull(SessionScheduler.timerHandler);
        assertFalse(SessionTracker.instance.running);
        assertTrue(shadowOf(context.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }

    @Test
    public void callsBeforeActivationAreDropped() {
        AdWebView ad = new AdWebView(context);
        ViewabilitySession session = new ViewabilitySession(partnerProvider, ad);
        // This test never calls start or initialize, and the SDK was reset before it. Both calls
        // therefore leave the state INITIALIZED and send no script.
        session.transitionTo(SessionState.STARTED_VIDEO);
        session.recordImpression();

        assertEquals(SessionState.INITIALIZED, session.state);
        assertTrue(ad.scripts.isEmpty());
    }
}
