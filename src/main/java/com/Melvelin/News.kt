/*
 * Serializable so NewsDescription can read it from an Intent extra; link may be null.
 */
package com.Melvelin

import java.io.Serializable

data class News(val heading:String,val content:String,val img:String,val link:String?) : Serializable
