/*
 * Content-type function that returns null for every item it receives.
 */
package com.jalvavik.xt.ui.screens

private object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
