/*
 * An empty BaseFragment subclass that adds no behavior of its own.
 */
package com.valdetra.launcher8.style.media.content

import syu.base.BaseFragment

class ThirdContent:BaseFragment(){

}
