// Stand-in for the resource ids of the system's task-embedding library (com.valdetra.embed):
// the ids of the views EmbeddedWindow makes in code.
package com.valdetra.embed;

import android.view.View;

public final class R {
    public static final class id {
        /** The container EmbeddedWindow inflates its overlay layout into. */
        public static final int overlay_window = View.generateViewId();
    }
}
