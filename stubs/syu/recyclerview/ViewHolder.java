// Working replacement for the syu recyclerview library's view holder: finds the row's child views once
// (cached by id) and offers the small setters that Node.onBindViewHolder uses. A setter whose view is
// missing from the row does nothing.
package syu.recyclerview;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

public class ViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> mViews = new SparseArray<>();
    /** The node last bound to this row by NodeAdapter; null once it is recycled. */
    Node<?> mNode;

    public ViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(@IdRes int id) {
        View view = mViews.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            if (view != null) {
                mViews.put(id, view);
            }
        }
        return (T) view;
    }

    public void setTextView(@IdRes int id, CharSequence text) {
        TextView view = findViewById(id);
        if (view != null) view.setText(text);
    }

    public void setTextView(@IdRes int id, @StringRes int textId) {
        TextView view = findViewById(id);
        if (view != null) view.setText(textId);
    }

    /** Single line, cut where [where] says when the text is too long. */
    public void setTextView(@IdRes int id, TextUtils.TruncateAt where) {
        TextView view = findViewById(id);
        if (view != null) {
            view.setSingleLine(true);
            view.setEllipsize(where);
        }
    }

    public void setImageView(@IdRes int id, Drawable drawable) {
        ImageView view = findViewById(id);
        if (view != null) view.setImageDrawable(drawable);
    }

    public void setImageView(@IdRes int id, @DrawableRes int resId) {
        ImageView view = findViewById(id);
        if (view != null) view.setImageResource(resId);
    }

    public void setImageViewWithBimap(@IdRes int id, Bitmap bitmap) {
        ImageView view = findViewById(id);
        if (view != null) view.setImageBitmap(bitmap);
    }

    public void setBackground(@IdRes int id, @DrawableRes int resId) {
        View view = findViewById(id);
        if (view != null) view.setBackgroundResource(resId);
    }

    public void setVisibility(@IdRes int id, int visibility) {
        View view = findViewById(id);
        if (view != null) view.setVisibility(visibility);
    }

    public void setSelected(@IdRes int id, boolean selected) {
        View view = findViewById(id);
        if (view != null) view.setSelected(selected);
    }
}
