/*
 * Drives the capture buttons under Robolectric against a collector server started for each test on
 * the API port. The main test walks the whole path: a paired screen starts a capture,
 * ServiceRunner hands the service its intents, and the start request to the capture app is
 * answered. A PCAP is then sent as UDP datagrams to port 5123, and after a confirmed stop the file
 * in store must equal the sent bytes while nothing stays under captures. The other tests cover the
 * refusals and the install and launch buttons.
 */
package com.calrinia.woscollector

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PcapUdpExporter

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private val server = startCollector()
    private val services = ServiceRunner()
    /**
     * The !! fails the test if filesDir/captures does not exist, so these tests expect the service
     * to have made it.
     */
    private val captures get() = File(app.filesDir, "captures").list()!!.toList()

    init {
        // Without this grant, onCreate would ask for the permission, and answer() would reply to
        // that request instead of the capture app's.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun stopServer() = server.stop()

    private fun installPcapdroid() =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.emanuelef.remote_capture" })

    @Test
    fun capturedTrafficIsUploadedWhenPcapdroidStops() {
        val activity = pairedActivity().get()
        installPcapdroid()
        activity.click(R.id.startCaptureButton)
        services.deliver()
        // The start request is sent only after the service has broadcast ACTION_READY, so
        // deliver() must run before this answer.
        val start = activity.answer(Activity.RESULT_OK)
        assertEquals(ComponentName("com.emanuelef.remote_capture", "com.emanuelef.remote_capture.activities.CaptureCtrl"), start.component)
        assertEquals(
            listOf("start", "udp_exporter", "127.0.0.1", "5123", "com.gof.global"),
            listOf("action", "pcap_dump_mode", "collector_ip_address", "collector_port", "app_filter").map(start::getStringExtra),
        )
        val sent = File.createTempFile("sent", ".pcap").apply { writeBytes(pcap(5, 300)) }
        PcapUdpExporter.send(sent.toPath(), 5123)
        Thread.sleep(500) // the service drains the datagrams before stop closes its socket
        activity.click(R.id.stopCaptureButton)
        assertEquals("stop", activity.answer(Activity.RESULT_OK).getStringExtra("action"))
        // The confirmed stop starts the service again through finish; this second deliver() runs
        // it, and the upload follows.
        services.deliver()
        waitFor { activity.text(R.id.errorText) == app.getString(R.string.upload_success) }
        val name = CollectorPreferences(app).lastCaptureName
        // The stored upload must match the sent file byte for byte, PCAP headers included.
        assertArrayEquals(sent.readBytes(), File(store, name).readBytes())
        assertEquals(emptyList<String>(), captures)
        assertTrue(activity.value(R.id.outputStatusRow).startsWith(name))
    }

    @Test
    fun startNeedsPairingThenPcapdroid() {
        val activity = launch().get()
        activity.click(R.id.startCaptureButton)
        assertEquals(app.getString(R.string.alliance_pairing_required), activity.text(R.id.errorText))
        CollectorPreferences(app).allianceId = ALLIANCE_ID
        activity.click(R.id.startCaptureButton)
        assertEquals(app.getString(R.string.pcapdroid_missing), activity.text(R.id.errorText))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun pcapdroidRefusingAbortsTheCaptureOrKeepsItRunning() {
        CollectorPreferences(app).allianceId = ALLIANCE_ID
        installPcapdroid()
        val activity = launch().get()
        activity.click(R.id.startCaptureButton)
        services.deliver()
        activity.answer(Activity.RESULT_CANCELED)
        assertEquals(app.getString(R.string.capture_start_failed), activity.text(R.id.errorText))
        services.deliver()
        // The abort reaches the service only through this second deliver(); after it the status
        // must read never and no file may remain.
        waitFor { CollectorPreferences(app).uploadStatus == "never" }
        assertEquals(emptyList<String>(), captures)
        activity.click(R.id.stopCaptureButton)
        activity.answer(Activity.RESULT_CANCELED)
        assertEquals(app.getString(R.string.capture_stop_failed), activity.text(R.id.errorText))
        // A refused stop must not start the service.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun installOpensTheStoreAndLaunchStartsTheGame() {
        val activity = launch().get()
        activity.click(R.id.installPcapdroidButton)
        assertEquals("market://details?id=com.emanuelef.remote_capture", shadowOf(activity).nextStartedActivity.dataString)
        activity.click(R.id.launchWosButton)
        assertEquals(app.getString(R.string.wos_missing), activity.text(R.id.errorText))
        val game = ComponentName("com.gof.global", "com.gof.global.Main")
        // Registers a launcher activity so that getLaunchIntentForPackage finds one; before that,
        // the same click had to show wos_missing.
        shadowOf(app.packageManager).addActivityIfNotPresent(game)
        shadowOf(app.packageManager).addIntentFilterForActivity(game, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        activity.click(R.id.launchWosButton)
        assertEquals(game, shadowOf(activity).nextStartedActivity.component)
    }
}
