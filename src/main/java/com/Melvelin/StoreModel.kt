/*
 * A store item. It is Serializable so it can be put in an Intent or Bundle, and seller may be
 * null.
 */
package com.Melvelin

import java.io.Serializable

data class StoreModel (val name: String, val price: String, val img: String, val id: String, val seller: String?):
    Serializable
