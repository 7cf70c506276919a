/*
 * Plays a queue of raw sound resources, named by string, one after another with a single player
 * shared across the process. play() builds the player on demand and starts the head of beepList if
 * nothing is playing. The completion listener drops the finished head and starts the next item,
 * releasing the player when the queue runs out. The head of the list is the item playing or the
 * next one due.
 */
package com.ba.beep;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.PlaybackParams;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * 蜂鸣、播放音频列表
 */

public final class BeepManager2 {

    private static final String TAG = BeepManager2.class.getSimpleName();
    private final Activity activity;
    private MediaPlayer mediaPlayer;
    List<String> beepList = new ArrayList<String>();
    public float volume = 0.1f;

    /**
     * getInstance keeps the first Activity it is given; later arguments are ignored while the
     * instance exists.
     */
    private static BeepManager2 instance;

    private BeepManager2(final Activity activity) {
        this.activity = activity;
    }

    public static BeepManager2 getInstance(final Activity activity) {
        if (instance == null) {
            instance = new BeepManager2(activity);
        }

        return instance;
    }

    public void setVolume(float volume) {
        if (volume > 1) {
            return;
        }
        if (volume < 0.1f) {
            return;
        }

        this.volume = volume;
    }

    /**
     * Volume is applied only here, so setVolume on an existing player takes effect only after the
     * player is released and built again.
     */
    public void init() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mp) {
                // Finished items are removed from the head of the list. When the queue is empty,
                // or its next item cannot be opened, the queue is cleared and the player is
                // released, and the next play() calls init() again.
                beepList.remove(0);
                if (beepList.size() > 0) {
                    try {
                        play(ResId.getRawResId(activity, beepList.get(0)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        clearBeepList();
                        release();
                    }
                } else {
                    release();
                }
            }
        });

        mediaPlayer.setVolume(volume, volume);
    }

    /**
     * 修改播放速度，低版本不支持，返回 false
     */
    private boolean setPlaySpeed(float speed) {
        // Any exception while reading or applying the parameters also gives false; mediaPlayer
        // must not be null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        boolean result = true;

        try {
            PlaybackParams params = mediaPlayer.getPlaybackParams();
            params.setSpeed(speed);
            mediaPlayer.setPlaybackParams(params);

        } catch (Exception e) {
            e.printStackTrace();

            result = false;
        }

        return result;
    }


    /**
     * 添加音频列表
     * @param isClear 是否清空之前的列表
     */
    public void addBeepList(List<String> beepList, boolean isClear) {
        // isClear replaces the queue, but an item that is playing stays at its head for the
        // completion listener to remove. Otherwise items are appended and play after whatever is
        // queued.
        if (isClear) {
            // Example: with a playing and [a, b, c] queued, adding [d] with isClear gives [a, d];
            // when nothing is playing it gives [d].
            this.beepList.subList(isPlaying() ? 1 : 0, this.beepList.size()).clear();
        }

        this.beepList.addAll(beepList);
    }

    public void clearBeepList() {
        this.beepList.clear();
    }

    public void play(int beep) {
        // An unknown ID, such as 0 from ResId, makes this throw before the try, so the caller sees
        // it; when called from the completion listener, that clears the queue and releases the
        // player.
        AssetFileDescriptor file = activity.getResources().openRawResourceFd(beep);
        try {
            // reset returns the player to its idle state, the only state in which a new data
            // source can be set; mediaPlayer must already exist, which play() ensures.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            file.close();
            mediaPlayer.prepare();

            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void play() {
        if (mediaPlayer == null) {
            init();
        }

        // While something plays, newly added items wait for the completion listener instead of
        // interrupting it.
        if (!mediaPlayer.isPlaying() && beepList.size() > 0) {
            play(ResId.getRawResId(activity, beepList.get(0)));
        }
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public boolean isPlaying() {
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }

        return false;
    }

    /**
     * Stopping does not fire the completion listener, so the stopped item stays at the head and
     * the next play() starts it again.
     */
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }
}
