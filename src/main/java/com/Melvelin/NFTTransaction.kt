/*
 * Holds a single change value, kept as a String.
 */
package com.Melvelin

class NFTTransaction(val change: String)
