/*
 * Plays one raw sound resource at a time and runs vibrations through the system vibrator. Every
 * playBeepSound call releases the current player, builds and prepares a new one for the requested
 * resource, and then starts it. When playback ends, the player rewinds and the optional
 * OnBeepListener is told. Volume is applied only while a player is built, so a change takes effect
 * at the next play.
 */
package com.ba.beep;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Vibrator;

import java.io.IOException;

/**
 * 蜂鸣、震动管理
 */

public final class BeepManager {

    private static final String TAG = BeepManager.class.getSimpleName();
    int beep = R.raw.beep;
    long vibratorMilliseconds = 500L;
    public float volume = 0.1f;
    private final Activity activity;
    private MediaPlayer mediaPlayer;
    OnBeepListener onBeepListener;

    public BeepManager(final Activity activity) {
        this.activity = activity;
        this.mediaPlayer = null;
    }

    public void setBeep(int beep) {
        this.beep = beep;
    }

    /**
     * Accepts only 0.1 to 1, so 0.05 and 1.5 leave the previous volume in place.
     */
    public void setVolume(float volume) {
        if (volume > 1) {
            return;
        }
        if (volume < 0.1f) {
            return;
        }

        this.volume = volume;
    }

    public void setVibratorMilliseconds(long vibratorMilliseconds) {
        this.vibratorMilliseconds = vibratorMilliseconds;
    }

    public void setOnBeepListener(OnBeepListener onBeepListener) {
        this.onBeepListener = onBeepListener;
    }

    private MediaPlayer buildMediaPlayer(final Context context, int beep) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mp) {
                // Rewinding lets the same prepared player be started again from the beginning.
                mp.seekTo(0);

                if (onBeepListener != null) {
                    onBeepListener.onCompletion(mp);
                }
            }
        });

        // An ID with no raw resource makes this throw Resources.NotFoundException, which is not
        // caught here and reaches the caller.
        AssetFileDescriptor file = context.getResources().openRawResourceFd(beep);
        try {
            mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            file.close();
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.prepare();
            return mediaPlayer;
        } catch (IOException e) {
            mediaPlayer.release();
            return null;
        }
    }

    public void playBeepSound() {
        playBeepSound(beep);
    }

    public void playBeepSound(int beep) {
        updatePrefs(beep);

        // Null here means building failed, so nothing sounds and no error is raised.
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    public void playBeepSoundAndVibrate() {
        playBeepSound();
        playVibrate();
    }

    public void playVibrate() {
        playVibrate(vibratorMilliseconds);
    }

    /**
     * Failures, such as a missing vibrator service, are printed and do not reach the caller.
     */
    public void playVibrate(long milliseconds) {
        try {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(milliseconds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The pattern alternates wait and vibrate durations in milliseconds, starting with a wait.
     */
    public void playVibrate(long[] pattern, int repeat) {
        try {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(pattern, repeat); // repeat 为 -1 时不重复，否则从 pattern 的该下标开始重复
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isPlaying() {
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }

        return false;
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    /**
     * Afterwards isPlaying returns false and stop does nothing until the next play builds a
     * player.
     */
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * 当提示声音修改时，更新为新声音
     */
    public void updatePrefs(int beep) {
        release();

        // Lets the hardware volume keys adjust the music stream the player uses while this
        // activity is in front.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mediaPlayer = buildMediaPlayer(activity, beep);
    }

    public interface OnBeepListener {

        void onCompletion(MediaPlayer mp);
    }
}
