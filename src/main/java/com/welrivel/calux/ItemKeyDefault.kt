/*
 * Key function that returns null for every item it is given.
 */
package com.welrivel.calux

internal val ItemKeyDefault: (Any) -> Any? = { null }
