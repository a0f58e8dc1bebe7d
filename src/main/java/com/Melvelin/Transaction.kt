/*
 * Pairs a sender with an amount, both kept as plain strings.
 */
package com.Melvelin

class Transaction (
    val sender: String,
    val amount: String
)
