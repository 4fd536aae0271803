/*
 * Keeps one loaded list of launchable activities and derives the PiP and recent lists from it.
 * Every update is a runnable posted to the main-looper handler, and any copy still pending is
 * removed first, so bursts of package broadcasts collapse into one reload. Listeners register
 * separately for each list. Only all-apps listeners get the current list when they register; the
 * others wait for the next update. Each entry's PiP launch callback records the window and
 * publishes the entry as LauncherApplication's pipApp, which hidePipWindowOf compares against when
 * that package is removed.
 */
package com.valdetra.launcher8;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.valdetra.launcher8.apps.AppMetaData;
import com.valdetra.launcher8.apps.LauncherUtils;
import com.valdetra.launcher8.apps.RecentApps;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import syu.base.PipWindow;

/**
 * The launcher's view of the installed apps: every launchable activity, the ones that may run in
 * the PiP window and the recently used ones. Lists are built and handed to listeners on the main
 * thread; each listener gets its own copy. Installs, updates and removals reload everything.
 */
public class LauncherModel {

    /**
     * Called on the main thread with a new list that the listener may keep and change.
     */
    public interface OnAppsChangedListener {
        void onChanged(List<AppMetaData> apps);
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final RecentApps mRecentApps;

    private final List<OnAppsChangedListener> mAllAppsListeners = new ArrayList<>();
    private final List<OnAppsChangedListener> mPipAppsListeners = new ArrayList<>();
    private final List<OnAppsChangedListener> mRecentAppsListeners = new ArrayList<>();

    /** Null until the first load has run. */
    private List<AppMetaData> mAllApps;

    /** The PiP window on screen, or the one last launched into; kept weakly, the fragment owns it. */
    private WeakReference<PipWindow> mPipWindow = new WeakReference<>(null);

    /**
     * Any package change reloads everything. Only a real removal, not the removal half of an
     * update flagged by EXTRA_REPLACING, hides a PiP window showing that package; the URI's
     * scheme-specific part is the package name.
     */
    private final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
                    && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
                    && intent.getData() != null) {
                hidePipWindowOf(intent.getData().getSchemeSpecificPart());
            }
            postUpdateApps();
        }
    };

    /**
     * Reloads, then derives the PiP and recent lists from the new list; the three listener groups
     * are told in that order.
     */
    private final Runnable mUpdateApps = () -> {
        mAllApps = loadAllApps();
        notifyListeners(mAllAppsListeners, mAllApps);
        notifyListeners(mPipAppsListeners, pipApps());
        notifyListeners(mRecentAppsListeners, recentApps());
    };

    /**
     * These reuse mAllApps without reloading; before the first load they deliver empty lists.
     */
    private final Runnable mUpdatePips = () -> notifyListeners(mPipAppsListeners, pipApps());

    private final Runnable mUpdateRecent = () -> notifyListeners(mRecentAppsListeners, recentApps());

    /**
     * Registers for package changes and posts the first load, so mAllApps stays null until the
     * handler runs it.
     */
    public LauncherModel(Context context) {
        mContext = context;
        mRecentApps = new RecentApps(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry package: URIs, and a filter without this scheme would match
        // none of them.
        filter.addDataScheme("package");
        // Package broadcasts come from the system, which reaches not-exported receivers too.
        ContextCompat.registerReceiver(context, mPackageReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        postUpdateApps();
    }

    /**
     * The first delivery is posted, so it arrives only if the listener is still registered then.
     * Before the first load it sends nothing, and the listener waits for mUpdateApps. Registering
     * twice keeps one entry but posts two deliveries.
     */
    public void registerOnAppsChangedListenerForAllApps(OnAppsChangedListener listener) {
        if (!mAllAppsListeners.contains(listener)) {
            mAllAppsListeners.add(listener);
        }
        // A new listener gets the current list at once (after the first load).
        mHandler.post(() -> {
            if (mAllApps != null && mAllAppsListeners.contains(listener)) {
                listener.onChanged(new ArrayList<>(mAllApps));
            }
        });
    }

    public void unregisterOnAppsChangedListenerForAllApps(OnAppsChangedListener listener) {
        mAllAppsListeners.remove(listener);
    }

    /**
     * Nothing is delivered on registration; the listener hears only at the next postUpdatePips or
     * postUpdateApps.
     */
    public void registerOnAppsChangedListenerForPipApps(OnAppsChangedListener listener) {
        if (!mPipAppsListeners.contains(listener)) {
            mPipAppsListeners.add(listener);
        }
    }

    public void unregisterOnAppsChangedListenerForPipApps(OnAppsChangedListener listener) {
        mPipAppsListeners.remove(listener);
    }

    public void registerOnAppsChangedListenerForRecentApps(OnAppsChangedListener listener) {
        if (!mRecentAppsListeners.contains(listener)) {
            mRecentAppsListeners.add(listener);
        }
    }

    public void unregisterOnAppsChangedListenerForRecentApps(OnAppsChangedListener listener) {
        mRecentAppsListeners.remove(listener);
    }

    /** Reloads every app and tells all listeners. */
    public void postUpdateApps() {
        // Removing first collapses calls made before the handler runs: three broadcasts in a row
        // cause one reload.
        mHandler.removeCallbacks(mUpdateApps);
        mHandler.post(mUpdateApps);
    }

    /** Tells the PiP apps listeners the current PiP-capable apps. */
    public void postUpdatePips() {
        mHandler.removeCallbacks(mUpdatePips);
        mHandler.post(mUpdatePips);
    }

    /** Reads the recent apps again and tells their listeners. */
    public void postUpdateRecent() {
        mHandler.removeCallbacks(mUpdateRecent);
        mHandler.post(mUpdateRecent);
    }

    /**
     * The given components that are still installed, in their order; dropped ones (and the
     * placeholders callers keep in the list) are left out.
     */
    public List<AppMetaData> getBestApps(Context context, List<ComponentName> components) {
        // Uses the given context's package manager and filters nothing.
        return resolve(context.getPackageManager(), components, Collections.emptySet());
    }

    /**
     * Like getBestApps, also leaving out the packages in filter.
     */
    public List<AppMetaData> checkLastApps(List<ComponentName> components, Collection<String> filter) {
        return resolve(mContext.getPackageManager(), components, filter);
    }

    /**
     * Hands the model the PiP window now on screen.
     */
    public void setPipWindow(PipWindow window) {
        // Replaces the weak reference; the previous window is forgotten even if it is still alive.
        mPipWindow = new WeakReference<>(window);
    }

    /**
     * An uninstalled app leaves its PiP window empty: the window is hidden.
     */
    private void hidePipWindowOf(String pkg) {
        // Needs both a live window and a value in pipApp. The package is taken from pipApp, the
        // app last launched through a PiP callback, not from the window itself.
        PipWindow window = mPipWindow.get();
        AppMetaData shown = LauncherApplication.getMe().getPipApp().getValue();
        if (window != null && shown != null && shown.getComponentName().getPackageName().equals(pkg)) {
            window.onHideWindow();
        }
    }

    /**
     * Keeps the given order and skips filtered packages before any lookup; e.g. [A, gone, B] with
     * B's package filtered gives [A].
     */
    private List<AppMetaData> resolve(PackageManager pm, List<ComponentName> components,
                                      Collection<String> filter) {
        List<AppMetaData> apps = new ArrayList<>();
        for (ComponentName component : components) {
            if (filter.contains(component.getPackageName())) continue;
            try {
                apps.add(create(pm, pm.getActivityInfo(component, 0)));
            } catch (PackageManager.NameNotFoundException e) {
                // Uninstalled since it was kept, or a placeholder: left out.
            }
        }
        return apps;
    }

    /**
     * One entry per activity answering MAIN/LAUNCHER, so an app with two launcher activities
     * appears twice. Order is the package manager's; ApplicationsCenter sorts its own copy.
     */
    private List<AppMetaData> loadAllApps() {
        PackageManager pm = mContext.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<AppMetaData> apps = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            apps.add(create(pm, info.activityInfo));
        }
        return apps;
    }

    /**
     * Shares entries with mAllApps; only the list is new.
     */
    private List<AppMetaData> pipApps() {
        List<AppMetaData> apps = new ArrayList<>();
        if (mAllApps == null) return apps;
        for (AppMetaData app : mAllApps) {
            if (!LauncherConstant.pipfilter.contains(app.getComponentName().getPackageName())) {
                apps.add(app);
            }
        }
        return apps;
    }

    /**
     * The launchable apps used last, newest first, one per package, the launcher itself left out.
     */
    private List<AppMetaData> recentApps() {
        List<AppMetaData> apps = new ArrayList<>();
        if (mAllApps == null) return apps;
        // Takes the first loaded entry of each recent package in order. Packages no longer
        // launchable are skipped and do not count, e.g. recent [self, X, gone, Y] gives [X, Y].
        for (String pkg : mRecentApps.getRecentPackages()) {
            if (pkg.equals(mContext.getPackageName())) continue;
            for (AppMetaData app : mAllApps) {
                if (app.getComponentName().getPackageName().equals(pkg)) {
                    apps.add(app);
                    break;
                }
            }
            if (apps.size() == RecentApps.MAX_COUNT) break;
        }
        return apps;
    }

    /**
     * Both callbacks are bound to this component. The PiP one also records the window weakly and
     * publishes the entry as pipApp.
     */
    private AppMetaData create(PackageManager pm, ActivityInfo info) {
        ComponentName component = new ComponentName(info.packageName, info.name);
        AppMetaData app = new AppMetaData(info.loadLabel(pm).toString(), component,
                info.loadIcon(pm), info.applicationInfo.flags);
        app.mLaunchCallback = view -> LauncherUtils.launchApp(view.getContext(), component);
        app.mPipLaunchCallback = window -> {
            // PiP windows are fragments; the embedding takes the task started from the window.
            ((Fragment) window).startActivity(LauncherUtils.launchIntent(component));
            mPipWindow = new WeakReference<>(window);
            // setValue, so the PiP callback must run on the main thread.
            LauncherApplication.getMe().getPipApp().setValue(app);
        };
        return app;
    }

    /**
     * Copies the listener list, so onChanged may unregister, and the apps per listener, so no
     * listener's edits reach another or mAllApps.
     */
    private static void notifyListeners(List<OnAppsChangedListener> listeners, List<AppMetaData> apps) {
        for (OnAppsChangedListener listener : new ArrayList<>(listeners)) {
            listener.onChanged(new ArrayList<>(apps));
        }
    }
}
