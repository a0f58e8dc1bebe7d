package com.Melvelin

/**
 * Receives the pressed holding together with its adapter position.
 */
interface SellPress {
    fun sellPress(model : HoldingModel, position: Int)
}
