// Working replacement for the syu base library's picture-in-picture window contract: a fragment that
// hosts an app window and is told when its card is shown or hidden.
package syu.base

interface PipWindow {
    fun onShowWindow()
    fun onHideWindow()
}
