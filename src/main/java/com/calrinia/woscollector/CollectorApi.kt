/*
 * Wraps the collector HTTP backend: a health check, pairing with a code to obtain a collector
 * token, and uploading a capture file in fixed-size chunks. Every call runs on the IO dispatcher
 * and builds OkHttp requests against BuildConfig.API_BASE_URL with any trailing slash trimmed.
 * JSON posts and chunk posts both pass through execute, which parses the reply and turns a
 * non-success status into an IllegalStateException carrying the server's message. Chunk uploads
 * send the token from tokenStore, while pairing sends none.
 */
package com.calrinia.woscollector

import android.content.ContentResolver
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.TimeUnit

class CollectorApi(
    private val tokenStore: SecureTokenStore,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.MINUTES)
        .writeTimeout(2, TimeUnit.MINUTES)
        .build(),
) {
    suspend fun health() = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(BuildConfig.API_BASE_URL.trimEnd('/') + "/health")
            .get()
            .build()
        // Only the status is checked; use closes the response without reading its body.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("서버 연결을 확인하지 못했습니다. (${response.code})")
        }
    }

    suspend fun pair(code: String, deviceId: String?): PairingResult {
        // The code is trimmed and uppercased before sending, and under org.json a null deviceId
        // leaves device_id out of the body.
        val body = JSONObject()
            .put("pairing_code", code.trim().uppercase())
            .put("device_id", deviceId)
        val payload = request("/collectors/pair", body)
        // getLong and getString throw JSONException if the server omits either field.
        return PairingResult(
            allianceId = payload.getLong("alliance_id"),
            token = payload.getString("collector_token"),
        )
    }

    suspend fun uploadCapture(file: File): UploadResult =
        uploadCapture(file.name, file.length()) { file.inputStream() }

    suspend fun uploadCapture(
        contentResolver: ContentResolver,
        uri: Uri,
        fileName: String,
        contentLength: Long,
    ): UploadResult = uploadCapture(fileName, contentLength) {
        // openInputStream can return null, which is turned into an exception instead of a null
        // stream.
        contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("선택한 파일을 열 수 없습니다.")
    }

    private suspend fun uploadCapture(
        fileName: String,
        contentLength: Long,
        openStream: () -> InputStream,
    ): UploadResult = withContext(Dispatchers.IO) {
        // Sizes from 24 bytes up to 25 MiB inclusive pass; anything else raises
        // IllegalArgumentException before any request is sent.
        require(contentLength in 24L..MAX_CAPTURE_BYTES) {
            "25MB 이하의 PCAP 파일만 전송할 수 있습니다."
        }
        // A single random id is shared by every chunk of this upload.
        val uploadId = UUID.randomUUID().toString()
        // Ceiling division: 10 MiB (10485760) gives (10485760 + 4194303) / 4194304 = 3 chunks.
        val chunkCount = ((contentLength + CHUNK_BYTES - 1) / CHUNK_BYTES).toInt()
        // The response to the last chunk tells whether the server assembled the file.
        var payload: JSONObject? = null

        openStream().use { input ->
            for (chunkIndex in 0 until chunkCount) {
                // Every chunk is full except the last, which takes the remainder; for 10 MiB,
                // chunk 2 is 10485760 - 8388608 = 2097152 bytes.
                val expectedBytes = minOf(CHUNK_BYTES.toLong(), contentLength - chunkIndex * CHUNK_BYTES.toLong()).toInt()
                // The whole chunk is held in memory, up to 4 MiB at a time.
                val chunk = input.readExactly(expectedBytes)
                val body = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("upload_id", uploadId)
                    .addFormDataPart("chunk_index", chunkIndex.toString())
                    .addFormDataPart("chunk_count", chunkCount.toString())
                    .addFormDataPart("total_size", contentLength.toString())
                    .addFormDataPart("file_name", fileName)
                    .addFormDataPart(
                        "chunk",
                        "$fileName.part$chunkIndex",
                        chunk.toRequestBody(OCTET_STREAM_MEDIA_TYPE),
                    )
                    .build()
                val request = Request.Builder()
                    .url(BuildConfig.API_BASE_URL.trimEnd('/') + "/collectors/diagnostics/chunks")
                    .post(body)
                    .header("x-collector-token", tokenStore.read())
                    .build()
                // Each reply overwrites payload, so only the last one is used afterwards; a failed
                // chunk throws and no later chunks are sent.
                payload = execute(request)
            }
            // Runs after every chunk is sent, so a stream longer than contentLength is rejected
            // only once the server has received all declared bytes.
            if (input.read() != -1) error("파일 크기 정보가 일치하지 않습니다.")
        }

        // payload stays null only if the loop ran zero times.
        val finalPayload = payload ?: error("전송할 PCAP 파일이 없습니다.")
        // A missing complete flag counts as false.
        if (!finalPayload.optBoolean("complete", false)) {
            error("PCAP 파일 조립을 완료하지 못했습니다.")
        }
        UploadResult(
            uploadedAt = finalPayload.getString("uploaded_at"),
            name = finalPayload.getString("name"),
            size = finalPayload.getLong("size"),
            sha256 = finalPayload.getString("sha256"),
        )
    }

    private suspend fun request(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(BuildConfig.API_BASE_URL.trimEnd('/') + path)
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
            .header("Content-Type", "application/json")
            .build()
        execute(request)
    }

    private fun execute(request: Request): JSONObject =
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // An empty or non-JSON body becomes an empty object, so a successful reply without
            // JSON yields an object whose later getString calls throw.
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (!response.isSuccessful) {
                // An array message is joined with ", ", so ["a","b"] becomes "a, b"; a missing or
                // blank message falls back to the status-code text.
                val message = json.opt("message")?.let { value ->
                    when (value) {
                        is JSONArray -> (0 until value.length())
                            .map(value::optString)
                            .joinToString(", ")
                        else -> value.toString()
                    }
                }
                    ?.takeIf(String::isNotBlank)
                    ?: "서버 요청이 실패했습니다. (${response.code})"
                error(message)
            }
            json
        }

    data class PairingResult(
        val allianceId: Long,
        val token: String,
    )

    data class UploadResult(
        val uploadedAt: String,
        val name: String,
        val size: Long,
        val sha256: String,
    )

    internal companion object {
        /**
         * 26214400 bytes, which at most needs 7 chunks of CHUNK_BYTES.
         */
        const val MAX_CAPTURE_BYTES = 25L * 1024L * 1024L
        const val CHUNK_BYTES = 4 * 1024 * 1024
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        val OCTET_STREAM_MEDIA_TYPE = "application/octet-stream".toMediaType()
    }
}

/** Reads exactly [count] bytes; a stream that ends sooner does not match the size given. */
private fun InputStream.readExactly(count: Int): ByteArray {
    // read may return fewer bytes than asked, so this loops until count bytes have arrived or the
    // stream ends early.
    val bytes = ByteArray(count)
    var offset = 0
    while (offset < count) {
        val read = read(bytes, offset, count - offset)
        if (read < 0) error("파일 크기 정보가 일치하지 않습니다.")
        offset += read
    }
    return bytes
}
