/*
 * Holds a team's name and an image reference that may be null.
 */
package com.Melvelin

class Team (
    val name: String,
    val img: String?
)
