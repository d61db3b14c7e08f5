/*
 * Runs the one screen. It pairs from a woscollector link, asks the capture app in
 * PCAPDROID_PACKAGE to start or stop through its CaptureCtrl activity, and uploads a picked .pcap
 * itself. A capture goes through PacketCaptureService: startCapture calls prepare, the service's
 * ACTION_READY broadcast makes serviceReceiver send the start request, and a confirmed stop calls
 * finish. Buttons pass through onPress, which refuses them while runBusy work runs. refreshRows
 * redraws each status row from CollectorPreferences, so the stored values, not fields here, hold
 * the screen's state.
 */
package com.calrinia.woscollector

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.provider.Settings
import android.text.format.DateFormat
import android.text.format.Formatter
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.calrinia.woscollector.databinding.ActivityMainBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var preferences: CollectorPreferences
    /** True while a pairing or the upload of a picked file runs; buttons then start nothing. */
    private var busy = false

    /**
     * A refused or cancelled start still has captureActive set by startCapture, so the service is
     * told through abort; CaptureTest then expects the upload status at never and no file under
     * captures.
     */
    private val captureStart = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode != RESULT_OK) {
            showMessage(getString(R.string.capture_start_failed))
            PacketCaptureService.abort(this)
        }
    }
    /**
     * Only a confirmed stop reaches the service; a refused one shows a message and starts no
     * service, as CaptureTest checks.
     */
    private val captureStop = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) PacketCaptureService.finish(this)
        else showMessage(getString(R.string.capture_stop_failed))
    }
    private val pickCapture = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(::uploadPicked)
    }
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    /**
     * Registered in onCreate and unregistered in onDestroy. ACTION_READY is the step that turns a
     * prepared capture into the start request.
     */
    private val serviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                PacketCaptureService.ACTION_READY -> captureStart.launch(pcapdroidIntent("start"))
                // A missing success extra counts as failure and a missing error text as empty, so
                // the message still starts with the failure heading.
                PacketCaptureService.ACTION_UPLOAD_RESULT -> showUploadResult(
                    if (intent.getBooleanExtra(PacketCaptureService.EXTRA_SUCCESS, false)) null
                    else intent.getStringExtra(PacketCaptureService.EXTRA_ERROR).orEmpty()
                )
                PacketCaptureService.ACTION_SERVICE_ERROR ->
                    showMessage(intent.getStringExtra(PacketCaptureService.EXTRA_ERROR).orEmpty())
            }
            refreshRows()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        preferences = CollectorPreferences(this)
        binding.serverStatusRow.statusLabel.setText(R.string.status_server)
        binding.allianceStatusRow.statusLabel.setText(R.string.status_alliance)
        binding.pcapdroidStatusRow.statusLabel.setText(R.string.status_pcapdroid)
        binding.captureStatusRow.statusLabel.setText(R.string.status_capture)
        binding.uploadStatusRow.statusLabel.setText(R.string.status_upload)
        binding.outputStatusRow.statusLabel.setText(R.string.status_output)
        binding.versionText.text = "v${BuildConfig.VERSION_NAME}"

        binding.installPcapdroidButton.onPress {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$PCAPDROID_PACKAGE")))
        }
        // getLaunchIntentForPackage gives null for a missing package or one with no launcher
        // activity, and then wos_missing is shown instead.
        binding.launchWosButton.onPress {
            packageManager.getLaunchIntentForPackage(WOS_PACKAGE)?.let(::startActivity)
                ?: showMessage(getString(R.string.wos_missing))
        }
        binding.startCaptureButton.onPress(::startCapture)
        binding.stopCaptureButton.onPress { captureStop.launch(pcapdroidIntent("stop")) }
        binding.retryUploadButton.onPress { PacketCaptureService.retry(this) }
        binding.uploadExistingButton.onPress { if (paired()) pickCapture.launch(arrayOf("*/*")) }

        val filter = IntentFilter(PacketCaptureService.ACTION_READY).apply {
            addAction(PacketCaptureService.ACTION_UPLOAD_RESULT)
            addAction(PacketCaptureService.ACTION_SERVICE_ERROR)
        }
        // RECEIVER_NOT_EXPORTED, from Android 13 (TIRAMISU) on, keeps other apps from sending
        // these actions. The notification permission is asked only on a first creation, not after
        // a recreation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(serviceReceiver, filter, RECEIVER_NOT_EXPORTED)
            if (savedInstanceState == null &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else registerReceiver(serviceReceiver, filter)
        // A recreated activity still holds the same intent, so skipping it here keeps one link
        // from pairing twice; later links come through onNewIntent.
        if (savedInstanceState == null) handleLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleLink(intent)
    }

    override fun onResume() {
        super.onResume()
        refreshRows()
        binding.serverStatusRow.statusValue.setText(R.string.status_server_checking)
        // Any failure of health(), including nothing listening on the port, counts as offline, as
        // MainScreenTest expects.
        lifecycleScope.launch {
            val online = runCatching { CollectorApi(SecureTokenStore(this@MainActivity)).health() }.isSuccess
            binding.serverStatusRow.statusValue.setText(
                if (online) R.string.status_server_online else R.string.status_server_offline
            )
        }
    }

    override fun onDestroy() {
        unregisterReceiver(serviceReceiver)
        super.onDestroy()
    }

    /** Pairs through a link woscollector://pair?code=<pairing code>. */
    private fun handleLink(intent: Intent) {
        // Only ACTION_VIEW with scheme woscollector and host pair is taken, so a launcher start
        // returns here. A missing or blank code never reaches the server.
        val link = intent.data ?: return
        if (intent.action != Intent.ACTION_VIEW || link.scheme != "woscollector" || link.host != "pair") return
        val code = link.getQueryParameter("code")
        if (code.isNullOrBlank()) return showMessage(getString(R.string.pair_link_invalid))
        runBusy {
            val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            // The raw parameter is passed on, and PairingTest expects " abc123 " to pair with the
            // code ABC123. On success the token is written before allianceId, which is the value
            // the screen treats as paired; on failure nothing is stored.
            runCatching { CollectorApi(SecureTokenStore(this)).pair(code, deviceId) }
                .onSuccess {
                    SecureTokenStore(this).write(it.token)
                    preferences.allianceId = it.allianceId
                    showMessage(getString(R.string.pair_success), error = false)
                }
                .onFailure { showMessage("${getString(R.string.pair_failed)}\n${it.message}") }
        }
    }

    private fun startCapture() {
        // Pairing is checked before the install, so an unpaired user sees only the pairing
        // message. Setting captureActive flips the buttons before the service has answered.
        if (!paired()) return
        if (!installed(PCAPDROID_PACKAGE)) return showMessage(getString(R.string.pcapdroid_missing))
        // The pattern PacketCaptureService checks: wos-community-yyyyMMdd-HHmmss.pcap
        val name = SimpleDateFormat("'wos-community-'yyyyMMdd-HHmmss'.pcap'", Locale.US).format(Date())
        preferences.captureActive = true
        PacketCaptureService.prepare(this, name)
        refreshRows()
    }

    /** PCAPdroid's CaptureCtrl request; a start makes it export to the service's UDP port. */
    private fun pcapdroidIntent(action: String) = Intent(Intent.ACTION_VIEW)
        .setClassName(PCAPDROID_PACKAGE, "$PCAPDROID_PACKAGE.activities.CaptureCtrl")
        .putExtra("action", action)
        .apply {
            if (action == "start") {
                putExtra("pcap_dump_mode", "udp_exporter")
                putExtra("collector_ip_address", "127.0.0.1")
                putExtra("collector_port", "5123")
                putExtra("app_filter", WOS_PACKAGE)
            }
        }

    private fun uploadPicked(uri: Uri) {
        val columns = arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        // Name and size are read by position, 0 and 1 in the order of columns. A null or empty
        // cursor or a null size fails the check below, as does a name not ending in .pcap in any
        // case, so notes.txt is refused before any request.
        val (name, size) = contentResolver.query(uri, columns, null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) to (if (it.isNull(1)) null else it.getLong(1)) else null
        } ?: (null to null)
        if (name == null || !name.endsWith(".pcap", ignoreCase = true) || size == null) {
            return showMessage(getString(R.string.capture_file_invalid))
        }
        // This upload runs here rather than in the service. Success stores the name and size from
        // the result and clears lastUploadError. pendingCaptureName is left alone, so a capture
        // still waiting for a retry keeps waiting.
        runBusy {
            preferences.uploadStatus = "uploading"
            refreshRows()
            try {
                val result = CollectorApi(SecureTokenStore(this)).uploadCapture(contentResolver, uri, name, size)
                preferences.lastCaptureName = result.name
                preferences.lastUploadAt = System.currentTimeMillis()
                preferences.lastUploadSize = result.size
                preferences.lastUploadError = ""
                preferences.uploadStatus = "success"
                showUploadResult(null)
            } catch (error: Exception) {
                preferences.lastUploadError = error.message ?: getString(R.string.upload_failed)
                preferences.uploadStatus = "failed"
                showUploadResult(preferences.lastUploadError)
            }
        }
    }

    /**
     * busy is set before the coroutine starts, so a click during the work gets the busy message;
     * UploadTest clicks start during a pick to check this. finally clears busy and redraws even
     * when the work throws.
     */
    private fun runBusy(work: suspend () -> Unit) {
        busy = true
        binding.progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                work()
            } finally {
                busy = false
                binding.progress.visibility = View.GONE
                refreshRows()
            }
        }
    }

    private fun refreshRows() {
        val allianceId = preferences.allianceId
        binding.allianceStatusRow.statusValue.text = if (allianceId != 0L) {
            getString(R.string.status_alliance_connected, allianceId)
        } else getString(R.string.status_alliance_pending)
        binding.pcapdroidStatusRow.statusValue.setText(
            if (installed(PCAPDROID_PACKAGE)) R.string.status_installed else R.string.status_not_installed
        )
        binding.captureStatusRow.statusValue.setText(
            if (preferences.captureActive) R.string.status_capturing else R.string.status_stopped
        )
        // Any other stored value, the default never included, shows status_never.
        binding.uploadStatusRow.statusValue.setText(
            when (preferences.uploadStatus) {
                "preparing" -> R.string.status_upload_preparing
                "uploading" -> R.string.status_uploading
                "success" -> R.string.status_upload_success
                "failed" -> R.string.status_upload_failed
                else -> R.string.status_never
            }
        )
        // Once lastCaptureName is set, the row joins the name, the short file size and the local
        // upload time with a middle dot; CaptureTest checks only the name prefix.
        binding.outputStatusRow.statusValue.text = if (preferences.lastCaptureName.isBlank()) {
            getString(R.string.status_never)
        } else listOf(
            preferences.lastCaptureName,
            Formatter.formatShortFileSize(this, preferences.lastUploadSize),
            DateFormat.format("yyyy-MM-dd HH:mm", preferences.lastUploadAt),
        ).joinToString(" · ")
        binding.startCaptureButton.isEnabled = !preferences.captureActive
        binding.stopCaptureButton.isEnabled = preferences.captureActive
        // Retry needs both a failed status and a pending capture name; if either is missing, the
        // button stays off.
        binding.retryUploadButton.isEnabled =
            preferences.uploadStatus == "failed" && preferences.pendingCaptureName.isNotBlank()
    }

    /**
     * A false result also shows the pairing message, so callers only need to return.
     */
    private fun paired() = (preferences.allianceId != 0L).also {
        if (!it) showMessage(getString(R.string.alliance_pairing_required))
    }

    private fun installed(packageName: String) = try {
        packageManager.getPackageInfo(packageName, 0)
        true
    } catch (missing: PackageManager.NameNotFoundException) {
        false
    }

    private fun showUploadResult(error: String?) =
        if (error == null) showMessage(getString(R.string.upload_success), error = false)
        else showMessage("${getString(R.string.upload_failed)}\n$error")

    private fun showMessage(text: String, error: Boolean = true) {
        binding.errorText.text = text
        binding.errorText.setTextColor(getColor(if (error) R.color.collector_error else R.color.collector_accent))
    }

    private fun View.onPress(action: () -> Unit) = setOnClickListener {
        if (busy) showMessage(getString(R.string.busy)) else action()
    }

    private companion object {
        const val PCAPDROID_PACKAGE = "com.emanuelef.remote_capture"
        const val WOS_PACKAGE = "com.gof.global"
    }
}
