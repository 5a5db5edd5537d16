// Stand-in for androidx.core's FileProvider: getUriForFile maps a file under an external-files-path
// of the provider's paths XML to content://authority/<name>/<relative path>.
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
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val paths = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)!!
                .loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")!!
            val target = file.canonicalPath
            while (paths.next() != XmlPullParser.END_DOCUMENT) {
                if (paths.eventType != XmlPullParser.START_TAG || paths.name != "external-files-path") continue
                val root = File(context.getExternalFilesDir(null), paths.getAttributeValue(null, "path") ?: "").canonicalPath
                if (target.startsWith("$root/")) return Uri.Builder().scheme("content").authority(authority).encodedPath(
                    "/" + Uri.encode(paths.getAttributeValue(null, "name")) + "/" + Uri.encode(target.substring(root.length + 1), "/")).build()
            }
            throw IllegalArgumentException("Failed to find configured root that contains $target")
        }
    }
}
