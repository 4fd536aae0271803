// Working replacement for the syu recyclerview library's adapter: a RecyclerView.Adapter over the children
// of a root node (mData). Each row inflates its node's getViewType() layout, is bound by the node and
// hands clicks and long clicks to it (with mTag when the adapter carries one); when the row is recycled or
// rebound to another node, the node it was bound to hears onUnbindViewHolder.
package syu.recyclerview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Objects;

public class NodeAdapter extends RecyclerView.Adapter<ViewHolder> {
    public interface OnItemOnDetachedListener {
        void onItemDetached(RecyclerView.ViewHolder holder);
    }

    private final Node<Object> mData = new Node<>();
    private final boolean mAutoDisposable;
    private OnItemOnDetachedListener mOnDetachedListener;
    /** Handed to Node.onClick(holder, position, tag) when not null, e.g. the fragment hosting the list. */
    public Object mTag;

    public NodeAdapter() {
        this(false);
    }

    /** An auto-disposable adapter drops its nodes when it is taken off its RecyclerView. */
    public NodeAdapter(boolean autoDisposable) {
        mAutoDisposable = autoDisposable;
    }

    /** The root node; its children are the rows. */
    public Node<Object> getMData() {
        return mData;
    }

    public void setOnDetachedListener(OnItemOnDetachedListener listener) {
        mOnDetachedListener = listener;
    }

    public void replace(List<? extends Node<?>> nodes) {
        replaceWithoutNotify(nodes);
        notifyDataSetChanged();
    }

    /** Swaps the rows in without telling the RecyclerView (after a DiffUtil result was dispatched). */
    public void replaceWithoutNotify(List<? extends Node<?>> nodes) {
        mData.getChildren().clear();
        mData.getChildren().addAll(nodes);
    }

    public void clear() {
        mData.getChildren().clear();
        notifyDataSetChanged();
    }

    public void add(Node<?> node) {
        add(mData.getChildren().size(), node);
    }

    public void add(int position, Node<?> node) {
        mData.getChildren().add(position, node);
        notifyItemInserted(position);
    }

    public void remove(int position) {
        mData.getChildren().remove(position);
        notifyItemRemoved(position);
    }

    public int size() {
        return mData.getChildren().size();
    }

    /** The first row whose data equals [data], or null. */
    public Node<?> findNode(Object data) {
        for (Node<?> node : mData.getChildren()) {
            if (Objects.equals(node.getData(), data)) {
                return node;
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return mData.getChildren().size();
    }

    @Override
    public int getItemViewType(int position) {
        return mData.getChildren().get(position).getViewType();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            Node<?> node = mData.getChildren().get(position);
            if (mTag != null) {
                node.onClick(holder, position, mTag);
            } else {
                node.onClick(holder, position);
            }
        });
        view.setOnLongClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return false;
            return mData.getChildren().get(position).onLongClick(holder, position);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Node<?> node = mData.getChildren().get(position);
        if (holder.mNode != node) unbind(holder);
        holder.mNode = node;
        node.mHolder = holder;
        node.onBindViewHolder(holder);
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        unbind(holder);
    }

    /** Tells the node last bound to [holder] that the row is no longer its own, unless it moved to another row. */
    private static void unbind(ViewHolder holder) {
        Node<?> node = holder.mNode;
        holder.mNode = null;
        if (node != null && node.mHolder == holder) {
            node.mHolder = null;
            node.onUnbindViewHolder(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (mOnDetachedListener != null) {
            mOnDetachedListener.onItemDetached(holder);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (mAutoDisposable) {
            mData.getChildren().clear();
        }
    }
}
