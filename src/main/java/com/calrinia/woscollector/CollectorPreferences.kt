/*
 * Wraps one private SharedPreferences file named "collector" in typed properties that MainActivity
 * reads and writes, and that the tests set directly to put the app into a given state. Every
 * getter reads the stored value again and every setter writes through apply(), so nothing is
 * cached in the object and two instances over the same context see each other's writes.
 */
package com.calrinia.woscollector

import android.content.Context

/** The app's state in its SharedPreferences, shared by the screen and the capture service. */
class CollectorPreferences(context: Context) {
    /**
     * A key that was never written falls back to the defaults below, so a fresh install reads as
     * unpaired, not capturing and never uploaded.
     */
    private val preferences = context.getSharedPreferences("collector", Context.MODE_PRIVATE)

    /** The paired alliance; 0 until pairing succeeded. */
    var allianceId: Long
        get() = preferences.getLong("alliance_id", 0L)
        set(value) = preferences.edit().putLong("alliance_id", value).apply()

    /**
     * startCapture sets this to true before the capture app has answered, and refreshRows enables
     * either the start button or the stop button from it.
     */
    var captureActive: Boolean
        get() = preferences.getBoolean("capture_active", false)
        set(value) = preferences.edit().putBoolean("capture_active", value).apply()

    /** The capture kept for retry until it is uploaded. */
    var pendingCaptureName: String
        get() = preferences.getString("pending_capture_name", "").orEmpty()
        set(value) = preferences.edit().putString("pending_capture_name", value).apply()

    /** "never", "preparing", "uploading", "success" or "failed". */
    var uploadStatus: String
        get() = preferences.getString("upload_status", "never").orEmpty()
        set(value) = preferences.edit().putString("upload_status", value).apply()

    var lastUploadError: String
        get() = preferences.getString("last_upload_error", "").orEmpty()
        set(value) = preferences.edit().putString("last_upload_error", value).apply()

    /**
     * refreshRows shows the output row only when this is not blank, so it is the test for whether
     * anything was ever uploaded.
     */
    var lastCaptureName: String
        get() = preferences.getString("last_capture_name", "").orEmpty()
        set(value) = preferences.edit().putString("last_capture_name", value).apply()

    var lastUploadAt: Long
        get() = preferences.getLong("last_upload_at", 0L)
        set(value) = preferences.edit().putLong("last_upload_at", value).apply()

    var lastUploadSize: Long
        get() = preferences.getLong("last_upload_size", 0L)
        set(value) = preferences.edit().putLong("last_upload_size", value).apply()
}
