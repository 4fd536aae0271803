// Working replacement for the syu recyclerview library's list node: one row of a NodeAdapter holding its
// data, its item layout (getViewType) and how it binds and answers clicks; the adapter's root node holds
// the rows as children. The static factories build one node per data item, including nodes whose class
// is an inner (non-static) class of an owner object such as a fragment or activity.
package syu.recyclerview;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Node<T> {
    private T mData;
    /** Instance that inner node classes made for this node's children belong to. */
    private Object mOwner;
    private final List<Node<?>> mChildren = new ArrayList<>();
    /** The row this node was bound to last by NodeAdapter; null once that row is no longer its own. */
    ViewHolder mHolder;

    public T getData() {
        return mData;
    }

    public List<Node<?>> getChildren() {
        return mChildren;
    }

    /** Item layout of this row; the adapter inflates it. The root node has no row of its own. */
    @LayoutRes
    public int getViewType() {
        return 0;
    }

    public void onBindViewHolder(ViewHolder holder) {
    }

    /**
     * The row [holder] this node was bound to last is recycled or rebound to another node: drop what
     * onBindViewHolder set up for it. Not called when the node was bound to another row since.
     */
    public void onUnbindViewHolder(ViewHolder holder) {
    }

    public void onClick(RecyclerView.ViewHolder holder, int position) {
    }

    /** Click on an adapter that carries a tag (NodeAdapter.mTag); by default the plain click. */
    public void onClick(RecyclerView.ViewHolder holder, int position, Object tag) {
        onClick(holder, position);
    }

    /** True when the long click was consumed. */
    public boolean onLongClick(RecyclerView.ViewHolder holder, int position) {
        return false;
    }

    /** Position of the first child whose data equals [data], or -1. */
    public int positionOf(Object data) {
        for (int i = 0; i < mChildren.size(); i++) {
            if (Objects.equals(mChildren.get(i).mData, data)) {
                return i;
            }
        }
        return -1;
    }

    /** Position of [node] among the children, or -1. */
    public int indexOf(Node<?> node) {
        return mChildren.indexOf(node);
    }

    public static <N extends Node<?>> List<N> createNodesWithAdapter(List<?> data, Class<N> itemClass,
                                                                     NodeAdapter adapter) {
        return createNodes(data, itemClass, adapter.getMData(), null);
    }

    public static <N extends Node<?>> List<N> createNodesWithAdapter(List<?> data, Class<N> itemClass,
                                                                     NodeAdapter adapter, Object owner) {
        return createNodes(data, itemClass, adapter.getMData(), owner);
    }

    public static <N extends Node<?>> List<N> createNodes(List<?> data, Class<N> itemClass, Node<?> parent) {
        return createNodes(data, itemClass, parent, null);
    }

    /**
     * One node of [itemClass] per item, for rows under [parent] (the adapter's root); they are not added
     * to it, the adapter's replace does that. A non-null [owner] is kept by [parent] for later createNode
     * calls.
     */
    private static <N extends Node<?>> List<N> createNodes(List<?> data, Class<N> itemClass, Node<?> parent,
                                                           Object owner) {
        if (owner != null) {
            parent.mOwner = owner;
        }
        List<N> nodes = new ArrayList<>(data.size());
        for (Object item : data) {
            nodes.add(createNode(item, itemClass, parent));
        }
        return nodes;
    }

    /** One node of [itemClass] for [data]; an inner class is built for the owner [parent] keeps. */
    @SuppressWarnings("unchecked")
    public static <N extends Node<?>> N createNode(Object data, Class<N> itemClass, Node<?> parent) {
        N node = newInstance(itemClass, parent.mOwner);
        ((Node<Object>) node).mData = data;
        return node;
    }

    private static <N> N newInstance(Class<N> itemClass, Object owner) {
        try {
            if (itemClass.isMemberClass() && !Modifier.isStatic(itemClass.getModifiers())) {
                for (Constructor<?> constructor : itemClass.getDeclaredConstructors()) {
                    Class<?>[] types = constructor.getParameterTypes();
                    if (types.length == 1 && types[0].isInstance(owner)) {
                        constructor.setAccessible(true);
                        return itemClass.cast(constructor.newInstance(owner));
                    }
                }
                throw new IllegalArgumentException(itemClass.getName()
                        + " is an inner class; create its nodes with an owner of its outer class, not " + owner);
            }
            Constructor<N> constructor = itemClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create a node of " + itemClass.getName(), e);
        }
    }
}
