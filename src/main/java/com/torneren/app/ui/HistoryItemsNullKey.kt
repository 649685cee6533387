package com.torneren.app.ui

/**
 * Key selector that returns null for every item, whatever is passed.
 */
internal object HistoryItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
