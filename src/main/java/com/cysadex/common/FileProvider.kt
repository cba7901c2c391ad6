/*
 * Builds content URIs for app files through the androidx FileProvider, using AUTHORITY plus ".fp"
 * as the provider authority.
 */
package com.cysadex.common

import android.content.Context
import android.net.Uri
import java.io.File

object FileProvider {

        @JvmStatic
        fun getUriForFile(context: Context, file: File): Uri = androidx.core.content.FileProvider.getUriForFile(
            context,
            Constants.AUTHORITY + ".fp",
            file
        )
}
