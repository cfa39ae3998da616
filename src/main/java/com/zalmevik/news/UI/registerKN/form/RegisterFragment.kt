/*
 * Implements the registration form screen as the View side of RegisterContract: it reads the form
 * fields, validates them locally, and drives the Presenter for SMS codes, license-image uploads
 * and the final submission. State gathered along the way is kept in fields: serialNo from the SMS
 * reply, licenseUrl from a successful upload, and email set from outside through setEmail.
 * submitForm requires all three. Images arrive either from ImagePickerDialog through
 * onImageSelected or from a UCrop result in onActivityResult; both paths compress the image to
 * Base64 and upload it, and the upload reply decides what the photo view shows.
 */
package com.zalmevik.news.UI.registerKN.form

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.AppCompatButton
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.zalmevik.news.R
import com.zalmevik.news.UI.bean.SmsCodeBean
import com.zalmevik.news.UI.bean.request.KNSubmitDataBean
import com.zalmevik.news.UI.dialog.ImagePickerDialog
import com.zalmevik.news.base.BaseFragment
import com.zalmevik.news.util.dismissDialogSafely
import com.zalmevik.news.util.isFragmentAlive
import com.zalmevik.news.util.showToast
import com.zalmevik.news.util2.BitmapUtils
import com.zalmevik.news.util2.BusEvent
import com.zalmevik.news.util2.CountdownTimer
import com.yalantis.ucrop.UCrop
import java.io.FileNotFoundException

class RegisterFragment : BaseFragment<RegisterContract.Presenter>(), ImagePickerDialog.OnImagePickedListener, RegisterContract.View {
    /**
     * Set only by showLicenseImage after a successful upload; whether it is set also decides if
     * showLicenseError clears the preview.
     */
    private var licenseUrl: String? = null  // 企业营业执照图片存储路径
    /**
     * Stays null until setEmail is called, and submitForm refuses to submit without it.
     */
    private var email: String? = null
    /**
     * Serial number returned with the SMS code; submission needs it alongside the typed code.
     */
    private var serialNo: String? = null
    private var countDownTimer: CountdownTimer? = null
    private var photoDialog: ImagePickerDialog? = null  // 选择图片弹出框

    override fun createPresenter() = RegisterContract.Presenter(this)

    /**
     * Wires the three click handlers; the phone text is read at click time, so edits made after
     * setup are picked up.
     */
    override fun initData(savedInstanceState: Bundle?) {
        view?.findViewById<TextView>(R.id.send_msg_code)?.setOnClickListener {
            getPresenter()?.run {
                sendSmsCode(this@RegisterFragment.view?.findViewById<EditText>(R.id.kn_firm_phone)?.text?.toString())
            }
        }
        view?.findViewById<ImageView>(R.id.kn_firm_photo)?.setOnClickListener {
            showPhotoDialog()
        }

        view?.findViewById<AppCompatButton>(R.id.kn_firm_but)?.setOnClickListener {
            submitForm()
        }
    }

    /**
     * Checks fields in a fixed order and shows only the first missing one: with name and id filled
     * but phone empty, only the phone prompt appears. A missing email also posts bus event 1002
     * with argument 0. The bean takes its values by position, including the literal 2 and a null
     * in the sixth slot.
     */
    private fun submitForm() {
        val firmName = view?.findViewById<EditText>(R.id.kn_firm_name)?.text?.toString()
        val firmId = view?.findViewById<EditText>(R.id.kn_firm_id)?.text?.toString()
        val firmPhone = view?.findViewById<EditText>(R.id.kn_firm_phone)?.text?.toString()
        val firmCode = view?.findViewById<EditText>(R.id.kn_firm_code)?.text?.toString()

        if (TextUtils.isEmpty(firmName)) {
            showError("请填写企业名称")
        } else if (TextUtils.isEmpty(firmId)) {
            showError("请填写企业信用编码")
        } else if (TextUtils.isEmpty(firmPhone)) {
            showError("请填写手机号码")
        } else if (TextUtils.isEmpty(firmCode)) {
            showError("请填写验证码")
        } else if (TextUtils.isEmpty(serialNo)) {
            showError("请重新发送验证码")
        } else if (TextUtils.isEmpty(licenseUrl)) {
            showError("请先选择营业执照")
        } else if (TextUtils.isEmpty(email)) {
            showError("请重新去填写邮箱号")
            BusEvent.post(1002, 0)
        } else {
            getPresenter()?.submit(
                KNSubmitDataBean(
                    email!!,
                    2,
                    firmName!!,
                    firmId!!,
                    licenseUrl!!,
                    null,
                    firmPhone!!,
                    firmCode!!,
                    serialNo!!
                )
            )
        }
    }

    fun setEmail(email: String) {
        this.email = email
    }

    /**
     * Dismisses any previous dialog before building a new one, so photoDialog holds at most one
     * picker; cropping inside the dialog is turned off.
     */
    private fun showPhotoDialog() {
        activity ?: return
        photoDialog?.run { dismissDialogSafely(this) }
        photoDialog = ImagePickerDialog(activity!!)
        photoDialog?.run {
            this.callback = this@RegisterFragment
            cropEnabled = false
            show()
        }
    }

    // 提交成功
    override fun showSubmitSuccess(info: String?) {
        // A toast appears only when info is null, so a non-null message is not shown; the bus
        // event and goBack run in both cases.
        if (info == null) {
            "提交成功，等待审核".showToast()
        }

        BusEvent.post(1008)
        goBack()
    }

    // 提交出错
    override fun showError(error: String?) {
        if (error != null) {
            error.showToast()
        }
    }

    // 验证码
    override fun showSmsCode(info: SmsCodeBean?) {
        // Replaces the serial number from any earlier request, and cancels an old countdown before
        // starting a new one so two timers never write to the button.
        this.serialNo = info?.seria_no
        view?.findViewById<TextView>(R.id.send_msg_code)?.isSelected = true
        view?.findViewById<TextView>(R.id.send_msg_code)?.isEnabled = false
        countDownTimer?.cancel()
        countDownTimer = null
        countDownTimer = object : CountdownTimer(60000, 1000) {
            override fun onFinish() {
                super.onFinish()
                view?.findViewById<TextView>(R.id.send_msg_code)?.isClickable = true
                view?.findViewById<TextView>(R.id.send_msg_code)?.isSelected = false
                view?.findViewById<TextView>(R.id.send_msg_code)?.isEnabled = true
                view?.findViewById<TextView>(R.id.send_msg_code)?.text = "重新发送"
            }

            // Shows whole seconds by integer division: 59500 ms left displays 59, and 999 ms
            // displays 0.
            override fun onTick(millisUntilFinished: Long) {
                super.onTick(millisUntilFinished)
                view?.findViewById<TextView>(R.id.send_msg_code)?.text =
                    getString(R.string.format_send_msg_code, (millisUntilFinished / 1000).toInt())
            }
        }
        countDownTimer?.start()
    }

    // 验证码失败
    override fun showSmsError(error: String?) {
        // Restores clickability and selection but leaves isEnabled as it was.
        view?.findViewById<TextView>(R.id.send_msg_code)?.isClickable = true
        view?.findViewById<TextView>(R.id.send_msg_code)?.isSelected = false
        if (error != null) {
            error.showToast()
        }
    }

    override fun showLicenseImage(info: String?) {
        // An empty reply is ignored, which leaves any earlier licenseUrl and preview in place.
        // Otherwise the URL is stored, the placeholder frame is hidden, the image is loaded with
        // Glide and the picker dialog is dismissed.
        if (TextUtils.isEmpty(info)) {
            return
        }
        licenseUrl = info
        view?.findViewById<FrameLayout>(R.id.kn_firm_frame)?.visibility = View.GONE
        Glide.with(this).asBitmap().load(info)
            .into(view!!.findViewById(R.id.kn_firm_photo))

        photoDialog?.run { dismissDialogSafely(this) }
    }

    override fun showLicenseError(error: String?) {
        // With a stored licenseUrl the photo view is left as it is, even though that URL still
        // refers to the earlier upload; without one the placeholder comes back and the image is
        // cleared.
        if (TextUtils.isEmpty(licenseUrl))
        {
            view?.findViewById<FrameLayout>(R.id.kn_firm_frame)?.visibility =
                View.VISIBLE
            view?.findViewById<ImageView>(R.id.kn_firm_photo)?.setImageDrawable(null)
        }
        if (error != null) {
            error.showToast()
        }
    }

    override fun onImageSelected(path: String?, bitmap: Bitmap?) {
        // The picked bitmap is shown before the upload finishes; a null bitmap clears the view and
        // skips the upload.
        view?.findViewById<ImageView>(R.id.kn_firm_photo)?.setImageBitmap(bitmap)

        if (bitmap != null) {
            BitmapUtils.compressToBase64(bitmap).run {
                Log.i("图片", length.toString())
                getPresenter()?.uploadAvatar(this)
            }

        }

        dismissDialogSafely(photoDialog)
    }

    /**
     * Activity结果回调
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The dialog gets the result first so it can handle its own requests; only the UCrop
        // request code is handled below.
        photoDialog?.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            UCrop.REQUEST_CROP -> {
                if (resultCode == Activity.RESULT_OK) {
                    val resultUri: Uri? = if (data != null) UCrop.getOutput(data) else null
                    try {
                        // Decodes the cropped image from the returned URI and uploads it as
                        // Base64, the same path onImageSelected takes; a missing file is only
                        // logged.
                        activity?.contentResolver?.openInputStream(resultUri!!)?.use {
                            BitmapFactory.decodeStream(it)
                        }?.apply {
                            BitmapUtils.compressToBase64(this).run {
                                Log.i("图片1", length.toString())
                                getPresenter()?.uploadAvatar(this)
                            }
                        }
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    }
                }
                if (resultCode == UCrop.RESULT_ERROR) {
                    val cropError: Throwable? = if (data != null) UCrop.getError(data) else null
                    cropError?.message?.run {
                        this.showToast()
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the countdown so no further ticks or finish callback run after the view is gone.
        countDownTimer?.cancel()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_kn_firm
    }

    /**
     * The Presenter checks this before delivering upload results and SMS errors.
     */
    override fun isComplete(): Boolean {
        return isFragmentAlive(this)
    }
}
