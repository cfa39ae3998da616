/*
 * Bottom dialog that lets the user take a photo or pick one from the gallery, optionally crops it
 * to a square, and hands the resulting path and bitmap to callback. A button tap first requests
 * runtime permissions, then starts the camera or gallery on the host activity with request code
 * 1000 or 1001. Those requests and the crops are started on the activity, so the activity must
 * pass its results on to onActivityResult here. That method uses cropEnabled to choose between
 * cropping and direct delivery. photoUri and cropUri carry the image from one step to the next.
 */
package com.zalmevik.news.UI.dialog

import android.app.Activity
import android.content.Intent
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatDialog
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.zalmevik.news.R
import com.zalmevik.news.util.DialogHelper
import com.zalmevik.news.util.ToastHelper
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

/**
 * activity is kept apart from the dialog's context because every startActivityForResult call, and
 * so every result, goes through it.
 */
class ImagePickerDialog (private val activity: Activity) : AppCompatDialog(activity, R.style.BottomDialog){

    /**
     * Camera output target, fixed by prepareFiles before any button works; after a shot it is also
     * the source for UCrop or the system crop.
     */
    private var photoUri: Uri?=null
    /**
     * The image that is finally decoded and reported for requests 123 and 125; reassigned by
     * prepareFiles, saveUriToFile and the no-crop camera and gallery branches.
     */
    private var cropUri: Uri?=null
    /**
     * When false, camera and gallery results skip cropping and go straight to the callback.
     */
    var cropEnabled=true
    /**
     * Receives the path of cropUri and the decoded bitmap, either of which can be null.
     */
    var callback:OnImagePickedListener?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_editor_head)
        window?.setWindowAnimations(R.style.BottomDialog_Animation)
        // Type 0 opens the camera and type 1 the gallery, once requestPermissions lets them
        // through.
        findViewById<TextView>(R.id.dialog_head_photograph)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                requestPermissions(0)
            }
        })
        findViewById<TextView>(R.id.dialog_head_photo)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
               requestPermissions(1)
            }
        })
        findViewById<TextView>(R.id.dialog_head_clean)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                DialogHelper.dismissDialogSafely(this@ImagePickerDialog)
            }
        })
        // Target paths are set here, before the user can tap anything.
        prepareFiles()
    }

    private fun prepareFiles(){
        // Example: at millis 12345 the targets are <external storage>/photograph/temp_12345.jpg
        // and temp_clip_12345.jpg, and the directory is created if it is missing.
        val dir = Environment.getExternalStorageDirectory().path+"/photograph"
        val photo = File(dir,"temp_${System.currentTimeMillis()}.jpg")
        val crop = File(dir,"temp_clip_${System.currentTimeMillis()}.jpg")
        if (!crop.parentFile.exists()) {
            crop.parentFile.mkdirs()
        }

        photoUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//如果在Android7.0以上,使用FileProvider获取Uri
            FileProvider.getUriForFile(getContext(), "com.zalmevik.news.fileprovider", photo)
        } else {//否则使用Uri.fromFile(file)方法获取Uri
            Uri.fromFile(photo)
        }
        cropUri= Uri.fromFile(crop)
    }

    /**
     * Copies the image behind uri into a new temp_clip_<millis>.jpg as a quality-100 JPEG and
     * points cropUri at it, so the system crop that follows writes its output over this copy.
     */
    private fun saveUriToFile(uri:Uri){
        val dir = Environment.getExternalStorageDirectory().path+"/photograph"
        val photo = File(dir,"temp_clip_${System.currentTimeMillis()}.jpg")
        var bitmap: Bitmap?=null
        try {
            val inputStream=context.contentResolver.openInputStream(uri)
            // use closes the stream after decoding; a missing source is only logged and leaves
            // bitmap null.
            bitmap= inputStream?.use { BitmapFactory.decodeStream(it) }
        }catch (e:FileNotFoundException){
            e.printStackTrace()
        }
        if (!photo.parentFile.exists()) {
            photo.parentFile.mkdirs()
        }
        try {
            photo.let { file->
                val bufferStream = BufferedOutputStream(FileOutputStream(file))
                bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, bufferStream)
                bufferStream.flush()
                bufferStream.close()
            }
        }catch (e:IOException){
            e.printStackTrace()
        }
        cropUri= Uri.fromFile(photo)
    }
    /**
     * "return-data" false means the image is not returned in the result Intent; the 1000 branch
     * reads it back from photoUri.
     */
    private fun openCamera(){
        val intent = Intent()
        intent.action = "android.media.action.IMAGE_CAPTURE"// 激活相机
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri) // 指定图片输出地址
        intent.putExtra("return-data", false)
        activity.startActivityForResult(intent, 1000)

    }
    /**
     * The result arrives as request 1001, with the picked image's Uri in data.data.
     */
    private fun openGallery(){
        val intent = Intent()
        intent.action = "android.intent.action.PICK"
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri) // 指定图片输出地址
        intent.type = "image/*" // 查看类型
        activity.startActivityForResult(intent, 1001)
    }
    /**
     * Stretches the dialog to the full screen width and pins it to the bottom; this runs after
     * super.show() because the decor view's layout params exist only once the window is shown, and
     * if they are still null the method returns before setting gravity.
     */
    override fun show() {
        super.show()
        val dm =context.resources.displayMetrics
        window?.decorView?.layoutParams?.width=dm.widthPixels
        val lp = window?.decorView?.layoutParams ?: return
        // Setting the same params object again makes the decor view lay out with the new width.
        window?.decorView?.layoutParams=lp
        window?.setGravity(Gravity.BOTTOM)
    }

    /**
     * Requests the storage and camera groups together. On grant it opens the source only if the
     * granted list is as long as both groups combined, for example 3 entries if the groups hold 2
     * and 1. On denial it shows a toast only when every permission was refused and otherwise opens
     * the chosen source anyway.
     */
    private fun requestPermissions(type:Int){
        AndPermission.with(context).runtime().permission(Permission.Group.STORAGE,Permission.Group.CAMERA).onGranted(object : Action<List<String>> {
            override fun onAction(grantedPermissions: List<String>) {
                //权限申请成功回调
                if (grantedPermissions.size==Permission.Group.STORAGE.size+Permission.Group.CAMERA.size){
                    if (type==0){
                        openCamera()
                    }else{
                        openGallery()
                    }

                }
                Log.i("照片：",grantedPermissions.toString())
            }
        }).onDenied(object : Action<List<String>> {
            override fun onAction(deniedPermissions: List<String>) {
                //权限申请失败回调
                Log.i("照片：",deniedPermissions.toString())
                if (deniedPermissions.size==Permission.Group.STORAGE.size+Permission.Group.CAMERA.size){
                    // Shown when every requested permission was denied.
                    ToastHelper.showToast("获取图片需使用拍照、本地读取权限")
                }else{
                    if (type==0){
                        openCamera()
                    }else{
                        openGallery()
                    }

                }

            }
        }).start()
    }
    /**
     * Opens UCrop on the host activity for a fixed 1:1 crop written to uCrop.jpg in the external
     * cache, which each call overwrites; a null uri, such as a gallery result without data, starts
     * nothing.
     */
    private fun startCrop(uri:Uri?){
        if (uri == null) {
            return
        }
        val saveCropImagePath = File(activity.externalCacheDir, "uCrop.jpg")
        val options = UCrop.Options()
        val uCrop=UCrop.of(uri, Uri.fromFile(saveCropImagePath))
        uCrop.withAspectRatio(1F,1F)
        // The three arguments are the gestures allowed on the scale, rotate and aspect-ratio tabs,
        // so rotation is turned off.
        options.setAllowedGestures(UCropActivity.ALL, UCropActivity.NONE, UCropActivity.ALL)
        options.setToolbarTitle("移动和缩放")
        options.setCropGridStrokeWidth(2)
        options.setCropFrameStrokeWidth(10)
        // Zoom is capped at three times, and grid and frame are hidden under a circular dimmed
        // layer, so the crop area reads as a round picture.
        options.setMaxScaleMultiplier(3f)
        options.setHideBottomControls(true)
        options.setShowCropGrid(false)
        options.setCircleDimmedLayer(true)
        options.setShowCropFrame(false)
        options.setToolbarWidgetColor(Color.parseColor("#ffffff"))
        options.setDimmedLayerColor(Color.parseColor("#AA000000"))
        options.setToolbarColor(Color.parseColor("#000000"))
        options.setStatusBarColor(Color.parseColor("#000000"))
        options.setCropGridColor(Color.parseColor("#ffffff"))
        options.setCropFrameColor(Color.parseColor("#ffffff"))
        uCrop.withOptions(options)
        uCrop.start(activity)
    }
    /**
     * Starts the platform crop Intent. It first copies the source through saveUriToFile, then asks
     * for a square width by height JPEG written to cropUri and reported under code. Request 124
     * calls it with 300x300 and code 125, so the 125 branch delivers the result.
     */
    private fun startSystemCrop(mSrcUri:Uri?,width:Int,height:Int,code:Int){
        if (mSrcUri == null) {
            return
        }
        saveUriToFile(mSrcUri)
        val intent = Intent("com.android.camera.action.CROP")
        intent.setDataAndType(mSrcUri, "image/*")
        // The crop app gets read and write access to the Uris it is given.
        intent.addFlags(FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.putExtra("crop", "true")
        intent.putExtra("aspectX", 1)
        intent.putExtra("aspectY", 1)
        intent.putExtra("outputX", width)
        intent.putExtra("outputY", height)
        intent.putExtra("scale", true)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri) //将剪切的图片保存到目标Uri中
        intent.putExtra("return-data", false)
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
        intent.putExtra("noFaceDetection", true)

        activity.startActivityForResult(intent,code)

    }
    /**
     * Only RESULT_OK is handled, so a cancelled or failed request leaves callback uncalled.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?){
        if (resultCode == Activity.RESULT_OK){
            when(requestCode){
                // Camera result, with the image already at photoUri: without cropping, cropUri is
                // set to it and the method calls itself with 125 to deliver it.
                1000-> {
                    if (resultCode == Activity.RESULT_OK) {
                        if(cropEnabled) {
                            startCrop(photoUri)
                        }else {
                            cropUri=photoUri
                            onActivityResult(125,resultCode,data)
                        }
                    }
                }
                // Gallery result, with the picked Uri in data.data: without cropping, it is
                // delivered through request 123.
                1001-> {
                    if (resultCode == Activity.RESULT_OK) {
                        if(cropEnabled) {
                            startCrop(data?.data)
                        }else {
                            cropUri=data?.data
                            onActivityResult(123,resultCode,data)
                        }
                    }
                }
                // Decodes cropUri through the content resolver, so file and content Uris both
                // work; if decoding yields null, the callback still runs with a null bitmap.
                123-> {
                    try {
                        val image= cropUri?.let { uri -> context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }
                        callback?.onImageSelected(cropUri?.path,image)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Sends the camera image through the system crop at 300x300, and its result comes
                // back as 125.
                124-> {
                    startSystemCrop(photoUri,300,300,125)
                    photoUri?.path
                }
                // Delivers the same way as 123, but catches only FileNotFoundException.
                125-> {
                    try {
                        val image= cropUri?.let { uri -> context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }
                        callback?.onImageSelected(cropUri?.path,image)
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    }
                }
            }

        }

    }
    interface OnImagePickedListener {
        fun onImageSelected(path:String?, image: Bitmap?)
    }
}
