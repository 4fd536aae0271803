// Working replacement for the qin skin library's core: one per process, it holds the current
// SkinDelegate and the views registered with their SkinAttrs.
package qin.skin;

import android.app.ActivityThread;
import android.view.View;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.WeakHashMap;

import qin.skin.item.attr.base.SkinAttr;

public class SkinCore {
    private static SkinCore sInstance;

    private final WeakHashMap<View, Set<SkinAttr>> mViews = new WeakHashMap<>();
    private final SkinDelegate mSkinDelegate;

    private SkinCore() {
        // No skin is loaded at first: the app's own resources serve.
        mSkinDelegate = new SkinDelegate(ActivityThread.currentApplication(), null);
    }

    public static synchronized SkinCore skinCore() {
        if (sInstance == null) sInstance = new SkinCore();
        return sInstance;
    }

    public SkinDelegate getSkinDelegate() {
        return mSkinDelegate;
    }

    /** Keeps view so that attr is applied to it again on every skin change. */
    public void addSkinAttr(View view, SkinAttr attr) {
        Set<SkinAttr> attrs = mViews.get(view);
        if (attrs == null) {
            attrs = new LinkedHashSet<>();
            mViews.put(view, attrs);
        }
        attrs.add(attr);
    }

    public void removeSkinAttr(View view, SkinAttr attr) {
        Set<SkinAttr> attrs = mViews.get(view);
        if (attrs == null) return;
        attrs.remove(attr);
        if (attrs.isEmpty()) mViews.remove(view);
    }
}
