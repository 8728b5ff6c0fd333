/*
 * A key function that gives null for every item.
 */
package com.lanvato.pro.ui.home

private val noItemKey: (Any?) -> Any? = { null }
