package app.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.syvorio.jigsawgenius.AdsRun;
import com.syvorio.jigsawgenius.DataSingletons;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

/** The music track follows the pause reasons: the user's switch, an ad over the game, audio focus. */
@RunWith(RobolectricTestRunner.class)
public class MusicManagerTest {
    /**
     * Collects the music players the test's manager creates. Exactly one is expected throughout.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The application's own manager is switched off, so only the test's one plays.
        MusicManager.getInstance(context).setPauseFlag(1, true);
        // Runs what the flag change posted before the instance is dropped, so it cannot act later.
        shadowOf(Looper.getMainLooper()).idle();
        // The next getInstance builds a fresh manager, whose players are watched.
        DataSingletons.clear(MusicManager.class, "instance");
        AdsRun.watchMusic(players);
    }

    /** Runs the main looper for a while; the fades run on their own timer thread in real time. */
    private static void runFor(long millis) throws InterruptedException {
        // Steps in 50 ms, advancing the looper and real time together. A time that is not a
        // multiple of 50 rounds up, and 400 ms is 8 steps.
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    @Test
    public void pauseReasonsStartAndStopTheTrack() throws Exception {
        MusicManager music = MusicManager.getInstance(context);
        ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));

        // The user's setting is read at start-up (music on); focus is then asked for.
        music.setPauseFlag(1, false);
        runFor(400);
        assertEquals(1, players.size());
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());

        // An interstitial ad pauses the music, and its end resumes it.
        music.setPauseFlag(8, true);
        // 1500 ms leaves room for the fade-out to finish before the check.
        runFor(1500);
        assertFalse(player.isPlaying());
        music.setPauseFlag(8, false);
        runFor(400);
        assertTrue(player.isPlaying());

        // Losing audio focus pauses it, and focus is not asked for again while the other app
        // has it: the music comes back when focus is given back.
        assertNotNull(audio.getLastAudioFocusRequest());
        // Calls the registered focus listener directly to act as another app taking focus.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        runFor(1500);
        assertFalse(player.isPlaying());
        // Any focus request from now on would be granted.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        runFor(600);
        // Still paused, which shows focus was not asked for again. A granted request would have
        // resumed it.
        assertFalse(player.isPlaying());
        // The same listener now gets focus back.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        runFor(600);
        assertTrue(player.isPlaying());

        // The user's switch turns it off.
        music.setPauseFlag(1, true);
        runFor(1500);
        assertFalse(player.isPlaying());
        // Still one player after every pause and resume. The track is paused and resumed, never
        // rebuilt.
        assertEquals(1, players.size());
    }
}
