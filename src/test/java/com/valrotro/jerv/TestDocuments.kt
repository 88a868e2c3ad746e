/*
 * A document provider for the tests, like those behind the system document picker: it serves one
 * document, notes.txt (text/plain), whose Uri path says neither its name nor its type.
 */
package com.valrotro.jerv

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import org.robolectric.Robolectric

class TestDocuments : ContentProvider() {
    companion object {
        fun add(): Uri {
            Robolectric.setupContentProvider(TestDocuments::class.java, "com.valrotro.jerv.documents")
            return Uri.parse("content://com.valrotro.jerv.documents/1")
        }
    }

    override fun onCreate() = true

    override fun getType(uri: Uri) = "text/plain"

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("notes.txt")) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File(context!!.cacheDir, "document").apply { writeText("hello JERV") }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun insert(uri: Uri, values: ContentValues?) = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}
