/*
 * Holds one event registration; equals and hashCode both use toString, so params never affect
 * matching.
 */
package com.solvetra.tvvoicehelp

class RegisterInfo {
    var mPkgName: String? = null
    var mAppletName: String? = null
    var mKey: String? = null
    var mEvent = 0
    var mSkillName: String? = null
    var mParams: String? = null

    override fun equals(other: Any?): Boolean {
        return toString() == other.toString()
    }

    override fun hashCode(): Int {
        return toString().hashCode()
    }

    override fun toString(): String {
        // Example: package "a", null applet, key "k", event 2, skill "s" gives "a|null|k|2|s".
        return mPkgName + "|" + mAppletName + "|" + mKey + "|" + mEvent + "|" + mSkillName
    }
}
