/*
 * Shared test helpers. They start one collector server for each test on the port of
 * BuildConfig.API_BASE_URL, always storing into one temp folder. They also launch the activity and
 * click its views, pump the main looper while work runs on other threads, deliver started service
 * intents, answer activity-result requests and build PCAP bytes.
 */
package com.calrinia.woscollector

import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.io.File
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import stubs.CollectorServer

const val PAIRING_CODE = "ABC123"
const val ALLIANCE_ID = 42L

val app get() = RuntimeEnvironment.getApplication()
/**
 * lazy makes one folder for the whole test run, so every server writes its files, and keeps its
 * tokens, in the same place.
 */
val store: File by lazy { Files.createTempDirectory("collector-store").toFile() }

/** The collector stand-in on the port that BuildConfig.API_BASE_URL names. */
fun startCollector() = CollectorServer(URI(BuildConfig.API_BASE_URL).port, store.toPath(), mapOf(PAIRING_CODE to ALLIANCE_ID))

fun pairLink(code: String?) = Intent(Intent.ACTION_VIEW, Uri.parse("woscollector://pair" + (code?.let { "?code=$it" } ?: "")))

fun launch(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/** Runs the main looper until [done] holds: the network and the service work on other threads. */
fun waitFor(done: () -> Boolean) {
    // Waits up to 20 s, idling the main looper every 20 ms so posted callbacks and coroutine
    // resumes run; after that, check throws "timed out".
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun MainActivity.text(id: Int): String = findViewById<android.widget.TextView>(id).text.toString()
fun MainActivity.value(row: Int): String = findViewById<android.view.View>(row).findViewById<android.widget.TextView>(R.id.statusValue).text.toString()

/** Pairs through a link, as a user does. */
fun pairedActivity(): ActivityController<MainActivity> = launch(pairLink(PAIRING_CODE)).also {
    waitFor { CollectorPreferences(app).allianceId == ALLIANCE_ID }
}

/** Hands the service the intents the app started it with, as the system does. */
class ServiceRunner {
    private var controller: ServiceController<PacketCaptureService>? = null

    fun deliver() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            // The first intent builds and creates the service. Later intents reuse that instance
            // through withIntent, as the system keeps one running service, and the loop also
            // drains intents that startCommand queues.
            controller = (controller?.withIntent(intent) ?: Robolectric.buildService(PacketCaptureService::class.java, intent).create())
                .startCommand(0, 0)
        }
    }
}

/** A little-endian PCAP file of [packets] records of [size] bytes each. */
fun pcap(packets: Int, size: Int): ByteArray {
    // The size is 24 bytes of file header, plus 16 bytes of record header and size bytes of data
    // per packet; pcap(5, 300) is 24 + 5 × 316 = 1604 bytes.
    val buffer = ByteBuffer.allocate(24 + packets * (16 + size)).order(ByteOrder.LITTLE_ENDIAN)
    buffer.putInt(0xa1b2c3d4.toInt()).putShort(2).putShort(4).putInt(0).putInt(0).putInt(65535).putInt(1)
    repeat(packets) { packet ->
        buffer.putInt(packet).putInt(0).putInt(size).putInt(size)
        // The data bytes depend on both the record index and the position, so lost or reordered
        // records change the file.
        repeat(size) { buffer.put((packet * 31 + it).toByte()) }
    }
    return buffer.array()
}

fun MainActivity.click(id: Int) = findViewById<android.view.View>(id).performClick()

/** Answers the next request the activity started for a result, as PCAPdroid or the picker would. */
fun MainActivity.answer(result: Int, data: Intent = Intent()): Intent {
    lateinit var request: Intent
    // Waits because the request may come from a coroutine or a broadcast; the request is returned
    // so tests can check its extras.
    waitFor { shadowOf(this).nextStartedActivityForResult?.also { request = it.intent } != null }
    shadowOf(this).receiveResult(request, result, data)
    return request
}
