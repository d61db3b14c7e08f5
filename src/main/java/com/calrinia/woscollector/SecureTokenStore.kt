/*
 * Keeps the pairing token as the text of one file. read() gives an empty string until write()
 * runs, and write() replaces the whole content.
 */
package com.calrinia.woscollector

import android.content.Context
import java.io.File

/**
 * The collector token from pairing, in an app-private file under no_backup/, which backups and
 * device transfers leave out (xml/data_extraction_rules).
 */
class SecureTokenStore(context: Context) {
    private val file = File(context.noBackupFilesDir, "collector_token")

    fun read(): String = if (file.isFile) file.readText() else ""

    fun write(token: String) = file.writeText(token)
}
