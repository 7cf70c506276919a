/*
 * Drives uni-app modules from a text file inside a Robolectric test. run() builds a resumed
 * HostActivity, registers three modules under the names the calls file uses, and passes each
 * usable line to call(). call() finds the matching annotated method by reflection and fills its
 * callback parameters with printer() callbacks. It fills the other parameters from the JSON
 * arguments in order and prints the return value or exception. After each line the main looper is
 * advanced by AFTER_CALL so that late callbacks print under that line.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.cylatra.floatweb.WebFloatModule;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.ba.beep.Manager;
import com.syvemex.uniplugin_hwscan.HWScanModule;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The example: plays the uni-app runtime under Robolectric and runs a calls file (-Dcalls, by
 * default example/calls.txt), one call a line: module, method, JSON array of the arguments that are
 * not callbacks. Prints what each callback receives, and what a method returns or throws.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /** How long the main looper runs after each call: posted work, animations, sounds. */
    static final Duration AFTER_CALL = Duration.ofSeconds(1);
    /** Length of every sound, standing in for the audio device. */
    public static final int SOUND_MILLIS = 200;

    @Test
    public void run() throws Exception {
        // Each media source gets a 200 ms length and no preparation delay, so a sound a module
        // starts can end within the looper time given after a call.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(SOUND_MILLIS, 0));
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        Map<String, UniModule> modules = new LinkedHashMap<>();
        modules.put("WebFloatModule", host.addModule(new WebFloatModule()));
        modules.put("Manager", host.addModule(new Manager()));
        modules.put("HWScanModule", host.addModule(new HWScanModule()));

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            // A limit of 3 keeps the argument array whole even when it holds spaces: `Manager play
            // ["a b", 1]` splits into Manager, play and `["a b", 1]`.
            String[] words = line.trim().split("\\s+", 3);
            // A blank line trims to a single empty word and is skipped, as is any line whose first
            // word starts with #.
            if (words.length < 2 || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            // An unknown module name yields null here, which call() reports; a line without a
            // third word calls with an empty array.
            call(modules.get(words[0]), words[0] + "." + words[1], words[1],
                    words.length > 2 ? JSON.parseArray(words[2]) : new JSONArray());
            shadowOf(Looper.getMainLooper()).idleFor(AFTER_CALL);
        }
    }

    static void call(UniModule module, String name, String methodName, JSONArray args) throws IllegalAccessException {
        if (module == null) {
            System.out.println(name + ": no such module");
            return;
        }
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(UniJSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                // next counts only non-callback arguments: for (JSONObject, UniJSCallback, int)
                // with args [{...}, 5], the object fills parameter 0, a printer fills 1 and 5
                // fills 2.
                int next = 0;
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == UniJSCallback.class) {
                        values[i] = printer(name);
                    } else if (next < args.size()) {
                        values[i] = TypeUtils.cast(args.get(next++), types[i], ParserConfig.getGlobalInstance());
                    }
                }
                try {
                    Object result = method.invoke(module, values);
                    if (method.getReturnType() != void.class) {
                        System.out.println(name + " returned " + JSON.toJSONString(result));
                    }
                } catch (InvocationTargetException e) {
                    // The cause is what the module method itself threw.
                    System.out.println(name + " threw " + e.getCause());
                } catch (IllegalArgumentException e) {
                    System.out.println(name + " threw " + e);
                }
                // Only the first annotated method with that name that getMethods() lists is
                // called.
                return;
            }
        }
        System.out.println(name + ": no such method");
    }

    /** A callback that prints what it receives, long texts such as images cut short. */
    public static UniJSCallback printer(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                String text = JSON.toJSONString(data);
                // A 1000-character image string prints as its first 300 characters followed by
                // "...".
                System.out.println(name + " callback: " + (text.length() > 300 ? text.substring(0, 300) + "..." : text));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }
}
