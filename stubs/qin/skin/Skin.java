// Working replacement for the qin skin library's loaded skin: the Resources of a skin apk found at a
// path, with the package name its resources are looked up in.
package qin.skin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

public class Skin {
    private static final String TAG = "Skin";

    public final Resources resources;
    public final String packageName;

    public Skin(Resources resources, String packageName) {
        this.resources = resources;
        this.packageName = packageName;
    }

    /** Loads the skin apk at path; null when the file is not a readable apk. */
    public static Skin loadSkin(Context context, String path) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        if (info == null || info.applicationInfo == null) {
            Log.w(TAG, "no skin package at " + path);
            return null;
        }
        ApplicationInfo app = info.applicationInfo;
        app.sourceDir = path;
        app.publicSourceDir = path;
        try {
            return new Skin(pm.getResourcesForApplication(app), info.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "skin resources of " + path + " not loaded", e);
            return null;
        }
    }
}
