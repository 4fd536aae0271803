// Working replacement for the qin skin library's resource lookup: a drawable is taken by name from
// the loaded skin, else from the app's own resources by the same name, else the caller's default id.
package qin.skin;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SkinDelegate {
    private final Context mContext;
    private final Skin mSkin;

    /** skin may be null: then only the app's own resources serve. */
    public SkinDelegate(Context context, Skin skin) {
        mContext = context;
        mSkin = skin;
    }

    public Drawable getDrawable(String name, String type) {
        return getDrawable(name, type, 0);
    }

    public Drawable getDrawable(String name, String type, int defId) {
        if (name != null) {
            if (mSkin != null) {
                int id = mSkin.resources.getIdentifier(name, type, mSkin.packageName);
                if (id != 0) return mSkin.resources.getDrawable(id, null);
            }
            int id = mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
            if (id != 0) return mContext.getDrawable(id);
        }
        return defId != 0 ? mContext.getDrawable(defId) : null;
    }
}
