/*
 * Forwards audio focus, route and lifecycle events to native code as a kind code plus a value, and
 * plays music from assets on a music thread. configure must run first: until it does, request does
 * nothing and musicPlay returns false. On the main thread, focus is requested while resumed, and a
 * failed request or a permanent loss is retried every 5 s until focus is held or onStop runs.
 * Music calls bump a generation counter under musicLock, so a setup that has been superseded drops
 * its player. A sampler polls the player every 250 ms into volatile fields, which musicState
 * extrapolates without touching the player.
 */
package com.elvifen.schoolwar.ep7;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * EP7 Android audio: focus and route notifications are forwarded to native
 * code, and music is played from assets on a dedicated music thread. The
 * playback position is sampled there into volatile fields that other
 * threads read without touching the player.
 */
public final class Ep7Audio {
    private static final String TAG = "SchoolWarEP7";

    /** Event kinds passed to nativeAudioFocus. */
    static final int KIND_REQUEST = 1;
    /**
     * With KIND_REQUEST the value is the requestAudioFocus result, and with KIND_CHANGE it is the
     * focus change code; this class sends every other kind with 0.
     */
    static final int KIND_CHANGE = 2;
    static final int KIND_ROUTE = 3;
    static final int KIND_RETRY = 4;
    static final int KIND_STOP = 5;
    static final int KIND_START = 6;

    /**
     * These stay null until configure runs; musicPlay opens assets through app, and request and
     * onStop skip focus calls while audio is null.
     */
    private static Context app;
    private static AudioManager audio;
    private static boolean debuggable;

    /**
     * Receives 0 for a rate or buffer size that the platform does not report or that fails to
     * parse, and 1 or 0 for the debuggable flag.
     */
    static native void nativeAudioConfig(int sampleRate,
                                         int framesPerBuffer, int debugBuild);

    /** Reads the output properties once and passes them to native code. */
    static void configure(Activity activity) {
        app = activity.getApplicationContext();
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int rate = 0;
        int frames = 0;
        // The same flag decides in onStart whether the test broadcast receivers are registered.
        debuggable =
                (activity.getApplicationInfo().flags
                        & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // The two parses fail separately: if the rate reads "48000" and the buffer size is not a
        // number, rate keeps 48000, parseInt throws for the buffer size, and frames stays 0.
        try {
            String r = audio.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            String f = audio.getProperty(
                    AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            rate = r != null ? Integer.parseInt(r.trim()) : 0;
            frames = f != null ? Integer.parseInt(f.trim()) : 0;
        } catch (RuntimeException e) {
            Log.w(TAG, "AUDIO_OUTPUT state=config why=property");
        }
        // Called on every path, so native code receives a configuration even when neither property
        // could be read.
        nativeAudioConfig(rate, frames, debuggable ? 1 : 0);
    }

    // ---- focus request and automatic retry -------------------------------

    private static AudioFocusRequest focusRequest;
    /**
     * resumed is true from requestFocus until onStop and gates every retry; retryPending is true
     * while the retry runnable is queued on the main handler.
     */
    private static boolean resumed;
    private static boolean retryPending;
    private static boolean focusHeld;

    /**
     * Only a permanent loss schedules a retry; a transient loss just clears focusHeld, and other
     * codes such as a duckable loss leave it unchanged. Every code is still forwarded as
     * KIND_CHANGE.
     */
    private static final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int change) {
                    if (change == AudioManager.AUDIOFOCUS_GAIN) {
                        focusHeld = true;
                        cancelRetry();
                    } else if (change == AudioManager.AUDIOFOCUS_LOSS) {
                        focusHeld = false;
                        scheduleRetry();
                    } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        focusHeld = false;
                    }
                    nativeAudioFocus(KIND_CHANGE, change);
                }
            };

    /** Delay before an automatic focus retry. */
    private static final long RETRY_MS = 5000;

    /**
     * Clears retryPending before calling request so a further failure can queue the next attempt.
     * Repeated failures therefore give one try every 5000 ms while resumed. The checks are
     * repeated because onStop or a gain may land during the delay.
     */
    private static final Runnable retry = new Runnable() {
        public void run() {
            retryPending = false;
            if (!resumed || focusHeld) {
                return;
            }
            nativeAudioFocus(KIND_RETRY, 0);
            request();
        }
    };

    /**
     * Sets resumed before requesting, because scheduleRetry ignores a failed request while resumed
     * is false.
     */
    static void requestFocus(Activity activity) {
        resumed = true;
        request();
    }

    /**
     * A DELAYED result schedules no retry, since the grant arrives later through the listener as
     * AUDIOFOCUS_GAIN; a failure or exception schedules one. native code is told the result only
     * after focusHeld and the retry state are updated.
     */
    private static void request() {
        if (audio == null) {
            return;
        }
        int result;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Built once and reused, because onStop must pass this same object to
                // abandonAudioFocusRequest.
                if (focusRequest == null) {
                    AudioAttributes attrs = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();
                    // On API 26 and later, focus changes are delivered on the main handler, the
                    // same thread that runs the retry runnable.
                    focusRequest = new AudioFocusRequest
                            .Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(attrs)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(focusListener, main)
                            .build();
                }
                result = audio.requestAudioFocus(focusRequest);
            } else {
                result = audio.requestAudioFocus(focusListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "AUDIO_FOCUS state=denied by=android why=exception");
            // An exception counts as a failed request, so it also gets an automatic retry.
            result = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        }
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            focusHeld = true;
            cancelRetry();
        } else if (result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
            focusHeld = false;
        } else {
            focusHeld = false;
            scheduleRetry();
        }
        nativeAudioFocus(KIND_REQUEST, result);
    }

    /**
     * Keeps at most one retry queued, and queues none once onStop has cleared resumed.
     */
    private static void scheduleRetry() {
        if (!resumed || retryPending) {
            return;
        }
        retryPending = true;
        main.postDelayed(retry, RETRY_MS);
    }

    /**
     * Removing callbacks when nothing is queued has no effect, so gain paths call this
     * unconditionally.
     */
    private static void cancelRetry() {
        retryPending = false;
        main.removeCallbacks(retry);
    }

    /**
     * Player-initiated retry. Runs on the main thread, cancels any pending
     * automatic retry and requests focus again if it is not held.
     */
    public static void retryFocus() {
        // Posted to the main thread so its checks run in order with the retry runnable and with
        // focus callbacks delivered there.
        main.post(new Runnable() {
            public void run() {
                if (!resumed || focusHeld) {
                    return;
                }
                // Drops any queued automatic retry so a second request does not follow shortly
                // after this one.
                cancelRetry();
                nativeAudioFocus(KIND_RETRY, 0);
                request();
            }
        });
    }

    // ---- route and debug observers, released in onStop --------------------

    private static BroadcastReceiver noisy;
    /**
     * testFocus and testRoute stay null in non-debuggable builds; unregister skips null fields.
     */
    private static BroadcastReceiver testFocus;
    private static BroadcastReceiver testRoute;

    /**
     * Test actions for injecting focus and route events; their receivers
     * are registered only in debuggable builds.
     */
    static final String ACTION_TEST_FOCUS = "com.example.schoolwar.ep7.TEST_FOCUS";
    static final String ACTION_TEST_ROUTE = "com.example.schoolwar.ep7.TEST_ROUTE";

    /**
     * The null checks keep a second onStart without an onStop from registering a receiver twice.
     */
    static void onStart(Activity activity) {
        nativeAudioFocus(KIND_START, 0);
        if (noisy == null) {
            noisy = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    nativeAudioFocus(KIND_ROUTE, 0);
                }
            };
            // Unplugging headphones or a similar route change is reported to native code as
            // KIND_ROUTE with value 0.
            register(activity, noisy,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                    false);
        }
        // Debug focus injection: a non-zero "state" extra is handled like a
        // real focus change.
        if (debuggable && testFocus == null) {
            testFocus = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // A missing extra defaults to AUDIOFOCUS_NONE and is ignored. Other values go
                    // through focusListener, so focusHeld and retry scheduling change as for a
                    // real event; for example, AUDIOFOCUS_LOSS clears focusHeld and queues a
                    // retry.
                    int change = intent.getIntExtra("state",
                            AudioManager.AUDIOFOCUS_NONE);
                    Log.i(TAG, "AUDIO_FOCUS state=test value=" + change
                            + " by=android");
                    if (change != AudioManager.AUDIOFOCUS_NONE) {
                        focusListener.onAudioFocusChange(change);
                    }
                }
            };
            // Sends the same KIND_ROUTE event as the noisy receiver, so route handling can be
            // triggered without unplugging anything.
            testRoute = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    Log.i(TAG, "AUDIO_FOCUS state=test value=route by=android");
                    nativeAudioFocus(KIND_ROUTE, 0);
                }
            };
            // Registered as exported so broadcasts sent from outside the app reach them.
            register(activity, testFocus,
                    new IntentFilter(ACTION_TEST_FOCUS), true);
            register(activity, testRoute,
                    new IntentFilter(ACTION_TEST_ROUTE), true);
        }
    }

    /**
     * On API 33 and later, the flag picks RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED. A failed
     * registration is only logged; the field still holds the receiver, and its later unregister
     * throws and is swallowed.
     */
    private static void register(Activity activity, BroadcastReceiver r,
                                 IntentFilter filter, boolean exported) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(r, filter, exported
                        ? Context.RECEIVER_EXPORTED
                        : Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(r, filter);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "AUDIO_FOCUS state=receiver_failed by=android");
        }
    }

    /**
     * Always returns null so each caller clears its field in the same assignment.
     */
    private static BroadcastReceiver unregister(Activity activity,
                                                BroadcastReceiver r) {
        try {
            if (r != null) {
                activity.unregisterReceiver(r);
            }
        } catch (RuntimeException e) {
            // never registered or already gone.
        }
        return null;
    }

    /**
     * Clears resumed and cancels retries first, so no queued retry requests focus again after
     * stop. The focus listener or request object passed here is the same one used to request
     * focus. KIND_STOP goes out last, after focus is abandoned.
     */
    static void onStop(Activity activity) {
        resumed = false;
        focusHeld = false;
        cancelRetry();
        noisy = unregister(activity, noisy);
        testFocus = unregister(activity, testFocus);
        testRoute = unregister(activity, testRoute);
        if (audio != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Still null if focus was never requested on this API level.
                    if (focusRequest != null) {
                        audio.abandonAudioFocusRequest(focusRequest);
                    }
                } else {
                    audio.abandonAudioFocus(focusListener);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "AUDIO_FOCUS state=abandon_failed by=android");
            }
        }
        nativeAudioFocus(KIND_STOP, 0);
    }

    // ---- music: asset playback on the music thread ------------------------

    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Created lazily by handler(); player is swapped under musicLock, and prepared is true only
     * after onPrepared for the current generation.
     */
    private static Handler musicHandler;
    private static HandlerThread musicThread;
    private static MediaPlayer player;
    private static boolean prepared;
    private static int generation;

    /**
     * Synchronized on the class, which is the lock shutdown uses; a call after shutdown starts a
     * fresh thread.
     */
    private static synchronized Handler handler() {
        if (musicHandler == null) {
            musicThread = new HandlerThread("EP7-Music");
            musicThread.start();
            musicHandler = new Handler(musicThread.getLooper());
        }
        return musicHandler;
    }

    /**
     * Opens an .m4a asset and starts it on the music thread. The generation
     * is stamped before posting, so a later play or stop supersedes this one.
     * Returns false if the asset cannot be opened.
     */
    public static boolean musicPlay(final String name, final float gain,
                                    final boolean loop) {
        if (app == null || name == null) {
            return false;
        }
        final AssetFileDescriptor descriptor;
        try {
            // openFd works only for assets stored uncompressed; otherwise it throws and musicPlay
            // returns false.
            descriptor = app.getAssets().openFd("audio/" + name + ".m4a");
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "MUSIC_PLAYER_ERROR track=" + name + " what=open");
            return false;
        }
        final int mine;
        // For example, play A takes generation 1, then play B takes 2 before A's runnable runs;
        // A's startPlayer sees 1 != 2, releases its player and returns.
        synchronized (musicLock) {
            mine = ++generation;
            wantGain = gain;
        }
        // Returning true means only that the asset opened; later setup or prepare errors are only
        // logged.
        handler().post(new Runnable() {
            public void run() {
                startPlayer(descriptor, name, gain, loop, mine);
            }
        });
        return true;
    }

    /**
     * Runs on the music thread. It detaches the old player under the lock but releases it outside
     * the lock, and it resets the samples so musicState reports 0 and not playing until the new
     * player is sampled.
     */
    private static void startPlayer(AssetFileDescriptor descriptor,
                                    final String track,
                                    float gain,
                                    boolean loop,
                                    final int mine) {
        MediaPlayer old;
        synchronized (musicLock) {
            old = player;
            player = null;
            prepared = false;
        }
        samplePlaying = false;
        samplePosition = 0;
        sampleAt = System.nanoTime();
        if (old != null) {
            try {
                old.release();
            } catch (RuntimeException e) {
                // already released.
            }
        }
        MediaPlayer created = new MediaPlayer();
        try {
            created.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            created.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength());
            created.setLooping(loop);
            // The gain is reapplied from wantGain in onPrepared, which covers musicGain calls made
            // while preparing.
            created.setVolume(gain, gain);
            created.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                // Requires both the generation and the player identity to match. A pause requested
                // earlier leaves the player prepared but not started.
                public void onPrepared(MediaPlayer p) {
                    float gain;
                    boolean play;
                    synchronized (musicLock) {
                        if (mine != generation || player != p) {
                            return;  // superseded while preparing.
                        }
                        prepared = true;
                        gain = wantGain;
                        play = !wantPaused;
                    }
                    try {
                        p.setVolume(gain, gain);
                        if (play) {
                            p.start();
                        }
                    } catch (RuntimeException e) {
                        // released between check and start.
                    }
                    // Samples at once, so musicState reflects the start without waiting for the
                    // next 250 ms tick.
                    sample();
                }
            });
            created.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                // Log and report the error as handled.
                public boolean onError(MediaPlayer p, int what, int extra) {
                    Log.e(TAG, "MUSIC_PLAYER_ERROR track=" + track
                            + " what=" + what + " extra=" + extra);
                    return true;
                }
            });
            // The generation is checked again because musicPlay or musicStop on another thread may
            // have run while this player was being set up.
            boolean current;
            synchronized (musicLock) {
                current = mine == generation;
                if (current) {
                    player = created;
                }
            }
            if (!current) {
                // superseded before preparing.
                created.release();
                return;
            }
            // Removes any queued sampler before posting, so only one sampler chain runs.
            created.prepareAsync();
            handler().removeCallbacks(sampler);
            handler().postDelayed(sampler, SAMPLE_MS);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "MUSIC_PLAYER_ERROR track=" + track + " what=prepare");
            // Clears the fields only if they still point at this player, leaving any change made
            // by musicStop alone.
            synchronized (musicLock) {
                if (player == created) {
                    player = null;
                    prepared = false;
                }
            }
            try {
                created.release();
            } catch (RuntimeException ignore) {
            }
        } finally {
            // The descriptor is closed on every path; MediaPlayer does not need it open once
            // setDataSource has returned.
            try {
                descriptor.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Sampler: runs on the music thread and touches the player only from
     * there. Other threads read the sampled values from these fields.
     */
    private static final long SAMPLE_MS = 250;
    /**
     * samplePosition is in ms and sampleAt is the System.nanoTime of that sample; musicPause,
     * musicStop and startPlayer also write these fields.
     */
    private static volatile int samplePosition;
    private static volatile boolean samplePlaying;
    private static volatile long sampleAt;

    // At most one pending gain apply on the music thread.
    private static final AtomicBoolean gainPending = new AtomicBoolean();

    /**
     * Clears the flag before reading wantGain, so a musicGain during this run posts again. For
     * example, musicGain(0.2) then musicGain(0.5) before the run give a single setVolume(0.5).
     */
    private static final Runnable applyGain = new Runnable() {
        public void run() {
            gainPending.set(false);
            float gain;
            MediaPlayer p;
            synchronized (musicLock) {
                gain = wantGain;
                // An unprepared player is skipped; onPrepared applies wantGain to it instead.
                p = prepared ? player : null;
            }
            if (p != null) {
                try {
                    p.setVolume(gain, gain);
                } catch (RuntimeException e) {
                    // released between check and call.
                }
            }
        }
    };

    /**
     * Reposts itself every 250 ms while a player exists; the chain ends after musicStop, and
     * startPlayer starts it again.
     */
    private static final Runnable sampler = new Runnable() {
        public void run() {
            sample();
            boolean alive;
            synchronized (musicLock) {
                alive = player != null;
            }
            if (alive) {
                handler().postDelayed(this, SAMPLE_MS);
            }
        }
    };

    /**
     * Reads the player under the lock but queries it outside the lock.
     */
    private static void sample() {
        MediaPlayer p;
        synchronized (musicLock) {
            p = prepared ? player : null;
        }
        if (p == null) {
            samplePlaying = false;
            sampleAt = System.nanoTime();
            return;
        }
        try {
            boolean playing = p.isPlaying();
            int position = Math.max(0, p.getCurrentPosition());
            sampleAt = System.nanoTime();
            samplePosition = position;
            samplePlaying = playing;  // playing last: the advance reads positions
        } catch (RuntimeException e) {
            samplePlaying = false;
        }
    }

    // ---- shared music intent, kept across player swaps --------------------
    private static final Object musicLock = new Object();
    private static float wantGain = 1f;
    /**
     * Kept across player swaps, so a track started while paused is prepared but not started.
     */
    private static boolean wantPaused;

    /** Content gain, applied to the live player when it exists. */
    public static void musicGain(float gain) {
        synchronized (musicLock) {
            wantGain = gain;
        }
        // Posts only when no apply is already queued.
        if (gainPending.compareAndSet(false, true)) {
            handler().post(applyGain);
        }
    }

    /**
     * Pauses or resumes the music. The sampled position is settled to the
     * current extrapolated position right away, before the player itself
     * is paused or started on the music thread.
     */
    public static void musicPause(final boolean paused) {
        // musicState is read while samplePlaying still holds its old value, freezing the
        // extrapolated position. For example, a sample of 10000 ms taken 300 ms before a pause
        // settles to 10300. The mask drops bit 62.
        boolean settle;
        synchronized (musicLock) {
            wantPaused = paused;
            settle = prepared && player != null;
        }
        if (settle) {
            samplePosition = (int) (musicState() & 0x7FFFFFFFL);
            sampleAt = System.nanoTime();
            samplePlaying = !paused;
        }
        handler().post(new Runnable() {
            public void run() {
                MediaPlayer p;
                synchronized (musicLock) {
                    p = prepared ? player : null;
                }
                if (p == null) {
                    return;
                }
                try {
                    if (paused) {
                        // The isPlaying checks skip a pause or start that would change nothing.
                        if (p.isPlaying()) {
                            p.pause();
                        }
                    } else if (!p.isPlaying()) {
                        p.start();
                    }
                } catch (RuntimeException e) {
                    // released between check and call.
                }
                sample();
            }
        });
    }

    /**
     * Bumping the generation drops any in-flight startPlayer or onPrepared. The release runs on
     * the music thread, where the player is used. samplePosition is kept, so musicState then
     * reports the last position as not playing.
     */
    public static void musicStop() {
        MediaPlayer old;
        synchronized (musicLock) {
            generation++;
            old = player;
            player = null;
            prepared = false;
        }
        samplePlaying = false;
        if (old != null) {
            handler().post(new Runnable() {
                public void run() {
                    try {
                        old.release();
                    } catch (RuntimeException e) {
                        // already released.
                    }
                }
            });
        }
    }

    /**
     * Packed state: bit 62 playing, low 31 bits clamped position in ms
     * (~596 h). While playing, the position is extrapolated from the last
     * sample.
     */
    public static long musicState() {
        boolean playing = samplePlaying;
        long position = samplePosition;
        if (playing) {
            // For example, a position of 5000 sampled 1.5 s ago gives 6500.
            position += (System.nanoTime() - sampleAt) / 1000000L;
        }
        if (position < 0) {
            position = 0;
        } else if (position > 0x7FFFFFFFL) {
            position = 0x7FFFFFFFL;
        }
        // Bit 62 keeps the packed value positive, and bits 31 to 61 are always zero.
        return (playing ? (1L << 62) : 0L) | position;
    }

    /** Stops the music and ends the music thread. */
    static void shutdown() {
        // The release posted by musicStop is already due when quitSafely runs, so it still
        // executes, while a delayed sampler tick is discarded.
        musicStop();
        HandlerThread t;
        synchronized (Ep7Audio.class) {
            t = musicThread;
            musicThread = null;
            musicHandler = null;
        }
        if (t != null) {
            t.quitSafely();
        }
    }

    private Ep7Audio() {
    }

    static native void nativeAudioFocus(int kind, int value);
}
