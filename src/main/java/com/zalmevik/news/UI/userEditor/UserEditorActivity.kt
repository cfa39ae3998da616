/*
 * Lets the user view and change their profile. The avatar, name and a fixed status label are
 * filled from SessionStore. A tap on the avatar passes a 48-hour throttle, asks AndPermission for
 * storage and camera access, and then shows ImagePickerDialog. The picked bitmap arrives through
 * onImageSelected, or as a UCrop result in onActivityResult. Both paths send Base64 text to the
 * presenter, whose answer comes back through onAvatarUploaded or onUploadFailed; a success saves
 * the URL in the session and posts event 1001.
 */
package com.zalmevik.news.UI.userEditor

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import com.bumptech.glide.Glide
import com.zalmevik.news.R
import com.zalmevik.news.UI.dialog.ImagePickerDialog
import com.zalmevik.news.UI.editorNick.EditorNickActivity
import com.zalmevik.news.UI.userEditor.UserEditorContract.UserEditorPresenter
import com.zalmevik.news.base.BaseActivity
import com.zalmevik.news.util.DialogHelper
import com.zalmevik.news.util.LifecycleChecker
import com.zalmevik.news.util.ToastHelper
import com.zalmevik.news.util2.BitmapUtils
import com.zalmevik.news.util2.BusEvent
import com.zalmevik.news.util2.SessionStore
import com.yalantis.ucrop.UCrop
import com.quadario.common.ThreePkg.ImageLoader
import com.quadario.common.utils.PreferenceHelper
import com.quadario.common.weight.CircleImageView
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import java.io.FileNotFoundException

class UserEditorActivity : BaseActivity<UserEditorPresenter>(),ImagePickerDialog.OnImagePickedListener, UserEditorContract.UserEditorView{
    override fun createPresenter(): UserEditorPresenter {
        return UserEditorPresenter(this)
    }

    override fun initData(savedInstanceState: Bundle?) {
        showBack()
        val iv:CircleImageView? = findViewById(R.id.user_avatar)
        iv?.setOnClickListener(View.OnClickListener {
            // The click is refused while now is before the stored "permiss002" time plus
            // 172,800,000 ms; a denial stored at T blocks clicks until T + 172,800,000, and the
            // default of 0 lets the first request through.
            val currentTime =System.currentTimeMillis();

            // 上次拒绝权限后 48 小时内不再重复申请
            if (currentTime< PreferenceHelper.getInstance(this).getLong("permiss002", 0)+ 48 * 60 * 60 * 1000L) {
                ToastHelper.showToast("请勿频繁申请权限，48小时后在尝试")
                return@OnClickListener
            }
            AndPermission.with(this).runtime()
                    .permission(permissions)
                    .onGranted(object : Action<List<String>> {
                        override fun onAction(data: List<String>) {
                            showImagePicker()
                        }
                    })
                    .onDenied(object : Action<List<String>> {
                        override fun onAction(data: List<String>) {
                            // Permanently denied permissions can no longer be requested at
                            // runtime, so the user is sent toward the settings page; any other
                            // denial stores the current time and starts the block above.
                            if (AndPermission.hasAlwaysDeniedPermission(this@UserEditorActivity, data)) {
                                this@UserEditorActivity.showPermissionDeniedDialog(data)
                            } else {
                                PreferenceHelper.getInstance(this@UserEditorActivity).putLong("permiss002", System.currentTimeMillis())
                            }
                        }
                    })
                    .start()
        })
        val editorNick:ConstraintLayout? = findViewById(R.id.user_editor_nick)
        editorNick?.setOnClickListener(View.OnClickListener {
            startActivity(Intent(this, EditorNickActivity::class.java))
        })
        // userInfo may be null; the name then shows as an empty string, and the loader gets a null
        // URL with the default head drawable as both placeholders.
        val userInfo = SessionStore.getUserInfo()
        ImageLoader.loadImageWithPlaceholders(this,userInfo?.lguser_avatar,iv,R.drawable.me_head_default,R.drawable.me_head_default)
        val name:TextView? = findViewById(R.id.user_editor_name)
        name?.setText(userInfo?.name?: "")
        val level:TextView? = findViewById(R.id.user_editor_state)
        // The status text is a constant and is not taken from userInfo.
        level?.setText("最强资讯达人")
    }

    private var imagePicker: ImagePickerDialog? = null
    /**
     * Request code used when opening the app settings screen.
     */
    private val requestCode = 0x21
    /**
     * The parameter of showPermissionDeniedDialog has the same name and hides this field inside
     * that method.
     */
    val permissions = arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA)
    override fun getLayoutId(): Int {
        return R.layout.fragment_user_editor
    }

    /**
     * An earlier picker is dismissed before a new one is created, so the field holds only the
     * showing dialog; setting this activity as callback routes the chosen image to
     * onImageSelected.
     */
    private fun showImagePicker() {
        if (imagePicker!=null)
            DialogHelper.dismissDialogSafely(imagePicker!!)
        imagePicker = ImagePickerDialog(this@UserEditorActivity)
        imagePicker?.callback = this
        imagePicker?.show()
    }

    // 权限被永久拒绝时，提示用户去设置页开启
    fun showPermissionDeniedDialog(permissions: List<String>) {
        // Turns the denied permission names into readable labels, joined one per line into the
        // message resource.
        val deniedPermission = Permission.transformText(this, permissions)
        val message = getString(R.string.message_permission_always_failed, TextUtils.join("\n", deniedPermission))
        AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setTitle("去申请权限申请").setMessage(message)
                .setPositiveButton("同意", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        AndPermission.with(this@UserEditorActivity).runtime().setting().start(this@UserEditorActivity.requestCode)
                        dialog.cancel()
                    }
                })
                .setNegativeButton("不同意", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        // Declining counts as a denial, so it also starts the 48-hour block.
                        PreferenceHelper.getInstance(this@UserEditorActivity).putLong("permiss002", System.currentTimeMillis())

                        dialog.cancel()
                    }
                }).show()
    }

    /**
     * The picker dialog sees every result first. After that, only UCrop.REQUEST_CROP is handled
     * here, with RESULT_OK and RESULT_ERROR checked separately.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        imagePicker?.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            UCrop.REQUEST_CROP -> {
                if (resultCode == Activity.RESULT_OK) {
                    var resultUri: Uri? = null
                    if (data != null) {
                        resultUri = UCrop.getOutput(data)
                    }
                    try {
                        // use closes the stream even if decoding throws, and a null bitmap skips
                        // the upload.
                        val bitmap = contentResolver.openInputStream(resultUri!!)?.use { BitmapFactory.decodeStream(it) }
                        bitmap?.let {
                            val base64String = BitmapUtils.compressToBase64(it)
                            Log.i("图片",base64String.length.toString())
                            getPresenter()?.uploadAvatar(base64String)
                        }
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    }

                }
                if (resultCode == UCrop.RESULT_ERROR) {
                    val throwable:Throwable? = data?.let { UCrop.getError(it) }
                    throwable?.message?.let {
                        ToastHelper.showToast(it)
                    }
                }
            }
        }
    }

    /**
     * The picked bitmap is shown before the upload finishes, and the picker closes right away; a
     * null bitmap clears the view and sends nothing.
     */
    override fun onImageSelected(path: String?, imageBitmap: Bitmap?) {
        val iv:CircleImageView? = findViewById(R.id.user_avatar)
        iv?.setImageBitmap(imageBitmap)
        imageBitmap?.let {
            val base64String = BitmapUtils.compressToBase64(it)
            Log.i("图片",base64String.length.toString())
            getPresenter()?.uploadAvatar(base64String)
        }
        DialogHelper.dismissDialogSafely(imagePicker)
    }

    /**
     * The presenter checks this before each callback, so results that arrive after the activity is
     * gone are dropped.
     */
    override fun isComplete(): Boolean {
        return LifecycleChecker.isActivityAlive(this)
    }

    override fun onEvent(event: BusEvent?) {
        super.onEvent(event)
        // onAvatarUploaded posts 1001 after saving the session. The name is re-read from
        // SessionStore, not taken from the event.
        when(event?.code){
            1001->{
                val userInfo = SessionStore.getUserInfo()
                val name:TextView? = findViewById(R.id.user_editor_name)
                name?.setText(userInfo?.name?: "")
            }
        }
    }

    /**
     * A null or empty URL is ignored. Otherwise the view reloads from the URL, the session copy is
     * saved, 1001 is posted and any picker is dismissed.
     */
    override fun onAvatarUploaded(avatarUrl: String?) {
        if (!avatarUrl.isNullOrEmpty()){
            Glide.with(this).asBitmap().load(avatarUrl).into(findViewById<CircleImageView>(R.id.user_avatar))
            val userInfo = SessionStore.getUserInfo()
            // avatarUrl is non-null here because of the check above; a null userInfo is passed to
            // saveUserInfo as is.
            userInfo?.lguser_avatar = avatarUrl!!
            SessionStore.saveUserInfo(userInfo)
            BusEvent.post(1001)
            imagePicker?.let {
                DialogHelper.dismissDialogSafely(it)
            }
        }

    }

    override fun onUploadFailed(message: String?) {
        message?.let {
            ToastHelper.showToast(it)
        }
    }

    override fun useEventBus(): Boolean {
        return true
    }
}
