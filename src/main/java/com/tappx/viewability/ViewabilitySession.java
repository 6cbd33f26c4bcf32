/*
 * Tracks the viewability of an HTML web-view ad by driving a shared ad session through a
 * forward-only sequence: start, impression, stop. start() builds the session and its event channel
 * on its first call, then moves to STARTED; recordImpression and stop also go through
 * transitionTo, which does nothing unless OmSdk.instance.activated is true and acts only from
 * allowed prior states. Obstructions added before the session exists wait in pendingObstructions
 * and are registered when startSession runs; later ones are registered at once. Stopping finishes
 * the session and removes it from SessionRegistry, and if it was the last active one, it also
 * tears down the shared scheduler, tracker and settings observer.
 */
package com.tappx.viewability;

import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;

import com.makemoney.realcashplaygames.LoginActivity.AdEvents;
import com.makemoney.realcashplaygames.LoginActivity.AdSession;
import com.makemoney.realcashplaygames.LoginActivity.AdSessionBase;
import com.makemoney.realcashplaygames.LoginActivity.AdSessionConfiguration;
import com.makemoney.realcashplaygames.LoginActivity.AdSessionContext;
import com.makemoney.realcashplaygames.LoginActivity.AdViewHolder;
import com.makemoney.realcashplaygames.LoginActivity.ContextType;
import com.makemoney.realcashplaygames.LoginActivity.CreativeType;
import com.makemoney.realcashplaygames.LoginActivity.EventPublisher;
import com.makemoney.realcashplaygames.LoginActivity.ImpressionOwner;
import com.makemoney.realcashplaygames.LoginActivity.ImpressionType;
import com.makemoney.realcashplaygames.LoginActivity.Obstruction;
import com.makemoney.realcashplaygames.LoginActivity.OmSdk;
import com.makemoney.realcashplaygames.LoginActivity.Partner;
import com.makemoney.realcashplaygames.LoginActivity.Position;
import com.makemoney.realcashplaygames.LoginActivity.SessionCleanupTask;
import com.makemoney.realcashplaygames.LoginActivity.SessionRegistry;
import com.makemoney.realcashplaygames.LoginActivity.SessionScheduler;
import com.makemoney.realcashplaygames.LoginActivity.SessionStats;
import com.makemoney.realcashplaygames.LoginActivity.SessionTracker;
import com.makemoney.realcashplaygames.LoginActivity.SettingsObserver;
import com.makemoney.realcashplaygames.LoginActivity.Validator;
import com.makemoney.realcashplaygames.LoginActivity.ObstructionReason;
import com.makemoney.realcashplaygames.LoginActivity.ViewabilityManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewabilitySession implements ViewabilityTracker {
    /**
     * Event channel created in startSession and null until then, so the STARTED and IMPRESSED
     * transitions depend on startSession having completed first.
     */
    public AdEvents adEvents;
    public final WebView webView;
    public final PartnerProvider partnerProvider;
    /**
     * Declared as the base type but only ever assigned an AdSession, which every cast in this
     * class relies on.
     */
    public AdSessionBase adSession;
    /**
     * Views paired with their obstruction types, held until a session exists; flushObstructions
     * empties the list after registering them.
     */
    public final List<Pair<View, ObstructionType>> pendingObstructions = new ArrayList<>();
    /**
     * Set at the very start of startSession, before any check that can throw, so start() never
     * retries a build that failed partway.
     */
    public boolean sessionStarted = false;
    /**
     * Assigned only at the end of transitionTo, after a transition's work has succeeded; every
     * early return leaves it unchanged.
     */
    public SessionState state = SessionState.INITIALIZED;
    /**
     * Set after the first accepted impression request even if nothing could be published, so an
     * impression is attempted at most once per session.
     */
    public boolean impressionFired;

    public ViewabilitySession(final PartnerProvider partnerProvider, final WebView webView) {
        this.partnerProvider = partnerProvider;
        this.webView = webView;
    }

    @Override
    public void start() {
        // The session is built only once; a second start() reaches transitionTo, which ignores
        // STARTED unless the state is still INITIALIZED, so the loaded event is not republished.
        if (!sessionStarted) {
            startSession();
        }
        transitionTo(SessionState.STARTED);
    }

    @Override
    public void recordImpression() {
        transitionTo(SessionState.IMPRESSED);
    }

    @Override
    public void stop() {
        transitionTo(SessionState.STOPPED);
    }

    @Override
    public void addObstruction(final View view, final ObstructionType type) {
        // The new entry is queued first so that flushObstructions registers it together with any
        // entries queued before start.
        pendingObstructions.add(new Pair<>(view, type));
        if (sessionStarted) {
            flushObstructions();
        }
    }

    /**
     * Builds a session with a fixed configuration: HTML display creative, impression counted at
     * begin-to-render, native impression owner, no video event owner. It then creates the
     * session's single AdEvents, binds the web view and registers the queued obstructions.
     */
    private void startSession() {
        sessionStarted = true;
        partnerProvider.initialize();
        Partner partner = partnerProvider.getPartner();
        Validator.notNull(partner, "Partner is null");
        Validator.notNull(webView, "WebView is null");

        AdSessionContext session = new AdSessionContext(partner, webView, null, null, "", "", ContextType.HTML);

        CreativeType creativeType = CreativeType.HTML_DISPLAY;
        ImpressionType impressionType = ImpressionType.BEGIN_TO_RENDER;
        ImpressionOwner impressionOwner = ImpressionOwner.NATIVE;
        ImpressionOwner videoEventOwner = ImpressionOwner.NONE;
        Validator.notNull(creativeType, "CreativeType is null");
        Validator.notNull(impressionType, "ImpressionType is null");
        Validator.notNull(impressionOwner, "Impression owner is null");

        AdSessionConfiguration adSessionConfiguration = new AdSessionConfiguration(creativeType, impressionType, impressionOwner, videoEventOwner, false);


        // This check runs after sessionStarted is set and the partner is initialized, so an
        // inactive state throws here but still leaves sessionStarted true.
        if (!OmSdk.instance.activated) {
            throw new IllegalStateException("Method called before OM SDK activation");
        } else {
            Validator.notNull(adSessionConfiguration, "AdSessionConfiguration is null");
            Validator.notNull(session, "AdSessionContext is null");
            adSession = new AdSession(adSessionConfiguration, session);
            Validator.notNull(adSession, "AdSession is null");
            // Each AdSession may own only one AdEvents, and a finished session cannot get one.
            if (((AdSession) adSession).stats.adEvents != null) {
                throw new IllegalStateException("AdEvents already exists for AdSession");
            } else if (((AdSession) adSession).finished) {
                throw new IllegalStateException("AdSession is finished");
            } else {
                AdEvents events = new AdEvents((AdSession) adSession);
                ((AdSession) adSession).stats.adEvents = events;
                adEvents = events;

                // This local copy shadows the field so the rest of the binding avoids repeated
                // casts.
                AdSession adSession = (AdSession) this.adSession;
                if (!adSession.finished) {
                    Validator.notNull(webView, "AdView is null");
                    // Binding a different view resets the timing stats to idle and clears the view
                    // holder of any other active session that tracks the same WebView, leaving
                    // this session as its only tracker.
                    if (adSession.getAdView() != webView) {
                        adSession.adViewHolder = new AdViewHolder(webView);
                        SessionStats stats = adSession.stats;
                        stats.startNanos = System.nanoTime();
                        stats.state = SessionStats.State.AD_STATE_IDLE;
                        Collection<AdSession> activeSessions = SessionRegistry.instance.getActiveSessions();
                        if (activeSessions != null && activeSessions.size() > 0) {
                            for (AdSession other : activeSessions) {
                                if (other != adSession && other.getAdView() == webView) {
                                    other.adViewHolder.clear();
                                }
                            }
                        }
                    }
                }
                // Obstructions queued before start are registered now that a session exists.
                flushObstructions();
            }
        }
    }

    /**
     * Registers every queued view on the session. Entries are skipped while the session is
     * finished and are still cleared. A null view throws IllegalArgumentException before the
     * clear, so the remaining entries stay queued.
     */
    private void flushObstructions() {
        for (Pair<View, ObstructionType> obstruction : pendingObstructions) {
            AdSession session = (AdSession) adSession;
            View view = obstruction.first;
            ObstructionReason reason = toObstructionReason(obstruction.second);
            if (session.finished) {
                continue;
            }
            if (view == null) {
                throw new IllegalArgumentException("FriendlyObstruction is null");
            }
            // the detailed reason passed for every obstruction is a single space
            if (!AdSession.DETAILED_REASON_PATTERN.matcher(" ").matches()) {
                throw new IllegalArgumentException("FriendlyObstruction has improperly formatted detailed reason");
            }
            Obstruction existing = null;
            // Duplicates are found by identity against the weakly referenced views. For example,
            // adding one button first as CLOSE_AD and then as OTHER keeps only the CLOSE_AD entry.
            for (Obstruction registered : session.obstructions) {
                if (registered.viewRef.get() == view) {
                    existing = registered;
                    break;
                }
            }
            if (existing == null) {
                session.obstructions.add(new Obstruction(view, reason, " "));
            }
        }
        pendingObstructions.clear();
    }

    /**
     * Three types map to the reason of the same name, and every other ObstructionType becomes
     * OTHER. A null type throws NullPointerException in the switch.
     */
    private ObstructionReason toObstructionReason(final ObstructionType type) {
        switch (type) {
            case CLOSE_AD:
                return ObstructionReason.CLOSE_AD;
            case VIDEO_CONTROLS:
                return ObstructionReason.VIDEO_CONTROLS;
            case NOT_VISIBLE:
                return ObstructionReason.NOT_VISIBLE;
            default:
                return ObstructionReason.OTHER;
        }
    }

    /**
     * Each case does its side effects only when the current state allows it, and otherwise returns
     * with the state unchanged. Cases that break fall through to the assignment at the end, as
     * does INITIALIZED through default.
     */
    public void transitionTo(SessionState newState) {

        // While inactive, every transition is dropped silently and the state is left as it was.
        if (!OmSdk.instance.activated) {
            return;
        }

        switch (newState) {
            case STARTED:
                // Allowed only from INITIALIZED: activates the session and publishes the loaded
                // event. loadedSent makes any second publish throw.
                if (isInState(SessionState.INITIALIZED)) {
                    adSession.activate();

                    AdEvents events = this.adEvents;
                    Validator.checkLoadedAllowed(events.adSession);
                    Validator.checkSessionState(events.adSession);
                    AdSession session = events.adSession;
                    if (session.loadedSent) {
                        throw new IllegalStateException("Loaded event can only be sent once");
                    }
                    EventPublisher.instance.publish(session.stats.getWebView(), "publishLoadedEvent");
                    session.loadedSent = true;
                    onStateChanged(true);

                } else {
                    return;
                }
                break;

            // Unlike STARTED, this case builds the session itself if needed and sends
            // non-skippable, autoplay, standalone VAST properties. A JSON failure is only logged,
            // and publishing continues with whatever properties were set.
            case STARTED_VIDEO:
                if (isInState(SessionState.INITIALIZED)) {
                    if (!sessionStarted) startSession();
                    adSession.activate();

                    Position position = Position.STANDALONE;
                    Validator.notNull(position, "Position is null");
                    AdEvents events = this.adEvents;
                    Validator.checkLoadedAllowed(events.adSession);
                    Validator.checkSessionState(events.adSession);
                    AdSession session = events.adSession;
                    JSONObject vastProperties = new JSONObject();
                    try {
                        vastProperties.put("skippable", false);
                        vastProperties.put("autoPlay", true);
                        vastProperties.put("position", position);
                    } catch (JSONException e) {
                        Validator.logError("VastProperties: JSON error", e);
                    }
                    if (session.loadedSent) {
                        throw new IllegalStateException("Loaded event can only be sent once");
                    }
                    EventPublisher.instance.publish(session.stats.getWebView(), "publishLoadedEvent", vastProperties);
                    session.loadedSent = true;
                    onStateChanged(true);

                } else {
                    return;
                }
                break;

            // Accepted only from STARTED or STARTED_VIDEO, so an impression requested before start
            // or after stop is ignored.
            case IMPRESSED:
                if (impressionFired) {
                    return; // don't fire more than one impression event per session
                } else if (isInState(SessionState.STARTED, SessionState.STARTED_VIDEO)) {
                    AdEvents events = this.adEvents;
                    Validator.checkImpressionAllowed(events.adSession);
                    Validator.checkSessionState(events.adSession);
                    if (!events.adSession.isActive()) {
                        try {
                            events.adSession.activate();
                        } catch (Exception e) {
                            // if activation fails the impression is not published
                        }
                    }
                    if (events.adSession.isActive()) {
                        AdSession session = events.adSession;
                        if (session.impressionSent) {
                            throw new IllegalStateException("Impression event can only be sent once");
                        }
                        EventPublisher.instance.publish(session.stats.getWebView(), "publishImpressionEvent");
                        session.impressionSent = true;
                    }
                    impressionFired = true;
                } else {
                    return;
                }
                break;

            case STOPPED:
                // Stopping does nothing from INITIALIZED or STOPPED, so stop() before start() and
                // a repeated stop() are both no-ops.
                if (isNotInState(SessionState.INITIALIZED, SessionState.STOPPED)) {
                    AdSession session = (AdSession) adSession;
                    if (!session.finished) {
                        session.adViewHolder.clear();
                        if (!session.finished) {
                            session.obstructions.clear();
                        }
                        session.finished = true;
                        EventPublisher.instance.publish(session.stats.getWebView(), "finishSession");
                        SessionRegistry registry = SessionRegistry.instance;
                        // Activity is checked before and after removal, so the shared teardown
                        // runs only when this removal takes the registry from some active sessions
                        // to none.
                        boolean hadActiveSessions = registry.hasActiveSessions();
                        registry.allSessions.remove(session);
                        registry.activeSessions.remove(session);
                        if (hadActiveSessions && !registry.hasActiveSessions()) {
                            ViewabilityManager manager = ViewabilityManager.getInstance();
                            SessionScheduler scheduler = SessionScheduler.instance;
                            Handler timerHandler = SessionScheduler.timerHandler;
                            if (timerHandler != null) {
                                // Cancels the pending periodic tick and clears the static handler
                                // reference.
                                timerHandler.removeCallbacks(SessionScheduler.tickRunnable);
                                SessionScheduler.timerHandler = null;
                            }
                            scheduler.callbacks.clear();
                            // The remaining scheduler cleanup is posted to the main handler
                            // instead of running inline.
                            SessionScheduler.mainHandler.post(new SessionCleanupTask(scheduler));
                            SessionTracker.instance.running = false;
                            SettingsObserver settingsObserver = manager.settingsObserver;
                            settingsObserver.context.getContentResolver().unregisterContentObserver(settingsObserver);
                        }
                        // Stats are released last because finishSession above still reads the web
                        // view through them; the session cannot be stopped again afterwards.
                        session.stats.release();
                        session.stats = null;
                    }
                    // Runs even when the session had already been finished, as long as the state
                    // allowed STOPPED.
                    onStateChanged(false);
                } else {
                    return;
                }
                break;

            default:
                break;
        }

        state = newState;
    }

    /**
     * Called with true after a loaded event and with false on stop. The body is empty, so
     * overriding it is the way to react to these changes.
     */
    public void onStateChanged(boolean running) {
    }

    /**
     * True when the current state equals any of the given states.
     */
    private boolean isInState(SessionState... states) {
        return !isNotInState(states);
    }

    /**
     * Linear scan by identity; with no arguments it returns true.
     */
    private boolean isNotInState(SessionState... states) {
        for (SessionState s : states) {
            if (s == this.state) {
                return false;
            }
        }
        return true;
    }

    /**
     * Listed in the order a session normally moves through; transitionTo only lets it move forward
     * through these states.
     */
    public enum SessionState {
        INITIALIZED,
        STARTED,
        STARTED_VIDEO,
        IMPRESSED,
        STOPPED
    }
}
