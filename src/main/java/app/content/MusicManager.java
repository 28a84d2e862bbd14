/*
 * Plays looping background music through one process-wide instance that is driven by a bit set of
 * pause reasons. Music fades in only when no reason is set, and fades out as soon as the first
 * reason appears. Callers, the audio-focus listener and the process lifecycle change reasons
 * through setPauseFlag, which hands applyPauseFlag to TaskRunner.runOnHandler with a main-looper
 * handler. Fades run on a shared daemon Timer that steps a 0–100 level under the players lock.
 * While audio focus is the only reason left, a focus request is retried on that handler.
 */
package app.content;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.syvorio.jigsawgenius.R;

import app.util.TaskRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Deprecation warnings are silenced for the pre-O requestAudioFocus call that takes a stream type
 * and a listener.
 */
@SuppressWarnings("deprecation")
public class MusicManager implements DefaultLifecycleObserver {

    /**
     * Volatile, so the double-checked locking in getInstance does not publish a partly built
     * instance.
     */
    private static volatile MusicManager instance;

    /**
     * Players are cached by track number and reused on later plays. The map is also the lock for
     * the level, fade direction and track fields, because fade ticks run on the Timer thread.
     */
    private final Map<Integer, MediaPlayer> players = new HashMap<>();
    private final Context appContext;
    /**
     * -1 means no current track. fadeOut resets it as soon as a fade starts, not when the fade
     * ends, so a new play request is accepted mid-fade.
     */
    private int currentTrack = -1;
    /**
     * The track resumed when switchTrack is asked for track -1.
     */
    private int previousTrack = -1;
    /**
     * Direction of the latest fade. A running fade task cancels itself on its next tick once this
     * no longer matches its own direction, which is how a fade-in stops a fade-out and the
     * reverse.
     */
    private volatile boolean fadingIn;
    private Timer fadeTimer = null;
    /**
     * Level from 0 to 100, shared by all players, so a new fade on a cached player starts from
     * wherever the previous fade stopped.
     */
    private int volume;
    private AudioManager audioManager = null;
    private final Handler handler;
    // initially paused: user disabled (until the setting is read) and audio focus loss
    private int pauseFlags = 129;

    private static int requestedTrack;
    private static int fadeDuration;

    /**
     * Kept as one Runnable object so that removeCallbacks can cancel a pending focus retry.
     */
    private final Runnable focusRunnable = () -> requestFocus();

    /**
     * A brief loss sets the transient mask and a lasting loss sets the plain loss mask; either
     * clears the other, because the two loss bits are kept exclusive. Neither schedules a focus
     * request, so the other app keeps its audio until focus returns or the flags change again.
     */
    private final AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    setPauseFlag(PauseFlags.AUDIO_FOCUS_LOSS_MASK | PauseFlags.AUDIO_FOCUS_LOSS_TRANSIENT_MASK, false);
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // A duckable loss is treated like any transient loss: music pauses rather than
                // playing quieter.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    setFocusLossFlag(PauseFlags.AUDIO_FOCUS_LOSS_TRANSIENT_MASK);
                    break;

                // Any other change, including a permanent AUDIOFOCUS_LOSS, counts as a lasting
                // loss.
                default:
                    setFocusLossFlag(PauseFlags.AUDIO_FOCUS_LOSS_MASK);
                    break;
            }
        }
    };

    /**
     * Removing focusRunnable after applyPauseFlag cancels the retry it may just have posted for a
     * lone loss flag. After a loss reported by the system, music therefore returns through the
     * listener's AUDIOFOCUS_GAIN case or a later flag change.
     */
    private void setFocusLossFlag(final int lossFlag) {
        TaskRunner.runOnHandler(handler, () -> {
            applyPauseFlag(lossFlag, true);
            handler.removeCallbacks(focusRunnable);
        });
    }

    public abstract static class PauseFlags {
        private static final int[] flagValues = {1, 2, 4, 8, 16, 32, 64, 128, 256};
        /**
         * Receives the whole flag set from applyPauseFlag, so it is true only when audio focus is
         * the one remaining reason.
         */
        static boolean isLossFlag(int flag) {
            return (flag == PauseFlags.AUDIO_FOCUS_LOSS_MASK ||
                    flag == PauseFlags.AUDIO_FOCUS_LOSS_TRANSIENT_MASK);
        }

        /**
         * Each reason is one bit, so several can be set at once; music plays only when none is
         * set.
         */
        static final int USER_DISABLED = 1;
        static final int VIEWER_HIDDEN = 4;
        static final int INTERSTITIAL_AD_MASK = 8;
        static final int REWARDED_AD_MASK = 16;
        static final int DIALOG_VISIBLE_MASK = 32;
        static final int AUDIO_FOCUS_LOSS_MASK = 128;
        static final int AUDIO_FOCUS_LOSS_TRANSIENT_MASK = 256;
    }

    /**
     * Keeps the application context, so an Activity passed to getInstance is not retained, and
     * registers for process-wide start and stop events.
     */
    private MusicManager(Context context) {
        appContext = context.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * The first caller's context creates the instance; contexts passed on later calls are ignored.
     */
    public static MusicManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MusicManager.class) {
                if (instance == null) {
                    instance = new MusicManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Reached only through runOnHandler from setPauseFlag and setFocusLossFlag, and it is the only
     * code that changes pauseFlags after construction.
     */
    private void applyPauseFlag(int pauseFlag, boolean set) {

        int oldFlags = pauseFlags;
        // Setting or clearing one loss mask first clears both, which keeps them exclusive. The
        // combined mask passed on a gain skips this step and simply clears both bits.
        if (pauseFlag == PauseFlags.AUDIO_FOCUS_LOSS_MASK ||
                pauseFlag == PauseFlags.AUDIO_FOCUS_LOSS_TRANSIENT_MASK) {
            pauseFlags = pauseFlags & ~(PauseFlags.AUDIO_FOCUS_LOSS_MASK | PauseFlags.AUDIO_FOCUS_LOSS_TRANSIENT_MASK);
        }
        if (set) {
            pauseFlags = pauseFlags | pauseFlag;
        } else {
            pauseFlags = pauseFlags & ~pauseFlag;
        }
        handler.removeCallbacks(focusRunnable);
        // An unchanged set normally needs nothing. A lone loss flag passes through anyway, so that
        // a repeated failure schedules the next retry. Example: flags are 128, requestFocus fails,
        // setting 128 again leaves 128, and another request is posted 250 ms later.
        if (oldFlags == pauseFlags && !PauseFlags.isLossFlag(pauseFlags)) {
            return;
        }

        // Only the first reason fades music out; adding more reasons to a non-zero set changes
        // nothing audible. A dialog, the user setting or a lasting loss alone gets 500 ms, while
        // other reasons such as a hidden viewer, an ad or a transient loss get 1200 ms.
        if (oldFlags == 0) {
            int fadeMillis;
            if (pauseFlags == PauseFlags.DIALOG_VISIBLE_MASK ||
                    pauseFlags == PauseFlags.USER_DISABLED ||
                    pauseFlags == PauseFlags.AUDIO_FOCUS_LOSS_MASK) {
                fadeMillis = 500;
            } else {
                fadeMillis = 1200;
            }
            fadeOutAll(fadeMillis);
        }

        // Worked start-up: flags begin at 129, and clearing USER_DISABLED leaves 128, which posts
        // a focus request after 250 ms. If that request is granted, both loss bits clear, flags
        // reach 0 and track 1 fades in over 1200 ms.
        if (pauseFlags == 0) {
            playWithFade(1, 1200);
        } else if (pauseFlags == PauseFlags.AUDIO_FOCUS_LOSS_MASK) {
            handler.postDelayed(focusRunnable, 250);
        } else if (pauseFlags ==  PauseFlags.AUDIO_FOCUS_LOSS_TRANSIENT_MASK) {
            handler.postDelayed(focusRunnable, 30000);
        }
    }

    public void setPauseFlag(final int pauseFlag, final boolean set) {
        TaskRunner.runOnHandler(handler, () -> applyPauseFlag(pauseFlag, set));
    }

    /**
     * Maps the level onto the curve 1 - ln(100 - level) / ln(100), so early steps stay quiet and
     * the last ones rise fast. Level 50 gives about 0.15, 90 gives 0.5 and 98 gives about 0.85.
     */
    private void adjustVolume(MediaPlayer player, int increment) {
        synchronized (players) {
            volume = volume + increment;
            if (volume < 0) {
                volume = 0;
            } else if (volume > 100) {
                volume = 100;
            }

            float currentVolume = 1 - (float) Math.log(100 - volume) / (float) Math.log(100);

            // At level 100 the log of 0 is negative infinity, which makes the result positive
            // infinity; this clamp turns it into 1.0.
            if (currentVolume < 0) {
                currentVolume = 0.0f;
            } else if (currentVolume > 1.0f) {
                currentVolume = 1.0f;
            }
            try {
                player.setVolume(currentVolume, currentVolume);
            } catch (IllegalStateException e) {
                Log.e("MusicManager", "updateVolume: Illegal state exception");
            }
        }
    }

    /**
     * Starts the player and raises the level by 2 per tick until it reaches 100. A duration of
     * zero or less jumps straight to full volume.
     */
    private void fadeIn(MediaPlayer player, int duration) {

        synchronized (players) {
            if (duration <= 0) {
                volume = 100;
            }

            adjustVolume(player, 0);
            fadingIn = true;
            if (!player.isPlaying()) {
                player.start();
            }

            if (duration > 0) {
                // Fifty steps of 2 cover 0 to 100, so each tick lasts about duration/50 ms; for
                // example, 1200 gives 24 ms. Durations under 100 give 0 through integer division
                // and are clamped to 1 ms.
                int msDelay = ((duration / 100) * 2);
                if (msDelay == 0) {
                    msDelay = 1;
                }

                TimerTask fadeInComplete = new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (players) {
                            if (!fadingIn || players.isEmpty()) {
                                cancel();
                            } else {
                                if (!player.isPlaying()) {
                                    player.start();
                                }

                                adjustVolume(player, 2);
                                if (volume == 100) {
                                    cancel();
                                }
                            }
                        }
                    }
                };

                if (fadeTimer == null) {
                    fadeTimer = new Timer(true);
                }
                fadeTimer.schedule(fadeInComplete, msDelay, msDelay);
            }
        }
    }

    /**
     * Lowers the level by 2 per tick and pauses the player at 0; with a duration of zero or less
     * it sets level 0 and pauses at once. Track bookkeeping happens immediately, not when the fade
     * finishes.
     */
    private void fadeOut(MediaPlayer player, int duration) {

        synchronized (players) {
            if (duration <= 0) {
                volume = 0;
            }

            adjustVolume(player, 0);
            fadingIn = false;

            if (duration > 0) {

                TimerTask fadeOutComplete = new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (players) {
                            // If a fade-in started since, it takes over the same level, so this
                            // task stops without pausing the player.
                            if (fadingIn || players.isEmpty()) {
                                cancel();
                            } else {
                                adjustVolume(player, -2);
                                if (volume == 0) {
                                    try {
                                        if (player.isPlaying()) {
                                            player.pause();
                                        }
                                    } catch (IllegalStateException e) {
                                        Log.e("MusicManager", "pause: Illegal State Exception - " + e.getMessage());
                                    }
                                    cancel();
                                }
                            }
                        }
                    }
                };

                int msDelay = ((duration / 100) * 2);
                if (msDelay == 0) {
                    msDelay = 1;
                }

                if (fadeTimer == null) {
                    fadeTimer = new Timer(true);
                }
                fadeTimer.schedule(fadeOutComplete, msDelay, msDelay);

            } else if (player.isPlaying()) {
                player.pause();
            }
            if (currentTrack != -1) {
                previousTrack = currentTrack;
            }
            currentTrack = -1;
        }
    }

    /**
     * Affects only players that are playing at the moment of the call.
     */
    public void fadeOutAll(int duration) {
        fadeOutPlaying(duration);
    }

    private void playWithFade(int which, int fadeDuration) {
        play(which, false, fadeDuration);
    }

    private void play(int which, boolean isImmediate, int duration) {
        requestedTrack = which;
        fadeDuration = duration;
        switchTrack(appContext, which, isImmediate, duration);
    }

    /**
     * Acts only on an immediate switch or when no track is current; otherwise the request is
     * dropped.
     */
    private void switchTrack(Context context, int which, boolean isImmediate, int duration) {
        synchronized (players) {
            if (isImmediate || currentTrack <= -1) {
                MediaPlayer player;
                if (which == -1) {
                    which = previousTrack;
                }

                // Requesting the current track does nothing. With which and previousTrack both -1
                // and no current track, this also returns.
                if (currentTrack == which) {
                    return;
                }

                // Reached only on an immediate switch: the playing track is cut at once through a
                // zero-length fade-out.
                if (currentTrack != -1) {
                    previousTrack = currentTrack;
                    fadeOutPlaying(0);
                }

                currentTrack = which;
                player = players.get(which);
                // A cached player resumes from the current shared level, which need not be 0.
                if (player != null) {
                    fadeIn(player, duration);
                } else {
                    // Only track 1 is supported. MediaPlayer.create returns null on failure, and
                    // then no player is cached.
                    switch (which) {
                        case 1:
                            player = MediaPlayer.create(context, R.raw.music);
                            if (player == null) {
                                Log.e("MusicManager", "player was not created successfully");
                            } else {
                                players.put(which, player);
                                try {
                                    player.setLooping(true);

                                    // A new player starts at level 0, so its fade rises from
                                    // silence rather than from the level left by another player.
                                    volume = 0;
                                    fadeIn(player, duration);
                                } catch (Exception e) {
                                    Log.e("MusicManager", e.getMessage(), e);
                                }
                            }
                            break;
                        default:
                            Log.e("MusicManager", "unsupported music number - " + which);
                    }
                }
            }
        }
    }
    private void fadeOutPlaying(int duration) {
        synchronized (players) {
            for (MediaPlayer player : players.values()) {
                if (player.isPlaying()) {
                    fadeOut(player, duration);
                }
            }
        }
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    /**
     * Process start and stop clear and set VIEWER_HIDDEN, which fades music in and out as the app
     * comes and goes.
     */
    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        setPauseFlag(PauseFlags.VIEWER_HIDDEN, false);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        setPauseFlag(PauseFlags.VIEWER_HIDDEN, true);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    /**
     * Runs only through focusRunnable. It asks for permanent focus as game music and turns the
     * outcome into pause flags, and those flags then decide the next retry.
     */
    private void requestFocus() {
        int result;
        if (audioManager == null) {
            audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        }
        try {
            AudioAttributes attr = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .build();
            // From API 26 the request object delivers callbacks on the handler and accepts a
            // delayed grant; older versions use the stream-based call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(attr)
                        .setOnAudioFocusChangeListener(focusChangeListener, handler)
                        .setAcceptsDelayedFocusGain(true)
                        .build();

                result = audioManager.requestAudioFocus(audioFocusRequest);
            } else {
                result = audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (IllegalArgumentException e) {
            result = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        }
        switch (result) {
            case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                setPauseFlag(PauseFlags.AUDIO_FOCUS_LOSS_MASK | PauseFlags.AUDIO_FOCUS_LOSS_TRANSIENT_MASK, false);
                break;
            // A delayed grant counts as a transient loss and is retried after 30 s until the
            // listener reports the gain.
            case AudioManager.AUDIOFOCUS_REQUEST_DELAYED:
                setPauseFlag(PauseFlags.AUDIO_FOCUS_LOSS_TRANSIENT_MASK, true);
                break;
            // Refusal sets the lasting-loss flag. When that is the only reason, applyPauseFlag
            // posts a new attempt 250 ms later, and this repeats until focus is granted or another
            // reason appears.
            case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                setPauseFlag(PauseFlags.AUDIO_FOCUS_LOSS_MASK, true);
                break;
        }
    }
}
