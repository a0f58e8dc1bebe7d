/*
 * Wraps one nullable bonus string in a read-only property.
 */
package com.Melvelin

class Bonus(val bonus : String?)
