/*
 * Serializable record of a held item's name, price, image URL and id.
 */
package com.Melvelin

import java.io.Serializable

data class HoldingModel (val name:String, val price:String, val img: String, val id: String):
    Serializable
