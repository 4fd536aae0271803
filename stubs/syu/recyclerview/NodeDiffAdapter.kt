// Working replacement for the syu recyclerview library's diff callback: compares the rows a NodeAdapter
// shows (its root's children) with new nodes, so DiffUtil can send item-level updates before the adapter's
// replaceWithoutNotify swaps the nodes in.
package syu.recyclerview

import androidx.recyclerview.widget.DiffUtil

class NodeDiffAdapter(
    private val oldNodes: List<Node<*>>,
    private val newNodes: List<Node<*>>
) : DiffUtil.Callback() {

    override fun getOldListSize() = oldNodes.size

    override fun getNewListSize() = newNodes.size

    /** The same row: same node class and equal data. */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldNodes[oldItemPosition]
        val new = newNodes[newItemPosition]
        return old.javaClass == new.javaClass && old.data == new.data
    }

    /** Unchanged content only where the node class says the nodes are equal; otherwise the row is rebound. */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldNodes[oldItemPosition] == newNodes[newItemPosition]
}
