/*
 * Acts as the hosting Activity for UniModules. addModule gives each module a UniSDKInstance bound
 * to this activity and keeps it in a list. Activity results, permission results and destruction
 * are then passed to every listed module, in the order the modules were added.
 */
package host;

import android.app.Activity;
import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;

/**
 * The uni-app runtime's part: the app's Activity, which hands its modules their instance and
 * forwards its results and its destruction to them.
 */
public class HostActivity extends Activity {
    private final List<UniModule> modules = new ArrayList<>();

    /**
     * Returns the module it was given, so callers can register it and keep a typed reference in
     * one expression.
     */
    public <T extends UniModule> T addModule(T module) {
        module.setSDKInstance(new UniSDKInstance(this));
        modules.add(module);
        return module;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (UniModule module : modules) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (UniModule module : modules) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        // Modules hear of the destruction before the Activity's own teardown runs.
        for (UniModule module : modules) {
            module.onActivityDestroy();
        }
        super.onDestroy();
    }
}
