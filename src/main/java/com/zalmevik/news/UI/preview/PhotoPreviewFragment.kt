/*
 * Adds a save action to a full-screen photo preview. A long press on the image opens a one-item
 * dialog, and choosing that item loads the bean's URL as a bitmap through Glide and writes it as a
 * JPEG into the public Pictures directory. After a successful write, the file is announced to the
 * media scanner and its path is shown in a toast on the UI thread. imageBean is filled in
 * onViewCreated, before any long press can occur.
 */
package com.zalmevik.news.UI.preview

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zalmevik.news.R
import com.zalmevik.news.UI.bean.PreviewImageBean
import com.zalmevik.news.util.showToast
import com.necer.ndialog.NDialog
import com.previewlibrary.view.BasePhotoFragment
import com.quadario.common.utils.runOnUIThread
import java.io.File
import java.io.FileOutputStream
import java.util.Random
import kotlin.concurrent.thread

class PhotoPreviewFragment : BasePhotoFragment() {

    private var imageBean: PreviewImageBean? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws ClassCastException if the preview info is not a PreviewImageBean.
        imageBean = beanViewInfo as PreviewImageBean;
        imageView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                NDialog(context).setItems(arrayOf<String>("保存图片")) //设置参数
                        .setItemGravity(Gravity.LEFT)
                        .setItemColor(Color.parseColor("#000000"))
                        .setItemHeight(60)
                        .setItemSize(16)
                        .setOnChoiceListener(object : NDialog.OnChoiceListener {
                            override fun onClick(string: String?, position: Int) {
                                if (position == 0) {
                                    thread {
                                        Glide.with(this@PhotoPreviewFragment)
                                                .asBitmap().load(imageBean?.url).into(object : SimpleTarget<Bitmap>() {

                                                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                                        // Saving, the scan broadcast and the toast all
                                                        // follow from this callback; if the load fails,
                                                        // nothing is saved.
                                                        saveBitmap(resource)
                                                    }
                                                })
                                    }
                                }
                            }
                        }
                        ).create(300).show()
                // Returning false reports the long press as unhandled, so the view's normal click
                // handling may still run on release.
                return false
            }
        })
    }

    fun saveBitmap(bmp: Bitmap) {
        var path = ""
        // One of ten names, JPEG_down0.jpg to JPEG_down9.jpg, is chosen, and an existing file with
        // that name is overwritten.
        val filename = "JPEG_down${Random().nextInt(10)}.jpg"
        val sd = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        var ret = true
        if (!sd.exists()) {
            ret = sd.mkdirs()
        }
        // If the Pictures directory cannot be created, the method returns without a file or a
        // toast.
        if (ret) {
            val file = File(sd, filename)
            path = file.absolutePath;
            try {
                val fos = FileOutputStream(file)
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.close()
            } catch (e: Exception) {
                e.printStackTrace()
                // A failed write returns before the scan broadcast and the toast.
                return
            }
            // 其次把文件插入到系统图库
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            intent.data = Uri.fromFile(File(path));
            activity?.sendBroadcast(intent);
            runOnUIThread(ShowSavedPathRunnable(path))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_image_photo_layout, container, false)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    private class ShowSavedPathRunnable(private var path: String) : Runnable {

        override fun run() {
            path.showToast()
        }
    }
}
