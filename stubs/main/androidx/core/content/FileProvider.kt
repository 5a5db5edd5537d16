// Stand-in for androidx.core's FileProvider: getUriForFile maps a file under a root of the paths
// XML named by the provider's android.support.FILE_PROVIDER_PATHS meta-data to
// content://authority/<name>/<relative path>. Serving the files is left to the real one.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("No provider for $authority")
            val paths = info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("No android.support.FILE_PROVIDER_PATHS meta-data")
            val target = file.canonicalPath
            while (paths.next() != XmlPullParser.END_DOCUMENT) {
                if (paths.eventType != XmlPullParser.START_TAG) continue
                val base = when (paths.name) {
                    "files-path" -> context.filesDir
                    "cache-path" -> context.cacheDir
                    "external-files-path" -> context.getExternalFilesDir(null)
                    else -> null
                } ?: continue
                val root = File(base, paths.getAttributeValue(null, "path") ?: "").canonicalPath
                if (target.startsWith("$root/")) {
                    val name = paths.getAttributeValue(null, "name")
                    return Uri.Builder().scheme("content").authority(authority)
                        .encodedPath("/" + Uri.encode(name) + "/" + Uri.encode(target.substring(root.length + 1), "/")).build()
                }
            }
            throw IllegalArgumentException("Failed to find configured root that contains $target")
        }
    }
}
