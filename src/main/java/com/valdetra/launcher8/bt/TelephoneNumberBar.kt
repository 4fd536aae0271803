/*
 * Declares a TelephoneNumberBar class with no members or behaviour.
 */
package com.valdetra.launcher8.bt

class TelephoneNumberBar {
}
