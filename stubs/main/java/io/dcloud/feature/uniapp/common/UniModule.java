package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Stand-in for the uni-app runtime's module base class (not served by any registry). The runtime
 * creates a module, hands it its instance, and forwards the Activity's results and destruction.
 */
public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
    /** The same instance under its older name. */
    public UniSDKInstance mWXSDKInstance;

    public void setSDKInstance(UniSDKInstance instance) {
        mUniSDKInstance = instance;
        mWXSDKInstance = instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityDestroy() {
    }
}
