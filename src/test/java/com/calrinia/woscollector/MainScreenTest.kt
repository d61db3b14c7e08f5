/*
 * Checks the screen as first launched with nothing stored: each row's label and value, the version
 * text, the notification permission request, and the server row turning online with a server
 * running or offline without one. waitFor is needed because health() answers on another thread.
 */
package com.calrinia.woscollector

import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun showsEveryRowTheVersionAndTheServerOnline() {
        // Started outside the try so that finally stops it even when an assertion fails, which
        // frees the port for the next test.
        val server = startCollector()
        try {
            val activity = launch().get()
            waitFor { activity.value(R.id.serverStatusRow) == app.getString(R.string.status_server_online) }
            val rows = mapOf(
                R.id.allianceStatusRow to (R.string.status_alliance to R.string.status_alliance_pending),
                R.id.pcapdroidStatusRow to (R.string.status_pcapdroid to R.string.status_not_installed),
                R.id.captureStatusRow to (R.string.status_capture to R.string.status_stopped),
                R.id.uploadStatusRow to (R.string.status_upload to R.string.status_never),
                R.id.outputStatusRow to (R.string.status_output to R.string.status_never),
            )
            for ((row, texts) in rows) {
                val view = activity.findViewById<android.view.View>(row)
                assertEquals(app.getString(texts.first), view.findViewById<android.widget.TextView>(R.id.statusLabel).text.toString())
                assertEquals(app.getString(texts.second), activity.value(row))
            }
            assertTrue(activity.text(R.id.versionText).contains("0.2.3"))
            // Nothing in this class grants the permission, so onCreate asked for it, and the
            // request shows up as an activity started for a result.
            val asked = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(listOf(android.Manifest.permission.POST_NOTIFICATIONS), asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
        } finally {
            server.stop()
        }
    }

    @Test
    fun serverIsOfflineWhenNothingListens() {
        val activity = launch().get()
        waitFor { activity.value(R.id.serverStatusRow) == app.getString(R.string.status_server_offline) }
    }
}
