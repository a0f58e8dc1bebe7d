/*
 * Holds one mining entry's timer, set flag and remaining seconds.
 */
package com.Melvelin

import android.os.CountDownTimer

class Mining (var timer: CountDownTimer? , var isSet: Boolean , var secondsRemaining: Long)
