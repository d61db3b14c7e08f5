package com.calrinia.woscollector

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The documents a user picks: name, size and content, as a document provider gives them. */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    /**
     * The projection is ignored, and one row always comes back in DISPLAY_NAME, SIZE order, which
     * matches the positions uploadPicked reads.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            // A missing file gives length 0, not an empty cursor.
            File(uri.path!!).let { addRow(arrayOf(it.name, it.length())) }
        }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private var server = startCollector()
    private val folder = Files.createTempDirectory("picked").toFile()
    private val failed = app.getString(R.string.upload_failed) + "\n"

    init {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
    }

    @After
    fun stopServer() = server.stop()

    private fun MainActivity.pick(file: File) {
        click(R.id.uploadExistingButton)
        // The path is appended to the authority, so uri.path in the provider is the file's
        // absolute path.
        answer(Activity.RESULT_OK, Intent().setData(Uri.parse("content://picked" + file.absolutePath)))
    }

    @Test
    fun retryUploadsACaptureThatFailedWhileTheServerWasDown() {
        val activity = pairedActivity().get()
        val services = ServiceRunner()
        val name = "wos-community-20261216-101500.pcap"
        // Puts a capture where the retry looks for it and names it in pendingCaptureName, as after
        // an earlier failed upload.
        val capture = File(app.filesDir, "captures/$name").apply { parentFile!!.mkdirs(); writeBytes(pcap(3, 200)) }
        val bytes = capture.readBytes()
        CollectorPreferences(app).pendingCaptureName = name
        // With the server down, the retry must fail, keep the file and leave the retry button
        // enabled.
        server.stop()
        activity.click(R.id.retryUploadButton)
        services.deliver()
        waitFor { activity.text(R.id.errorText).startsWith(failed) }
        assertTrue(capture.isFile && activity.findViewById<android.view.View>(R.id.retryUploadButton).isEnabled)
        server = startCollector()
        activity.click(R.id.retryUploadButton)
        services.deliver()
        waitFor { activity.text(R.id.errorText) == app.getString(R.string.upload_success) }
        assertArrayEquals(bytes, File(store, name).readBytes())
        // A successful retry deletes the local capture, so a further retry finds nothing pending.
        assertFalse(capture.exists())
        activity.click(R.id.retryUploadButton)
        services.deliver()
        waitFor { activity.text(R.id.errorText) == app.getString(R.string.no_pending_capture) }
    }

    @Test
    fun pickedPcapsUploadInOneChunkOrSeveral() {
        val activity = pairedActivity().get()
        // 200 records of 1500 bytes make 24 + 200 × 1516 = 303,224 bytes, and 3000 records make
        // 4,548,024. The test name expects the first to go in one chunk and the second in several.
        for (bytes in listOf(pcap(200, 1500), pcap(3000, 1500))) {
            val file = File(folder, "picked-${bytes.size}.pcap").apply { writeBytes(bytes) }
            activity.pick(file)
            // This click comes while the picked upload runs, so it must get the busy message and
            // not start a capture.
            activity.click(R.id.startCaptureButton)
            assertEquals(app.getString(R.string.busy), activity.text(R.id.errorText))
            waitFor { CollectorPreferences(app).lastCaptureName == file.name }
            assertArrayEquals(bytes, File(store, file.name).readBytes())
        }
        assertEquals(app.getString(R.string.upload_success), activity.text(R.id.errorText))
    }

    @Test
    fun pickedFilesNeedPairingAPcapNameAndCollectorApisSizeLimit() {
        val activity = launch().get()
        activity.click(R.id.uploadExistingButton)
        assertEquals(app.getString(R.string.alliance_pairing_required), activity.text(R.id.errorText))
        CollectorPreferences(app).allianceId = ALLIANCE_ID
        activity.pick(File(folder, "notes.txt").apply { writeText("not a capture") })
        assertEquals(app.getString(R.string.capture_file_invalid), activity.text(R.id.errorText))
        // setLength gives a 26 MiB file without writing its bytes; only its size matters for the
        // refusal.
        val large = File(folder, "large.pcap").also { RandomAccessFile(it, "rw").use { file -> file.setLength(26L * 1024 * 1024) } }
        activity.pick(large)
        waitFor { activity.text(R.id.errorText) == failed + "25MB 이하의 PCAP 파일만 전송할 수 있습니다." }
    }
}
