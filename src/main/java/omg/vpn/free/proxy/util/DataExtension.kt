/*
 * Declares three compile-time string constants, each of whose value is exactly its own name.
 */
package omg.vpn.free.proxy.util

const val IS_NO_VIP_PREFERECES_KEY = "IS_NO_VIP_PREFERECES_KEY"
const val IF_ACCOUNT_HOLD_SHOW = "IF_ACCOUNT_HOLD_SHOW"
const val ACCOINT_IF_HOLD = "ACCOINT_IF_HOLD"
