package com.jalvavik.xt.ui.screens

/**
 * Same as NullItemContentType: every item gets a null content type.
 */
private object NullItemContentTypeSecond : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
