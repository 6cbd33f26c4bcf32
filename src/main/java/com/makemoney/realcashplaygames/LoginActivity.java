/*
 * Gathers the app's shared helpers as static nested classes: a preferences holder, a coin ledger
 * in SQLite, a notification builder and an ad measurement layer. Measurement runs in a fixed
 * order. OmSdk.activate hands a SettingsObserver to the ViewabilityManager singleton, and each
 * AdSession registers itself when it is built. The first session to activate starts the manager,
 * which registers that observer and posts the tick runnable on the main looper. On every tick,
 * SessionTracker compares each active session's ad view visibility with its last state and sends
 * changes as JavaScript calls through EventPublisher. Most of this state is static and shared by
 * the whole process.
 */
package com.makemoney.realcashplaygames;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Holds the app's shared pieces as static nested classes: the screens' base, the preferences, the
 * coins, the notifications, and the measurement SDK that com.tappx.viewability drives.
 */
public class LoginActivity {

    /**
     * The base Activity that the app's screens extend; it adds nothing to Activity.
     */
    public static class BaseActivity extends Activity {
    }

    /** Opens the app's preferences into the shared prefs and editor. */
    public static class PrefsManager {
        /**
         * Static and shared by every caller. It stays null until the first PrefsManager is built,
         * so callers such as ReferCollectActivity construct one before they touch prefs or editor.
         */
        public static SharedPreferences prefs;
        public static SharedPreferences.Editor editor;

        /**
         * Its only effect is to reset the two static fields. The instance itself holds nothing,
         * which is why callers throw it away right after construction.
         */
        public PrefsManager(Context context) {
            prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            editor = prefs.edit();
        }
    }

    /** Keeps each coin credit with its reason; the balance is the sum of the credits. */
    public static class CoinManager extends SQLiteOpenHelper {

        /**
         * Opens "coins.db" at schema version 1. Raising the version calls onUpgrade, which leaves
         * the table as it is.
         */
        public CoinManager(Context context) {
            super(context, "coins.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The table has no key, so two credits with the same reason and amount are stored as
            // two rows. After one login, LoginActivityTest reads exactly one row: "Registration
            // Coin", 100.
            db.execSQL("CREATE TABLE coins (reason TEXT NOT NULL, coins INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * Each call appends one row. getWritableDatabase opens the database on the calling thread,
         * creating it through onCreate on first use.
         */
        public void addCoins(String reason, int coins) {
            ContentValues values = new ContentValues();
            values.put("reason", reason);
            values.put("coins", coins);
            getWritableDatabase().insert("coins", null, values);
        }
    }

    public static class AppUtils {
        /**
         * Holds the application context rather than the one passed in, so keeping it in a static
         * field does not hold an Activity alive. It stays null until init runs.
         */
        public static Context context;

        public static void init(Context context) {
            AppUtils.context = context.getApplicationContext();
        }
    }

    /** Collects a notification's parts; build() makes it, on the channel from Android O on. */
    public static class NotificationBuilder {
        /**
         * 5 * 1024 = 5120 characters. A longer title or text is cut to its first 5120.
         */
        public static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

        public final Context context;
        public final String channelId;
        /**
         * Serves only as a holder for icon, tickerText and flags, which callers set directly.
         * build() copies these onto the Notification it actually makes.
         */
        public final Notification notification = new Notification();
        /**
         * When left null, the notification has no tap action; AlertReceiverTest expects this for
         * two of its alerts.
         */
        public PendingIntent contentIntent;
        public CharSequence title;
        public CharSequence text;
        public int color;

        public NotificationBuilder(Context context, String channelId) {
            this.context = context;
            this.channelId = channelId;
        }

        public void setTitle(CharSequence title) {
            this.title = limitCharSequenceLength(title);
        }

        public void setText(CharSequence text) {
            this.text = limitCharSequenceLength(text);
        }

        public void setColor(int color) {
            this.color = color;
        }

        /**
         * Sets or clears only the bits in mask and leaves the others as they are. For example,
         * with FLAG_AUTO_CANCEL and on=true, flags |= FLAG_AUTO_CANCEL; with on=false that bit
         * alone is cleared.
         */
        public void setFlag(int mask, boolean on) {
            if (on) {
                notification.flags |= mask;
            } else {
                notification.flags &= ~mask;
            }
        }

        public Notification build() {
            // The constructor that takes a channel exists from API 26 (O). On older systems
            // channelId is not used.
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, channelId)
                    : new Notification.Builder(context);
            Notification built = builder.setSmallIcon(notification.icon)
                    .setTicker(notification.tickerText)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(contentIntent)
                    .setColor(color)
                    .build();
            // The flags are OR-ed in after builder.build() so the builder's own flags stay
            // alongside those set with setFlag. This is how FLAG_AUTO_CANCEL ends up on the posted
            // alert, which AlertReceiverTest checks.
            built.flags |= notification.flags;
            return built;
        }

        /**
         * Null passes through unchanged. A text of exactly 5120 characters is returned as it is;
         * one of 5121 characters comes back as its first 5120.
         */
        public static CharSequence limitCharSequenceLength(CharSequence text) {
            if (text != null && text.length() > MAX_CHARSEQUENCE_LENGTH) {
                return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
            }
            return text;
        }
    }

    /** The measurement SDK: sessions may run once it is activated. */
    public static class OmSdk {
        public static final OmSdk instance = new OmSdk();
        /**
         * Public so that ViewabilitySessionTest can reset it to false before each test.
         */
        public boolean activated;

        /**
         * Only the first call while activated is false does any work. It builds the
         * SettingsObserver on the application context and gives it to ViewabilityManager.
         * ViewabilityManager.start dereferences that observer, so this must run before the first
         * AdSession.activate. Resetting activated and calling again replaces the observer.
         */
        public void activate(Context context) {
            if (!activated) {
                ViewabilityManager.getInstance().settingsObserver =
                        new SettingsObserver(context.getApplicationContext());
                activated = true;
            }
        }
    }

    public static class Partner {
        /**
         * The name and version are sent as the first argument of startSession, for example
         * {"name":"Tappx",...}.
         */
        public final String name;
        public final String version;

        public Partner(String name, String version) {
            this.name = name;
            this.version = version;
        }
    }

    public enum ContextType { HTML }

    public enum CreativeType { HTML_DISPLAY }

    public enum ImpressionType { BEGIN_TO_RENDER }

    public enum ImpressionOwner { NATIVE, NONE }

    public enum Position { STANDALONE }

    /**
     * Has the same constants, in the same order, as com.tappx.viewability.ObstructionType.
     */
    public enum ObstructionReason { CLOSE_AD, VIDEO_CONTROLS, NOT_VISIBLE, OTHER }

    /**
     * Carries the partner and the ad's WebView into AdSession. The session's stats send every
     * event to that WebView.
     */
    public static class AdSessionContext {
        public final Partner partner;
        public final WebView webView;

        public AdSessionContext(Partner partner, WebView webView, List<?> scripts, List<?> parameters,
                                String contentUrl, String customData, ContextType contextType) {
            this.partner = partner;
            this.webView = webView;
        }
    }

    /**
     * Each of these values is written into the startSession configuration JSON. impressionOwner
     * also decides whether Validator allows loaded and impression events.
     */
    public static class AdSessionConfiguration {
        public final CreativeType creativeType;
        public final ImpressionType impressionType;
        public final ImpressionOwner impressionOwner;
        public final ImpressionOwner mediaEventsOwner;
        public final boolean isolateVerificationScripts;

        public AdSessionConfiguration(CreativeType creativeType, ImpressionType impressionType,
                                      ImpressionOwner impressionOwner, ImpressionOwner mediaEventsOwner,
                                      boolean isolateVerificationScripts) {
            this.creativeType = creativeType;
            this.impressionType = impressionType;
            this.impressionOwner = impressionOwner;
            this.mediaEventsOwner = mediaEventsOwner;
            this.isolateVerificationScripts = isolateVerificationScripts;
        }
    }

    public abstract static class AdSessionBase {
        public abstract void activate();
    }

    public static class AdSession extends AdSessionBase {
        /**
         * Matches from zero to 50 letters, digits or spaces when used with matches() on the whole
         * string.
         */
        public static final Pattern DETAILED_REASON_PATTERN = Pattern.compile("[A-Za-z0-9 ]{0,50}");

        public final AdSessionConfiguration configuration;
        public final Partner partner;
        public SessionStats stats;
        /**
         * The holder starts with a null referent, so getAdView returns null and SessionTracker
         * reports AD_STATE_HIDDEN. The first tick in lastStopEndsTheSharedTracking shows exactly
         * that.
         */
        public AdViewHolder adViewHolder = new AdViewHolder(null);
        public final List<Obstruction> obstructions = new ArrayList<>();
        public boolean started;
        public boolean finished;
        public boolean loadedSent;
        public boolean impressionSent;

        /**
         * Registering in allSessions happens at construction. The session joins activeSessions
         * only in activate().
         */
        public AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
            this.configuration = configuration;
            this.partner = context.partner;
            stats = new SessionStats(context.webView);
            SessionRegistry.instance.allSessions.add(this);
        }

        /** Acts once: the first active session starts the shared tracking. */
        @Override
        public void activate() {
            // A second call returns at once, so startSession goes out once per session.
            // startPublishesTheLoadedEvent calls start twice and still sees a single loaded event.
            if (started) {
                return;
            }
            started = true;
            SessionRegistry registry = SessionRegistry.instance;
            // Checked before the add; after it, the list would never be empty. With two sessions,
            // the first sees an empty list and starts the manager, and the second sees one entry
            // and does not.
            boolean first = !registry.hasActiveSessions();
            registry.activeSessions.add(this);
            if (first) {
                ViewabilityManager.getInstance().start();
            }
            JSONObject partnerJson = new JSONObject();
            JSONObject configurationJson = new JSONObject();
            try {
                partnerJson.put("name", partner.name);
                partnerJson.put("version", partner.version);
                configurationJson.put("creativeType", configuration.creativeType);
                configurationJson.put("impressionType", configuration.impressionType);
                configurationJson.put("impressionOwner", configuration.impressionOwner);
                configurationJson.put("mediaEventsOwner", configuration.mediaEventsOwner);
                configurationJson.put("isolateVerificationScripts", configuration.isolateVerificationScripts);
            } catch (JSONException e) {
                Validator.logError("startSession: JSON error", e);
            }
            // Produces omidBridge.startSession({partner},{configuration}). Enum values appear as
            // their names, as "STANDALONE" does in the tests.
            EventPublisher.instance.publish(stats.getWebView(), "startSession", partnerJson, configurationJson);
        }

        public boolean isActive() {
            // True only between activate() and the point where finished is set. A session that was
            // never activated is not active.
            return started && !finished;
        }

        public View getAdView() {
            // Returns null when the holder's referent is null or has been collected.
            return adViewHolder.get();
        }
    }

    public static class AdEvents {
        public final AdSession adSession;

        public AdEvents(AdSession adSession) {
            this.adSession = adSession;
        }
    }

    /** Holds the ad view weakly, so that a session never keeps a closed ad alive. */
    public static class AdViewHolder extends WeakReference<View> {

        public AdViewHolder(View view) {
            super(view);
        }
    }

    public static class Obstruction {
        public final WeakReference<View> viewRef;

        /**
         * Only the view is kept, and only weakly. ViewabilitySessionTest reads it back through
         * viewRef.get().
         */
        public Obstruction(View view, ObstructionReason reason, String detailedReason) {
            viewRef = new WeakReference<>(view);
        }
    }

    /** What is measured of one session; events go to the ad's WebView. */
    public static class SessionStats {
        public enum State { AD_STATE_IDLE, AD_STATE_VISIBLE, AD_STATE_HIDDEN }

        public WebView webView;
        public AdEvents adEvents;
        /**
         * Subtracted from the tick time to give setState's millis. For example, a tick at
         * 2,000,000,000 ns and a start at 1,500,000,000 ns gives 500 ms.
         */
        public long startNanos;
        /**
         * Starts as null, so the first measure of a session always counts as a change and
         * publishes one setState.
         */
        public State state;

        public SessionStats(WebView webView) {
            this.webView = webView;
        }

        public WebView getWebView() {
            return webView;
        }

        /**
         * Once webView is null, EventPublisher drops every later event for this session.
         */
        public void release() {
            webView = null;
        }
    }

    public static class EventPublisher {
        public static final EventPublisher instance = new EventPublisher();

        /** Calls the method of the ad's JavaScript measurement bridge; a null WebView gets nothing. */
        public void publish(WebView webView, String method, JSONObject... args) {
            if (webView == null) {
                return;
            }
            // Builds, for example, if(window.omidBridge!==undefined){omidBridge.setState({...})}.
            // The guard makes the script do nothing in a page without the bridge. Arguments are
            // joined with commas, so a call with none ends in "()". The result callback is null,
            // so the script's result is ignored.
            webView.evaluateJavascript("if(window.omidBridge!==undefined){omidBridge." + method + "("
                    + TextUtils.join(",", args) + ")}", null);
        }
    }

    public static class SessionRegistry {
        public static final SessionRegistry instance = new SessionRegistry();
        /**
         * Every constructed session goes here. activeSessions holds only those that have been
         * activated.
         */
        public final Collection<AdSession> allSessions = new ArrayList<>();
        public final Collection<AdSession> activeSessions = new ArrayList<>();

        /**
         * Returns the live list, not a copy. measure and onChange iterate it directly.
         */
        public Collection<AdSession> getActiveSessions() {
            return activeSessions;
        }

        public boolean hasActiveSessions() {
            return !activeSessions.isEmpty();
        }
    }

    /** Starts the shared tracking; ViewabilitySession's last stop ends it. */
    public static class ViewabilityManager {
        private static final ViewabilityManager instance = new ViewabilityManager();
        public SettingsObserver settingsObserver;

        public static ViewabilityManager getInstance() {
            return instance;
        }

        public void start() {
            // Registers for Settings.System with descendants. Settings changes then reach
            // SettingsObserver.onChange on the main handler.
            settingsObserver.context.getContentResolver()
                    .registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
            SessionTracker.instance.running = true;
            // Creates a new handler on each start. Setting it to null stops tickRunnable from
            // posting itself again.
            SessionScheduler.timerHandler = new Handler(Looper.getMainLooper());
            // The first tick is posted rather than run here, so nothing is measured until the main
            // looper next runs. The test idles the looper before it checks the state.
            SessionScheduler.timerHandler.post(SessionScheduler.tickRunnable);
        }
    }

    /** Publishes the device volume to the active sessions when the system settings change. */
    public static class SettingsObserver extends ContentObserver {
        public final Context context;

        public SettingsObserver(Context context) {
            // Built on SessionScheduler.mainHandler, so onChange is delivered on the main thread.
            super(SessionScheduler.mainHandler);
            this.context = context;
        }

        @Override
        public void onChange(boolean selfChange) {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // The volume is a fraction of the maximum. For example, 7 of 15 gives about 0.467. A
            // maximum of 0 gives 0 instead of dividing by zero.
            double volume = max > 0 ? (double) audio.getStreamVolume(AudioManager.STREAM_MUSIC) / max : 0;
            JSONObject volumeJson = new JSONObject(Collections.singletonMap("volume", volume));
            // The same JSON, for example {"volume":0.467}, goes to each active session's WebView.
            for (AdSession session : SessionRegistry.instance.getActiveSessions()) {
                EventPublisher.instance.publish(session.stats.getWebView(), "setDeviceVolume", volumeJson);
            }
        }
    }

    /** Ticks the shared tracking on the main thread. */
    public static class SessionScheduler {
        /**
         * 200 ms, so about five ticks a second while tracking runs.
         */
        public static final long TICK_MILLIS = 200;
        public static final SessionScheduler instance = new SessionScheduler();
        public static final Handler mainHandler = new Handler(Looper.getMainLooper());
        public static Handler timerHandler;
        public static final Runnable tickRunnable = new Runnable() {
            @Override
            public void run() {
                // Taken before measuring, so setState's millis use this tick's time.
                instance.lastTickNanos = System.nanoTime();
                SessionTracker.instance.measure();
                for (Runnable callback : instance.callbacks) {
                    callback.run();
                }
                // Reposts only while timerHandler is set. Clearing it ends the loop after the
                // current tick.
                if (timerHandler != null) {
                    timerHandler.postDelayed(this, TICK_MILLIS);
                }
            }
        };

        /** Run after each tick's measuring. */
        public final List<Runnable> callbacks = new ArrayList<>();
        /** When the last tick ran; kept until the next. */
        public long lastTickNanos;
    }

    /** Measures each active session's ad view while the shared tracking runs. */
    public static class SessionTracker {
        public static final SessionTracker instance = new SessionTracker();
        /**
         * While false, measure returns at once even if ticks still fire.
         */
        public boolean running;

        public void measure() {
            if (!running) {
                return;
            }
            for (AdSession session : SessionRegistry.instance.getActiveSessions()) {
                View view = session.getAdView();
                // isShown is false for a detached view or one with a hidden ancestor, so such an
                // ad counts as AD_STATE_HIDDEN.
                SessionStats.State state = view != null && view.isShown()
                        ? SessionStats.State.AD_STATE_VISIBLE : SessionStats.State.AD_STATE_HIDDEN;
                SessionStats stats = session.stats;
                // Only changes are published; visible followed by visible sends nothing.
                if (state != stats.state) {
                    stats.state = state;
                    JSONObject change = new JSONObject();
                    try {
                        change.put("state", state);
                        // Nanoseconds to milliseconds: (2,000,000,000 − 1,500,000,000) / 1,000,000
                        // = 500.
                        change.put("millis", (SessionScheduler.instance.lastTickNanos - stats.startNanos) / 1000000);
                    } catch (JSONException e) {
                        Validator.logError("setState: JSON error", e);
                    }
                    EventPublisher.instance.publish(stats.getWebView(), "setState", change);
                }
            }
        }
    }

    /** Posted on the main thread after the last stop: resets what the scheduler keeps between ticks. */
    public static class SessionCleanupTask implements Runnable {
        public final SessionScheduler scheduler;

        public SessionCleanupTask(SessionScheduler scheduler) {
            this.scheduler = scheduler;
        }

        @Override
        public void run() {
            scheduler.lastTickNanos = 0;
        }
    }

    public static class Validator {

        /**
         * Throws IllegalArgumentException carrying the given message when value is null.
         */
        public static void notNull(Object value, String message) {
            if (value == null) {
                throw new IllegalArgumentException(message);
            }
        }

        public static void checkSessionState(AdSession session) {
            // Any call on a finished session throws IllegalStateException.
            if (session.finished) {
                throw new IllegalStateException("AdSession is finished");
            }
        }

        public static void checkLoadedAllowed(AdSession session) {
            checkNativeImpressionOwner(session, "Loaded event");
        }

        public static void checkImpressionAllowed(AdSession session) {
            checkNativeImpressionOwner(session, "Impression event");
        }

        /**
         * Loaded and impression events are allowed only for a NATIVE impression owner. For NONE
         * this throws, for example "Impression event is only for a native impression owner".
         */
        private static void checkNativeImpressionOwner(AdSession session, String event) {
            if (session.configuration.impressionOwner != ImpressionOwner.NATIVE) {
                throw new IllegalStateException(event + " is only for a native impression owner");
            }
        }

        public static void logError(String message, Exception e) {
            // Logs under the tag "Viewability", with the exception's stack trace.
            Log.e("Viewability", message, e);
        }
    }
}
