/*
 * Plays the game's looping background track and fades it in and out as reasons to stay silent come
 * and go. Those reasons are bits in focusFlags: the process lifecycle toggles bit 4, audio-focus
 * changes toggle bit 128, and other code toggles bits through setFocusFlag, whose updates run in
 * order on the main thread. When the bits reach zero the track is requested, and when they first
 * become non-zero every playing player fades out. Fades run as repeating tasks on one daemon Timer
 * that step a shared 0–100 volume level by 2. Player state is guarded by the players map's lock
 * because those tasks run on the timer thread.
 */
package com.syvorio.jigsawgenius.services;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import common.MainThread;

import com.syvorio.jigsawgenius.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MusicManager implements DefaultLifecycleObserver {

    private static volatile MusicManager instance;
    /**
     * Last requested track and fade length; written on every request, even when audio focus is not
     * granted and nothing plays.
     */
    private static           int        requestedTrack;
    private static           int        requestedFadeMs;
    /**
     * One MediaPlayer per track number, created on first use and reused; its monitor is the lock
     * for all playback state shared with the timer thread.
     */
    private final            Map<Integer, MediaPlayer>
                                        players = new HashMap<>();
    /**
     * -1 means nothing is active; fadeOut moves the active track into previousTrack, which a
     * request for track -1 resumes.
     */
    private                  int        activeTrack = -1;
    private                  int        previousTrack = -1;
    /**
     * Direction of the current fade: starting either direction sets it, so a running task of the
     * other direction cancels itself on its next step.
     */
    private volatile         boolean    fadingIn;
    /**
     * Shared 0–100 level for whichever player is fading; adjustVolume maps it onto the player's
     * volume.
     */
    private                  int        volumeLevel;
    private                  Timer      fadeTimer = null;
    private final            Context    context;
    private                  AudioManager audioManager = null;
    private                  boolean    focusGranted;
    /**
     * Starts at 3, so bits 1 and 2 must both be cleared through setFocusFlag before the flags can
     * reach zero and music can start.
     */
    private                  int        focusFlags = 3;

    //
    // lifecycle callbacks
    //

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // Foreground clears bit 4 and background sets it.
        setFocusFlag(4, false);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        setFocusFlag(4, true);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    //
    // member functions
    //

    // Listen to focus changes from other apps
    private final AudioManager.OnAudioFocusChangeListener
            focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Audio-focus loss codes are negative and gain codes positive, so any loss
                    // sets bit 128 and any gain clears it.
                    if (focusChange <= 0) {
                        setFocusFlag(128, true);
                    } else {
                        setFocusFlag(128, false);
                    }
                }
            };

    // Attempt to gain audio focus for music
    private boolean ensureAudioFocus() {
        // Focus is requested only once, while audioManager is still null; later calls return that
        // first answer, and later focus changes reach the music through bit 128 instead.
        if (audioManager != null) {
            return focusGranted;
        }
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        focusGranted =
                audioManager.requestAudioFocus(focusListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN)
                        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return focusGranted;
    }

    // Update the focus flags (called from msg q)
    private void updateFocusFlags(boolean set, int bitMask) {
        int oldFlags = focusFlags;
        if (set) {
            focusFlags = oldFlags | bitMask;
        } else {
            focusFlags = oldFlags & ~bitMask;
        }
        if (oldFlags != focusFlags) {
            // Music is requested only on the change to zero and faded out only on the change away
            // from zero; e.g. going from 4 to 4|128 does nothing.
            if (focusFlags == 0) {
                playTrack(1, 1200);
            } else if (oldFlags == 0) {
                // A shorter 500 ms fade when the only bit now set is 8, 16 or 128, e.g. losing
                // audio focus while the flags were 0; any other case, such as the move to
                // background setting 4, fades over 1200 ms.
                int fadeMs = (focusFlags == 8 || focusFlags == 0x10 || focusFlags == 0x80) ? 500 : 1200;
                fadeOutPlaying(fadeMs);
            }
        }
    }

    // Fade and pause specifc player (called from timer context)
    private void fadeOut(MediaPlayer player, int duration) {
        synchronized (players) {
            // A non-positive duration silences at once and pauses right away below instead of
            // scheduling a task.
            if (duration <= 0) volumeLevel = 0;
            adjustVolume(player, 0);
            // Stops any fade-in task, which checks this flag on each step.
            fadingIn = false;
            if (duration > 0) {
                TimerTask fadeOutTask = new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (players) {
                            if (!fadingIn && !players.isEmpty()) {
                                adjustVolume(player, -2);
                                if (volumeLevel == 0) {
                                    try {
                                        if (player.isPlaying()) {
                                            player.pause();
                                        }
                                    } catch (IllegalStateException e) {
                                        Log.e("MusicManager", "pause: Illegal State Exception - " +
                                                e.getMessage());
                                    }
                                    cancel();
                                }
                            } else {
                                cancel();
                            }
                        }
                    }
                };
                // Each step moves 2 of 100 levels, so the period is duration/100*2 ms with integer
                // division: 1200 ms gives 24 ms and 50 steps from full volume, 500 ms gives 10 ms;
                // anything under 100 ms would give 0 and is raised to 1. A fade starting below
                // full takes fewer steps.
                int period = (int) (duration / 100) * 2;
                if (period == 0) {
                    period = 1;
                }

                if (fadeTimer == null) {
                    // A daemon-thread timer, created on the first fade and shared by every later
                    // fade in either direction.
                    fadeTimer = new Timer(true);
                }

                fadeTimer.schedule(fadeOutTask, period, period);
            } else {
                if (player.isPlaying()) {
                    player.pause();
                }
            }

            // Remember previous active track and clear current active track
            if (activeTrack != -1) {
                // Keeps the last active track so a request for track -1 can resume it.
                previousTrack = activeTrack;
            }
            activeTrack = -1;
        }
    }

    // Fade and pause all players (called from msg q)
    private void fadeOutAll(int durationMs) {
        synchronized (players) {
            // Only players currently playing are faded; paused ones are left as they are.
            for (MediaPlayer player : players.values()) {
                if (player.isPlaying()) {
                    fadeOut(player, durationMs);
                }
            }
        }
    }

    // Main entry point to play music (called from msg q)
    private void playTrack(int track, int duration) {
        // resume is false, so the request is ignored while any track is active.
        requestTrack(track, false, duration);
    }

    // Executes track request if audio focus available (called from msg q)
    private void requestTrack(int track, boolean resume, int duration) {
        requestedTrack  = track;
        requestedFadeMs = duration;
        if (ensureAudioFocus()) {
            switchTrack(context, requestedTrack, resume, requestedFadeMs);
        }
    }

    // Fade in specified player (called from timer context)
    private void fadeIn(MediaPlayer player, int duration) {
        synchronized (players) {
            if (duration <= 0) volumeLevel = 100;
            adjustVolume(player, 0);
            fadingIn = true;
            // Playback starts at the current level before the task begins raising it.
            if (!player.isPlaying()) {
                player.start();
            }
            if (duration > 0) {
                TimerTask fadeInTask = new TimerTask() {
                    public void run() {
                        synchronized (players) {
                            if (fadingIn && !players.isEmpty()) {
                                if (!player.isPlaying()) {
                                    player.start();
                                }
                                adjustVolume(player, 2);
                                if (volumeLevel == 100) {
                                    cancel();
                                }
                            } else {
                                cancel();
                            }
                        }
                    }
                };
                int period = (int) (duration / 100) * 2;
                if (period == 0) {
                    period = 1;
                }

                if (fadeTimer == null) {
                    fadeTimer = new Timer(true);
                }

                fadeTimer.schedule(fadeInTask, period, period);
            }
        }
    }

    // Main worker function for music playback. Active track will be
    // faded out and new track faded in
    private void switchTrack(Context context, int track, boolean resume, int duration) {

        synchronized (players) {
            // Without resume a request never interrupts an active track; the fade-out branch below
            // is reached only with resume true.
            if (!resume && activeTrack > -1) {
                return;
            }

            // -1 asks for the track that was active before the last fade-out.
            if (track == -1) {
                track = previousTrack;
            }

            if (activeTrack == track) {
                return;
            }

            if (activeTrack != -1) {
                previousTrack = activeTrack;
                fadeOutAll(0);
            }

            activeTrack = track;
            MediaPlayer player = players.get(track);

            // A cached player fades in from whatever volumeLevel currently holds rather than from
            // silence.
            if (player != null) {
                fadeIn(player, duration);
                return;
            }
            // Only track 1 maps to a raw resource; any other number is logged and nothing plays.
            if (track != 1) {
                Log.e("MusicManager", "unsupported music number - " + track);
                return;
            }
            player = MediaPlayer.create(context, R.raw.game_music);

            if (player == null) {
                Log.e("MusicManager", "player was not created successfully");
                return;
            }
            players.put(track, player);
            try {
                player.setLooping(true);
                // A newly created player always fades in from silence.
                volumeLevel = 0;
                fadeIn(player, duration);
            } catch (Exception e) {
                Log.e("MusicManager", e.getMessage(), e);
            }
        }
    }

    // Callback from fade in/out timer contexts (called from timer context)
    private void adjustVolume(MediaPlayer player, int step) {
        synchronized (players) {
            volumeLevel += step;
            if (volumeLevel < 0) {
                volumeLevel = 0;
            } else if (volumeLevel > 100) {
                volumeLevel = 100;
            }
            // Logarithmic curve: level 0 gives ln100/ln100 = 1 and volume 0, level 90 gives
            // ln10/ln100 = 0.5 and volume 0.5, level 50 about 0.15; at 100 the log of 0 is
            // negative infinity, so volume becomes infinite and is clamped to 1.
            final float log1 = (float) Math.log(100 - volumeLevel) / (float) Math.log(100);
            float volume = 1 - log1;
            if (volume < 0) {
                volume = 0;
            } else if (volume > 1) {
                volume = 1;
            }
            try {
                player.setVolume(volume, volume);
            } catch (IllegalStateException e) {
                Log.e("MusicManager", "updateVolume: Illegal state exception");
            }
        }
    }

    //
    // public functions
    //

    public static MusicManager getInstance(Context ctx) {
        if (instance == null) {
            synchronized (MusicManager.class) {
                if (instance == null) {
                    instance = new MusicManager(ctx);
                }
            }
        }
        return instance;
    }

    public void setFocusFlag(int bitMask, boolean set) {
        // Posted to the main thread so flag updates from lifecycle, focus and other callers run
        // one at a time, in order.
        MainThread.post(() -> updateFocusFlags(set, bitMask));
    }

    public void fadeOutPlaying(int durationMs) {
        // Runs directly on the caller's thread, not through the main-thread queue.
        fadeOutAll(durationMs);
    }

    //
    // ctor
    //

    private MusicManager(Context context) {
        // Only the application context is kept; when the process is already started, onStart is
        // called during addObserver and clears bit 4 straight away.
        this.context = context.getApplicationContext();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }
}
