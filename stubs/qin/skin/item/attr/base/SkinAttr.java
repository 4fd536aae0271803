// Working replacement for the qin skin library's base skin attribute: a resource name with the app's
// default resource id, applied to a view through a SkinDelegate.
package qin.skin.item.attr.base;

import android.view.View;

import qin.skin.SkinDelegate;

public abstract class SkinAttr {
    private String resTitle;
    private int defId;

    protected SkinAttr(String resTitle, int defId) {
        this.resTitle = resTitle;
        this.defId = defId;
    }

    public String getResTitle() {
        return resTitle;
    }

    public void setResTitle(String resTitle) {
        this.resTitle = resTitle;
    }

    public int getDefId() {
        return defId;
    }

    public void setDefId(int defId) {
        this.defId = defId;
    }

    /** Sets the resource name and the default id together. */
    public void setAttr(String resTitle, int defId) {
        this.resTitle = resTitle;
        this.defId = defId;
    }

    public abstract void apply(View view, SkinDelegate delegate);
}
