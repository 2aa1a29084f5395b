/*
 * Pairs a Pages value with a mutable flag for an in-progress load.
 */
package org.selsaro.appv4.database.model

data class LoadMoreData(val pages: Pages,
                        var isLoading: Boolean = false
)
