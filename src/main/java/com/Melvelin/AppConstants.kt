/*
 * Compile-time action strings for starting and stopping.
 */
package com.Melvelin

class AppConstants {
    companion object {
        const val ACTION_START = "start"
        const val ACTION_STOP = "stop"
    }
}
