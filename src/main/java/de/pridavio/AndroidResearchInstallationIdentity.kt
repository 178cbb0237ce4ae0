package de.pridavio

import android.content.Context
import android.os.Build

/**
 * This installation as the research backend sees it at registration: the device description
 * sent with it, and the app context its uploads are queued in.
 */
internal class AndroidResearchInstallationIdentity(val context: Context) {
    val deviceModel: String get() = "${Build.MANUFACTURER} ${Build.MODEL}"
}
