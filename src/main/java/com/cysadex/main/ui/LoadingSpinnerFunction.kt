package com.cysadex.main.ui

import android.content.Context
import android.content.Intent
import android.util.Pair

import com.cysadex.util.Strings

import io.reactivex.functions.Function

/**
 * Converts an Intent to a list of the modes that are busy.
 * - When it receives an Intent saying we're processing work items, we return a list representing which modes we're busy with.
 * - When passed any other Intent, the list returned will be empty.
 */
internal object LoadingSpinnerFunction : Function<Pair<Context?, Intent>, List<Boolean>> {
    /**
     * Only the DOING_WORK action produces entries, one per comma-separated category flag. Any
     * other action gives an empty list, meaning nothing is busy.
     */
    override fun apply(pair: Pair<Context?, Intent>): List<Boolean> {
        val intent = pair.second
        return if ("com.cysadex.cp.Telkomsel_12501.DOING_WORK" == intent.action) {
            MainActivity.log.d("Received intent saying we are processing a WorkItem for this mailbox")
            // This action is expected to carry extras; without them this throws.
            val extras = intent.extras!!
            val categories =
                Strings.convertCommaSeparatedStringToBooleanArray(extras.getString("com.cysadex.cp.Telkomsel_12501.WorkItemCategories"))
            val categoryList: MutableList<Boolean> = ArrayList(categories.size)
            for(category in categories) {
                categoryList.add(category)
            }
            categoryList
        } else {
            emptyList()
        }
    }
}
