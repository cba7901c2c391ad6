/*
 * Copies the "text to copy" extra to the clipboard as plain text labelled "Meeting URL", shows a
 * confirmation toast, and finishes at once, so the activity has no screen of its own.
 */
package com.cysadex.meeting.frontend

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.cysadex.common.ToastDisplayer
import com.cysadex.cp.Telkomsel_12501.R
import com.cysadex.log.Logger

class CopyToClipboardActivity : Activity() {
    companion object {
        private val log = Logger(CopyToClipboardActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val textToCopy = intent.getStringExtra("text to copy")

        // If the extra is missing, this throws before the toast is shown.
        copyToClipboard(textToCopy!!)
        ToastDisplayer(this).showToast(R.string.meeting_copy_url_button_clicked, Toast.LENGTH_LONG)

        // Finishing inside onCreate closes the activity before it is ever displayed.
        finish()
    }

    private fun copyToClipboard(text: String) {
        log.i("Copying meeting URL to clipboard: $text")
        // Throws if no ClipboardManager service is returned.
        val clipboard = ContextCompat.getSystemService(this, ClipboardManager::class.java)!!
        val clip = ClipData.newPlainText("Meeting URL", text)
        clipboard.setPrimaryClip(clip)
    }
}
