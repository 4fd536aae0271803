// Stand-in for the HMI library's page message (com.valdetra.hmi): one event the HMI page sent.
package com.valdetra.hmi

/** [event] names what happened (e.g. "engine_state"), [value] carries its state (e.g. "onLoad"). */
data class Info(val event: String, val value: String?)
