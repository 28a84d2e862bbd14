/*
 * Plays short game sound effects from one shared SoundPool. initSoundPool must create the pool
 * before any effect can load or play, since load, play and unload all return quietly while it is
 * null. Each enum constant then keeps its own loaded sample and last stream as static state, and a
 * global enabled flag silences play without unloading anything.
 */
package com.syvorio.jigsawgenius;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

abstract class SoundManager {

    /**
     * Sound effects that can be loaded into the shared SoundPool and played.
     */
    enum SoundEffect {
        INTRO,
        PIECE_CLICK,
        PIECE_ROTATE,
        GAME_OVER;

        /**
         * streamId holds the sample ID returned by SoundPool.load, 0 meaning nothing loaded;
         * loadedResId remembers the resource so reloading the same one is skipped.
         */
        int streamId = 0;
        int playingStreamId = 0;
        int loadedResId = 0;

        void load(Activity activity, int resId) {
            if (getSoundPool() == null || loadedResId == resId) {
                return;
            }
            // The previous sample is freed before loading a new resource; a resId of 0 or less
            // only unloads, leaving the effect silent.
            unload();
            if (resId > 0) {
                streamId = getSoundPool().load(activity, resId, 1);
                loadedResId = resId;
            }
        }

        int play() {
            return playWithVolume(1f);
        }

        int playWithVolume(float volume) {
            // Reset first so a disabled or unloaded effect reports stream 0; SoundPool.play also
            // returns 0 when it fails.
            playingStreamId = 0;
            if (isSoundEnabled() && streamId != 0 && getSoundPool() != null) {
                // Equal left and right volume, priority 0, no looping and normal playback rate.
                playingStreamId = getSoundPool().play(streamId, volume, volume, 0, 0, 1f);
            }
            return playingStreamId;
        }

        void unload() {
            if (streamId != 0 && getSoundPool() != null) {
                getSoundPool().unload(streamId);
                streamId = 0;
                loadedResId = 0;
            }
        }
    }

    private static boolean soundEnabled = true; // calling setSoundEnabled updates this.
    private static SoundPool soundPool = null; // calling initSoundPool creates this.

    static boolean isSoundEnabled() { return soundEnabled; }

    static SoundPool getSoundPool() {
        return soundPool;
    }

    static void playEffect(SoundEffect effect) {
        effect.play();
    }

    static void initSoundPool(Activity activity) {
        // Runs on every call so the volume keys adjust the music stream for this activity, even
        // when the pool already exists.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (soundPool == null) {
            AudioAttributes audioAttributes =
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
            soundPool= new SoundPool.Builder()
                    .setMaxStreams(10)
                    .setAudioAttributes(audioAttributes)
                    .build();
        }
    }

    /**
     * INTRO is not loaded here; it plays only after its own load call.
     */
    static void loadSounds(Activity activity, int clickRes, int rotateRes, int endRes) {
        SoundEffect.PIECE_CLICK.load(activity, clickRes);
        SoundEffect.PIECE_ROTATE.load(activity, rotateRes);
        SoundEffect.GAME_OVER.load(activity, endRes);
    }

    static void setSoundEnabled(boolean value) {
        soundEnabled = value;
    }
}
