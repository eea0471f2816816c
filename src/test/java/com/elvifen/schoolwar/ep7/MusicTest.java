/*
 * Calls Ep7Audio's music methods from the test thread while the activity runs, and checks the
 * players that Robolectric's ShadowMediaPlayer records being created on the music thread. The
 * create listener collects each player and its creating thread's name; run() moves the clock and
 * then drains the music thread's looper, so work queued by a call happens only at the next run().
 * Ep7Audio.musicState packs a playing flag in bit 62 and a position in milliseconds in the low 31
 * bits.
 */
package com.elvifen.schoolwar.ep7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** Jobs 6 to 8: the engine's music calls, made as the engine makes them while the app runs. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    /**
     * The playing flag in musicState; masking with it gives either this value or 0.
     */
    private static final long PLAYING = 1L << 62;

    /**
     * Synchronized because the create listener adds from the music thread while the test thread
     * reads.
     */
    private final List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
    private final List<String> playerThreads = Collections.synchronizedList(new ArrayList<>());
    private ActivityController<Ep7Activity> app;
    /**
     * Read by the media info provider each time a player is created, so setting it before
     * musicPlay makes that player stay preparing for this many milliseconds.
     */
    private int preparation;

    @Before
    public void launch() {
        // Robolectric decodes nothing: it is told each track's length and how long it prepares.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, preparation));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            playerThreads.add(Thread.currentThread().getName());
        });
        app = Engine.launch();
    }

    @After
    public void leave() {
        Engine.close(app);
    }

    /**
     * Looks the thread up by name among live threads, so after a relaunch it finds the new one,
     * not the ended one.
     */
    private static HandlerThread musicThread() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("EP7-Music") && t.isAlive()) {
                return (HandlerThread) t;
            }
        }
        return null;
    }

    /** Lets the music thread run what is due, after moving the clock on by ms. */
    private static void run(int ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        // Advancing the main looper moves Robolectric's clock; idling the music looper then runs
        // whatever became due on it.
        shadowOf(musicThread().getLooper()).idle();
    }

    private ShadowMediaPlayer player(int index) {
        return shadowOf(players.get(index));
    }

    @Test
    public void playStartsTheTrackOnTheMusicThreadWithItsGainAndLooping() {
        // musicPlay returns at once; the player is created and started only when run() drains the
        // music thread.
        assertTrue(Ep7Audio.musicPlay("theme", 0.5f, true));
        run(0);
        assertEquals(Collections.singletonList("EP7-Music"), playerThreads);
        assertEquals(State.STARTED, player(0).getState());
        assertEquals(0.5f, player(0).getLeftVolume(), 0f);
        assertTrue(players.get(0).isLooping());
        assertEquals(PLAYING, Ep7Audio.musicState() & PLAYING);
    }

    @Test
    public void aMissingTrackOrNoNameIsRefused() {
        assertFalse(Ep7Audio.musicPlay("missing", 1f, false));
        assertFalse(Ep7Audio.musicPlay(null, 1f, false));
        // Only the missing track is logged, under the SchoolWarEP7 tag, with what=open as the
        // failing step.
        assertEquals("MUSIC_PLAYER_ERROR track=missing what=open",
                ShadowLog.getLogsForTag("SchoolWarEP7").get(0).msg);
        assertEquals(0, Ep7Audio.musicState() & PLAYING);
    }

    @Test
    public void aLaterPlayOrStopSupersedesAnEarlierOne() {
        Ep7Audio.musicPlay("theme", 1f, false);
        Ep7Audio.musicPlay("theme", 0.5f, false);
        run(0);
        // Two plays queued before the thread ran: both players are created, the first is released
        // and only the later one starts.
        assertEquals(State.END, player(0).getState());
        assertEquals(State.STARTED, player(1).getState());

        Ep7Audio.musicPlay("theme", 1f, false);
        Ep7Audio.musicStop();
        run(0);
        // A stop queued after a play releases the player it supersedes as well as the live one.
        assertEquals(State.END, player(1).getState());
        assertEquals(State.END, player(2).getState());
        assertEquals(0, Ep7Audio.musicState() & PLAYING);
    }

    @Test
    public void gainReachesTheLivePlayerAndTheOneBeingPrepared() {
        preparation = 100;
        Ep7Audio.musicPlay("theme", 1f, false);
        run(0);
        Ep7Audio.musicGain(0.25f);
        run(0);
        // With 100 ms of preparation, the gain set meanwhile is held until the player starts at
        // run(100), which then plays at 0.25.
        assertEquals(State.PREPARING, player(0).getState());
        run(100);
        assertEquals(State.STARTED, player(0).getState());
        assertEquals(0.25f, player(0).getLeftVolume(), 0f);

        Ep7Audio.musicGain(0.75f);
        run(0);
        assertEquals(0.75f, player(0).getLeftVolume(), 0f);
    }

    @Test
    public void stateReportsThePositionWhichPauseAndStopFreeze() throws InterruptedException {
        Ep7Audio.musicPlay("theme", 1f, false);
        run(0);
        run(1000);
        long playing = Ep7Audio.musicState();
        assertEquals(PLAYING, playing & PLAYING);
        long position = playing & 0x7FFFFFFFL;
        // After run(1000) the position is at least 1000 ms; the upper bound of 2000 leaves room
        // for real time passing.
        assertTrue("position " + position, position >= 1000 && position < 2000);

        Ep7Audio.musicPause(true);
        // The flag drops before run(), so musicState is updated on the caller's thread rather than
        // by the player.
        assertEquals(0, Ep7Audio.musicState() & PLAYING);
        run(0);
        assertEquals(State.PAUSED, player(0).getState());
        long paused = Ep7Audio.musicState();
        // Real sleep plus 500 ms of clock shows the paused value stays exactly equal, position
        // included.
        Thread.sleep(20);
        run(500);
        assertEquals(paused, Ep7Audio.musicState());

        Ep7Audio.musicPause(false);
        assertEquals(PLAYING, Ep7Audio.musicState() & PLAYING);
        run(0);
        assertEquals(State.STARTED, player(0).getState());

        Ep7Audio.musicStop();
        long stopped = Ep7Audio.musicState();
        assertEquals(0, stopped & PLAYING);
        run(0);
        assertEquals(State.END, player(0).getState());
        Thread.sleep(20);
        run(500);
        assertEquals(stopped, Ep7Audio.musicState());
    }

    @Test
    public void closingTheAppStopsTheMusicAndEndsItsThread() throws InterruptedException {
        Ep7Audio.musicPlay("theme", 1f, true);
        run(0);
        HandlerThread first = musicThread();
        Engine.close(app);
        // Closing the activity ends the music thread; join waits up to 5 s for it.
        first.join(5000);
        assertFalse(first.isAlive());
        assertEquals(State.END, player(0).getState());

        app = Engine.launch();
        // A relaunch starts a new music thread, and the next player is created there and starts.
        assertTrue(Ep7Audio.musicPlay("theme", 1f, true));
        run(0);
        assertNotSame(first, musicThread());
        assertEquals(State.STARTED, player(1).getState());
    }
}
