/*
 * Holder that LauncherModel.create() builds for each launcher activity. Label, icon, component and
 * flags are fixed. The two launch callbacks are public fields set after construction, which UI
 * nodes invoke with the tapped view or the PiP window.
 */
package com.valdetra.launcher8.apps;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.function.Consumer;

import syu.base.PipWindow;

/**
 * One launchable app: its label, launcher activity and icon, and what a tap does, either as a
 * normal launch from a view or as a launch into the PiP window.
 */
public class AppMetaData {
    public final String mDisplayName;
    public final Drawable mIcon;
    private final ComponentName mComponentName;
    private final int mAppFlags;

    /** Starts the app from the tapped view; null for the placeholder entries. */
    public Consumer<View> mLaunchCallback;
    /** Starts the app inside the given PiP window; null for the placeholder entries. */
    public Consumer<PipWindow> mPipLaunchCallback;

    /**
     * Flags default to 0, so entries built this way always report isSystemApp() as false.
     */
    public AppMetaData(String displayName, ComponentName componentName, Drawable icon) {
        this(displayName, componentName, icon, 0);
    }

    /**
     * @param appFlags the ApplicationInfo flags of the app, read by isSystemApp()
     */
    public AppMetaData(String displayName, ComponentName componentName, Drawable icon, int appFlags) {
        mDisplayName = displayName;
        mComponentName = componentName;
        mIcon = icon;
        mAppFlags = appFlags;
    }

    public ComponentName getComponentName() {
        return mComponentName;
    }

    /**
     * Apps of the system image, updated or not, cannot be uninstalled.
     */
    public boolean isSystemApp() {
        // Either flag alone makes it true.
        return (mAppFlags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    @Override
    public String toString() {
        // Uses the component's short form, for logs.
        return "AppMetaData{" + mDisplayName + ", " + mComponentName.flattenToShortString() + "}";
    }
}
