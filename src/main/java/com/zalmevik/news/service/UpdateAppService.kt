/*
 * Downloads a file through the system DownloadManager and, when the download completes, opens the
 * installer for it if its signatures match the running app's. onHandleIntent reads the URL and
 * title extras under keys from DownloadConfig. enqueueDownload queues the request into the public
 * Downloads folder and registers a DownloadCompleteReceiver, with the returned id, on the
 * application context. The receiver resolves the finished file to a path and checks that it exists
 * and that its signers match. It then starts the system installer and finally unregisters itself.
 */
package com.zalmevik.news.service

import android.app.DownloadManager
import android.app.IntentService
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import com.zalmevik.news.util2.DownloadConfig
import com.quadario.common.utils.Logger
import java.io.File

class UpdateAppService : IntentService("com.zalmevik.news.service.UpdateAppService") {
    /**
     * Set in enqueueDownload; the receiver gets its own DownloadManager from the context it is
     * given.
     */
    private var downloadManager: DownloadManager? = null

    /**
     * Reassigned for each enqueued download, so it refers only to the most recent receiver.
     */
    lateinit var mReceiver: DownloadCompleteReceiver

    private fun enqueueDownload(downloadUrl: String, downloadTitle: String) {

        downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        val uri = Uri.parse(downloadUrl)
        val request = DownloadManager.Request(uri)
        // Allows both mobile and Wi-Fi transfers; the two flags are combined with a bitwise or.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
        // The notification stays visible while downloading and remains after completion.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setTitle("下载")
        request.setDescription(downloadTitle)
        request.setVisibleInDownloadsUi(true)
        // The file name is everything after the last slash; a URL ending in /files/news-2.apk
        // yields news-2.apk. Without any slash, lastIndexOf gives -1, so nameStart is 0 and the
        // whole URL becomes the name.
        val nameStart = downloadUrl.lastIndexOf("/") + 1
        val fileName = downloadUrl.substring(nameStart)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        // The returned id is what the receiver later uses to look up the downloaded file.
        val downloadId = downloadManager!!.enqueue(request)
        mReceiver = DownloadCompleteReceiver(downloadId)
        // Registered on the application context because an IntentService stops after
        // onHandleIntent returns, while the download carries on.
        applicationContext.registerReceiver(
                mReceiver,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        )
    }

    override fun onHandleIntent(intent: Intent?) {
        // Extra keys come from DownloadConfig, so the sender and this service must use the same
        // keys.
        val downloadUrl = intent!!.getStringExtra(DownloadConfig.getDownloadUrl())
        val downloadTitle = intent.getStringExtra(DownloadConfig.getDownloadTitle())
        enqueueDownload(downloadUrl, downloadTitle)

    }

    /**
     * Holds the id of the download whose file it installs.
     */
    class DownloadCompleteReceiver(private var downloadId: Long) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.debug("接受下载完成后onReceive")
            //--判断这个广播是否为下载完成广播
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent.action) {
                val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // 获取下载的资源文件的uri
                val uri = downloadManager.getUriForDownloadedFile(downloadId)
                installApk(context, uri)
                // Its one download is done, so the receiver lets go of the app context.
                context.applicationContext.unregisterReceiver(this)
            }

        }

        /**
         * Turns a URI into a file system path. A URI with no scheme or a file scheme uses its path
         * directly, and a content URI is queried for the DATA column. Other schemes, an empty
         * cursor or a missing column all yield null.
         */
        private fun getFilePathFromUri(context: Context, uri: Uri?): String? {
            if (uri == null) {
                return null
            }
            var filePath: String? = null
            val scheme = uri.scheme
            if (scheme == null)
                filePath = uri.path
            else if (ContentResolver.SCHEME_FILE == scheme) {
                filePath = uri.path
            } else if (ContentResolver.SCHEME_CONTENT == scheme) {
                val cursor = context.contentResolver.query(uri, arrayOf(MediaStore.Images.ImageColumns.DATA), null, null, null)
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        val index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                        if (index > -1) {
                            filePath = cursor.getString(index)
                        }
                    }
                    // Closed whether or not a row was found.
                    cursor.close()
                }
            }
            return filePath
        }

        /**
         * Compares the signer sets of the archive and the installed app as string sets, so order
         * and duplicates don't matter. Missing archive info, null signature arrays, an empty
         * archive array or any exception all give false.
         */
        private fun hasSameSignature(context: Context, apkFile: File): Boolean {
            return try {
                val pm = context.packageManager
                val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES)
                        ?: return false
                val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                val archiveSigs = archive.signatures ?: return false
                val installedSigs = installed.signatures ?: return false
                archiveSigs.isNotEmpty() &&
                        archiveSigs.map { it.toCharsString() }.toSet() == installedSigs.map { it.toCharsString() }.toSet()
            } catch (e: Exception) {
                Logger.error("Read apk signature exception: %s" + e.localizedMessage)
                false
            }
        }

        private fun installApk(context: Context, apkUri: Uri?) {
            if (null == apkUri) {
                Logger.error("Download apk failed,empty apk uri")
                return
            }

            Logger.debug("Download apk finish ,apkUri:%s" + apkUri)
            // A URI that cannot be resolved to a path ends the install quietly.
            val apkFile = File(getFilePathFromUri(context, apkUri) ?: return)

            if (!apkFile.exists()) {
                Logger.debug("Apk file is not exist.")
                return
            }
            // The installer opens only when the file exists and its signers match the installed
            // app's.
            if (!hasSameSignature(context, apkFile)) {
                Logger.error("Apk signature does not match the installed app.")
                return
            }
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            var uri: Uri? = null
            // From Android N onward, file URIs cannot be passed to other apps, so the file is
            // shared through this FileProvider authority with a read grant. Older versions pass a
            // plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, "com.zalmevik.news.fileprovider", apkFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
                Logger.debug("Install apk,\ndata: %s" + uri)
            } else {
                uri = Uri.fromFile(apkFile)
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
                Logger.debug("Install apk,\ndata: %s" + uri)
            }
            // A missing installer activity or other start failure is logged, not thrown, so
            // onReceive still goes on to unregister the receiver.
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                Logger.error("Start system install activity exception: %s" + e.localizedMessage)
            }
        }
    }

}
