/*
 * Drives the beep module's JavaScript-facing calls inside a Robolectric activity and checks both
 * the answer each call sends and the player state it leaves. Every call answers through one
 * callback that keeps only the latest JSON in answer, so each assertion reads what the most recent
 * call sent. Sound lengths come from a media info provider set before the activity is built, and
 * playOneSound advances the main looper past one sound so a queue moves on to its next item.
 */
package com.ba.beep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.ExampleHost;
import host.HostActivity;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
    /**
     * The answer a successful call is expected to give; fastjson's JSONObject compares its inner
     * map, so key order in the parsed text does not matter.
     */
    private static final JSONObject SUCCESS = JSON.parseObject("{'ok':true,'msg':'success'}");

    private HostActivity host;
    private Manager manager;
    /**
     * Overwritten by every invoke, so a call that sends nothing leaves the previous answer in
     * place.
     */
    private JSONObject answer;
    private final UniJSCallback callback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            answer = (JSONObject) data;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }
    };

    @Before
    public void setUp() {
        // Set before the activity and module exist, so every source Robolectric's MediaPlayer
        // opens reports a length of SOUND_MILLIS and no preparation delay, and playback ends
        // exactly when the looper's clock passes that length.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(ExampleHost.SOUND_MILLIS, 0));
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        manager = host.addModule(new Manager());
    }

    /** Lets one sound play to its end. */
    private static void playOneSound() {
        // The extra 10 ms leaves the clock strictly past one sound's end, so the completion queued
        // for that moment has run on the main looper before this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ExampleHost.SOUND_MILLIS + 10));
    }

    @Test
    public void playPlaysTheBeepAndStopStopsIt() {
        manager.play(JSON.parseObject("{'volume':0.5}"), callback);
        assertEquals(SUCCESS, answer);
        assertTrue(manager.mManager.isPlaying());
        assertEquals(0.5f, manager.mManager.volume, 0f);

        manager.stop(callback);
        assertEquals(SUCCESS, answer);
        assertFalse(manager.mManager.isPlaying());
    }

    @Test
    public void playAnswersAnUnknownSoundWithAnError() {
        manager.play(JSON.parseObject("{'beepName':'nope'}"), callback);

        assertEquals(JSON.parseObject("{'ok':false,'msg':'play error'}"), answer);
    }

    @Test
    public void playListPlaysItsQueueInOrderOnTheSharedPlayer() {
        // playList works on the instance getInstance gives for this activity, so fetching it here
        // lets the test watch the same player.
        BeepManager2 player = BeepManager2.getInstance(host);

        manager.playList(JSON.parseObject("{'beepList':['beep','beep'],'restart':true}"), callback);
        assertEquals(SUCCESS, answer);
        assertTrue(player.isPlaying());
        // The queue counts the item now playing: 2 while the first sound plays, 1 during the
        // second, 0 once both have ended.
        assertEquals(2, player.beepList.size());
        playOneSound();
        assertTrue(player.isPlaying());
        assertEquals(1, player.beepList.size());
        playOneSound();
        assertFalse(player.isPlaying());
        assertEquals(0, player.beepList.size());

        // Without restart, a list given to an idle player starts at once.
        manager.playList(JSON.parseObject("{'beepList':['beep']}"), callback);
        assertTrue(player.isPlaying());
        manager.stopList(callback);
        assertEquals(SUCCESS, answer);
        assertFalse(player.isPlaying());

        // A restart while an item plays lets it finish, then plays the whole new queue; an item
        // that cannot be opened ends the queue.
        manager.playList(JSON.parseObject("{'beepList':['beep'],'restart':true}"), callback);
        manager.playList(JSON.parseObject("{'beepList':['beep','nope'],'restart':true}"), callback);
        // Trace: the first 'beep' ends and the new queue of 2 starts with its own 'beep'; when
        // that ends, 'nope' fails to open, so the size drops to 0 with nothing playing.
        playOneSound();
        assertTrue(player.isPlaying());
        assertEquals(2, player.beepList.size());
        playOneSound();
        assertFalse(player.isPlaying());
        assertEquals(0, player.beepList.size());
    }

    @Test
    public void playList2PlaysTheSecondQueueInOrder() {
        manager.playList2(JSON.parseObject("{'beepList':['beep','beep']}"), callback);
        assertEquals(SUCCESS, answer);
        // playList2 plays on the module's own managerList and beepList rather than the shared
        // player, yet counts the same way: 2, then 1, then 0.
        assertTrue(manager.managerList.isPlaying());
        assertEquals(2, manager.beepList.size());
        playOneSound();
        assertTrue(manager.managerList.isPlaying());
        assertEquals(1, manager.beepList.size());
        playOneSound();
        assertFalse(manager.managerList.isPlaying());
        assertEquals(0, manager.beepList.size());

        manager.playList2(JSON.parseObject("{'beepList':['beep']}"), callback);
        assertTrue(manager.managerList.isPlaying());
        manager.stopList2(callback);
        assertEquals(SUCCESS, answer);
        assertFalse(manager.managerList.isPlaying());

        // Same restart case as for the shared player: the playing item finishes, then the new
        // 'beep' plays with 2 queued and 'nope' ends the queue.
        manager.playList2(JSON.parseObject("{'beepList':['beep'],'restart':true}"), callback);
        manager.playList2(JSON.parseObject("{'beepList':['beep','nope'],'restart':true}"), callback);
        playOneSound();
        assertTrue(manager.managerList.isPlaying());
        assertEquals(2, manager.beepList.size());
        playOneSound();
        assertFalse(manager.managerList.isPlaying());
        assertEquals(0, manager.beepList.size());
    }

    @Test
    public void emptyListsAreRefused() {
        JSONObject refused = JSON.parseObject("{'ok':false,'msg':'beepList is null'}");

        manager.playList(JSON.parseObject("{'beepList':[]}"), callback);
        assertEquals(refused, answer);
        // Cleared so the next check proves playList2 answered, rather than reading the previous
        // refusal.
        answer = null;
        manager.playList2(null, callback);
        assertEquals(refused, answer);
    }

    @Test
    public void playVibrateVibratesAndCancelVibrateStops() {
        ShadowVibrator vibrator = shadowOf((Vibrator) host.getSystemService(Context.VIBRATOR_SERVICE));

        // Options without a pattern give one 500 ms vibration.
        manager.playVibrate(new JSONObject(), callback);
        assertEquals(SUCCESS, answer);
        assertTrue(vibrator.isVibrating());
        assertEquals(500L, vibrator.getMilliseconds());

        // A pattern is passed on as given; on Android a repeat of -1 plays it once without
        // repeating.
        manager.playVibrate(JSON.parseObject("{'pattern':[0,100,50,100],'repeat':-1}"), callback);
        assertArrayEquals(new long[]{0, 100, 50, 100}, vibrator.getPattern());
        assertEquals(-1, vibrator.getRepeat());

        manager.cancelVibrate(callback);
        assertEquals(SUCCESS, answer);
        assertFalse(vibrator.isVibrating());
    }
}
