package com.cysadex.callmanager

import android.content.Context

import com.cysadex.engine.SIContactGroups

import org.json.JSONObject

/**
 * The ICM (call manager) service indication: {"Type": "ECM" or "ICM", "CurrentProfile": name}.
 */
class SimpleICM(context: Context, data: JSONObject, contactGroups: SIContactGroups) {

    /** Whether the mailbox uses the enhanced call manager. */
    val isECM: Boolean = data.optString("Type") == "ECM"

    /** The name of the call manager profile in force, or null when there is none. */
    @JvmField
    val mProfile: String? = if (data.has("CurrentProfile")) data.getString("CurrentProfile") else null

    override fun toString(): String = "SimpleICM(isECM=$isECM, profile=$mProfile)"
}
