/*
 * Callback for a buy tap, given the store item and its position.
 */
package com.Melvelin

interface BuyPress {
    fun buyPress(model : StoreModel, position: Int)
}
