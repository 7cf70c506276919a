/*
 * A uni-app module whose JavaScript methods play single sounds, two kinds of sound queue and
 * vibrations. play and stop use one reusable BeepManager; playList and stopList drive the shared
 * BeepManager2 queue; playList2 and stopList2 keep their own queue here and play it through a
 * second BeepManager. Each method stores its callback in a shared field and answers through
 * onResult with ok and msg, reporting caught failures as ok false. Options that are absent keep
 * their defaults, such as volume 0.1 and restart false.
 */
package com.ba.beep;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;

public class Manager extends UniModule {

    /**
     * Player for single sounds in play and stop.
     */
    BeepManager mManager;
    /**
     * Player for the playList2 queue, built on the first playList2 call with that call's volume.
     */
    BeepManager managerList;
    /**
     * Queue of raw resource names for playList2; its head is the item playing or the next one to
     * play.
     */
    List<String> beepList = new ArrayList<>();

    /**
     * Overwritten by every method before it reports, so onResult answers the current call.
     */
    UniJSCallback callback;

    /**
     * 播放音频列表
     * @param options beepList { restart: false }
     */
    @UniJSMethod(uiThread = true)
    public void playList(JSONObject options, UniJSCallback callback) {
        this.callback = callback;

        Activity activity = (Activity) mUniSDKInstance.getContext();
        List<String> beepList = null;
        boolean restart = false;
        float volume = 0.1f;

        try {
            if (options != null) {
                if (options.containsKey("beepList")) {
                    JSONArray array = options.getJSONArray("beepList");
                    // A beepList that fastjson cannot turn into strings is only logged, leaving
                    // the list null so the call fails with "beepList is null".
                    try {
                        beepList = JSONArray.parseArray(array.toJSONString(), String.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (options.containsKey("restart")) {
                    // A key present with a null value fails unboxing here and ends in the catch as
                    // "playList error".
                    restart = options.getBoolean("restart");
                }

                if (options.containsKey("volume")) {
                    volume = options.getFloat("volume");
                }
            }

            if (beepList == null || beepList.size() == 0) {
                onResult(false, "beepList is null");
                return;
            }

            // The list is merged first, then the volume is set, which reaches the player only when
            // BeepManager2 builds one; play() then starts the head if nothing is playing.
            BeepManager2.getInstance(activity).addBeepList(beepList, restart);
            BeepManager2.getInstance(activity).setVolume(volume);
            BeepManager2.getInstance(activity).play();

            onResult(true, "success");
        } catch (Exception e) {
            e.printStackTrace();

            onResult(false, "playList error");
            // After an error the whole shared queue is emptied, so a later call starts from an
            // empty queue.
            BeepManager2.getInstance(activity).clearBeepList();
        }
    }


    /**
     * 播放音频列表2
     */
    @UniJSMethod(uiThread = true)
    public void playList2(JSONObject options, UniJSCallback callback) {
        this.callback = callback;

        final Activity activity = (Activity) mUniSDKInstance.getContext();
        List<String> beepList = null;
        boolean restart = false;
        float volume = 0.1f;

        try {
            if (options != null) {
                if (options.containsKey("beepList")) {
                    JSONArray array = options.getJSONArray("beepList");
                    try {
                        beepList = JSONArray.parseArray(array.toJSONString(), String.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (options.containsKey("restart")) {
                    restart = options.getBoolean("restart");
                }

                if (options.containsKey("volume")) {
                    volume = options.getFloat("volume");
                }
            }

            if (beepList == null || beepList.size() == 0) {
                onResult(false, "beepList is null");
                return;
            }

            // Second list player. It keeps its own queue here and uses a BeepManager, which
            // rebuilds its player for every item. restart keeps an item that is playing at the
            // head, for the completion listener to remove.
            if (restart) {
                // Example: with a playing and [a, b] queued, restart with [c] leaves [a, c]; if
                // nothing is playing it leaves [c].
                this.beepList.subList(managerList != null && managerList.isPlaying() ? 1 : 0, this.beepList.size()).clear();
            }

            this.beepList.addAll(beepList);

            // The volume is set only when this player is first created; volume values in later
            // calls do not change it.
            if (managerList == null) {
                managerList = new BeepManager(activity);
                managerList.setVolume(volume);
                managerList.setOnBeepListener(new BeepManager.OnBeepListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // The finished item is dropped and the next one played. Once the queue is
                        // empty, playback stops and the player stays built. A next item that
                        // cannot be opened clears the queue.
                        Manager.this.beepList.remove(0);
                        if (Manager.this.beepList.size() > 0) {
                            try {
                                Manager.this.managerList.playBeepSound(ResId.getRawResId(activity, Manager.this.beepList.get(0)));
                            } catch (Exception e) {
                                e.printStackTrace();
                                Manager.this.beepList.clear();
                            }
                        }
                    }
                });
            }

            // If the player is still busy, the new items are picked up by the completion listener;
            // after stopList2 without restart, the stopped head is not playing, so it starts again
            // here.
            if (!managerList.isPlaying() && this.beepList.size() > 0) {
                managerList.playBeepSound(ResId.getRawResId(activity, this.beepList.get(0)));
            }

            onResult(true, "success");
        } catch (Exception e) {
            e.printStackTrace();

            onResult(false, "playList error");
        }
    }

    /**
     * 播放音频
     * @param options 参数
     *                 beepName 音频名称
     */
    @UniJSMethod(uiThread = true)
    public void play(JSONObject options, UniJSCallback callback) {
        this.callback = callback;

        Activity activity = (Activity) mUniSDKInstance.getContext();
        String beepName = "beep";
        float volume = 0.1f;

        try {
            if (options != null) {
                if (options.containsKey("beepName")) {
                    beepName = options.getString("beepName");
                    // An explicit null or, below, an empty name falls back to "beep".
                    if (beepName == null) {
                        beepName = "beep";
                    }
                }

                if (options.containsKey("volume")) {
                    volume = options.getFloat("volume");
                }
            }

            if (TextUtils.isEmpty(beepName)) {
                beepName = "beep";
            }

            if (mManager == null) {
                mManager = new BeepManager(activity);
            }

            // playBeepSound releases and rebuilds the player anyway, so each new play cuts off a
            // sound in progress.
            if (mManager.isPlaying()) {
                mManager.stop();
            }

            // Applied on every call, so omitting volume sets it back to 0.1; values outside 0.1 to
            // 1 keep the previous volume.
            mManager.setVolume(volume);
            // An unknown name gives ID 0, whose lookup throws inside playBeepSound and is reported
            // as "play error".
            mManager.playBeepSound(ResId.getRawResId(activity, beepName));

            onResult(true, "success");
        } catch (Exception e) {
            e.printStackTrace();

            onResult(false, "play error");
        }
    }

    /**
     * 停止音频播放
     */
    @UniJSMethod(uiThread = true)
    public void stop(UniJSCallback callback) {
        this.callback = callback;

        try {
            // Affects only the single-sound player; neither queue is touched.
            if (mManager != null) {
                if (mManager.isPlaying()) {
                    mManager.stop();
                }
            }

            onResult(true, "success");
        } catch (Exception e) {
            e.printStackTrace();

            onResult(false, "stop error");
        }
    }

    /**
     * 停止播放列表1
     */
    @UniJSMethod(uiThread = true)
    public void stopList(UniJSCallback callback) {
        this.callback = callback;

        try {
            Activity activity = (Activity) mUniSDKInstance.getContext();

            // Stops the current item without touching the queue; the next playList without restart
            // plays that head again.
            BeepManager2.getInstance(activity).stop();

            onResult(true, "success");
        } catch (Exception e) {
            e.printStackTrace();

            onResult(false, "stop error");
        }
    }

    /**
     * 停止播放列表2
     */
    @UniJSMethod(uiThread = true)
    public void stopList2(UniJSCallback callback) {
        this.callback = callback;

        try {
            if (managerList != null) {
                if (managerList.isPlaying()) {
                    managerList.stop();
                }
            }

            onResult(true, "success");
        } catch (Exception e) {
            e.printStackTrace();

            onResult(false, "stop error");
        }
    }

    /**
     * 播放震动
     * @param options repeat 震动参数
     */
    @UniJSMethod(uiThread = true)
    public void playVibrate(JSONObject options, UniJSCallback callback) {
        this.callback = callback;

        Activity activity = (Activity) mUniSDKInstance.getContext();
        // With a pattern, the default repeat of 0 loops it from the start until cancelVibrate; -1
        // plays it once.
        int repeat = 0;
        long[] pattern = null;
        float volume = 0.1f;

        try {
            if (options != null) {
                if (options.containsKey("repeat")) {
                    repeat = options.getInteger("repeat");
                }

                if (options.containsKey("volume")) {
                    volume = options.getFloat("volume");
                }

                if (options.containsKey("pattern")) {
                    try {
                        // pattern is read as a string and parsed as a JSON array of milliseconds;
                        // an unparsable value is logged and the single default vibration is used.
                        JSONArray array = JSONArray.parseArray(options.getString("pattern"));
                        pattern = new long[array.size()];
                        for (int i = 0; i < array.size(); i++) {
                            pattern[i] = array.getLongValue(i);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            // A fresh BeepManager builds no player here, so its volume has no effect on vibration
            // and there is nothing to release.
            BeepManager beepManager = new BeepManager(activity);
            beepManager.setVolume(volume);
            if (pattern != null && pattern.length > 0) {
                beepManager.playVibrate(pattern, repeat);
            } else {
                beepManager.playVibrate();
            }

            onResult(true, "success");
        } catch (Exception e) {
            e.printStackTrace();

            onResult(false, "playVibrate error");
        }
    }

    /**
     * 停止震动
     */
    @UniJSMethod(uiThread = true)
    public void cancelVibrate(UniJSCallback callback) {
        this.callback = callback;

        Activity activity = (Activity) mUniSDKInstance.getContext();

        try {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            // Cancels whatever vibration is running, including a looping pattern.
            vibrator.cancel();

            onResult(true, "success");
        } catch (Exception e) {
            e.printStackTrace();

            onResult(false, "cancelVibrate error");
        }
    }

    private void onResult(boolean ok, String msg) {
        onResult(ok, msg, null);
    }

    /**
     * data is added only for a non-null list; with no stored callback the result is dropped.
     */
    private void onResult(boolean ok, String msg, List<String> list) {
        if (callback == null) {
            return;
        }

        JSONObject result = new JSONObject();
        result.put("ok", ok);
        result.put("msg", msg);
        if (list != null) {
            result.put("data", list);
        }

        callback.invoke(result);
    }
}
