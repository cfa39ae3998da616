/*
 * Collects a name, ID number, phone, SMS code and two ID photos, then submits them through the
 * presenter. Sending a code stores the returned serial number and starts a 60-second countdown on
 * the send button. Picking a photo uploads it, and on success the returned URL is stored in the
 * front or back slot chosen by photoIndex. validateAndSubmit needs all of these, plus an email
 * given through setEmail, before it builds the request. On success it posts bus event 1008 and
 * goes back, and the countdown is cancelled when the view is destroyed.
 */
package com.zalmevik.news.UI.registerKN.form

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.widget.AppCompatButton
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.zalmevik.news.R
import com.zalmevik.news.UI.bean.SmsCodeBean
import com.zalmevik.news.UI.bean.request.KNSubmitDataBean
import com.zalmevik.news.UI.dialog.ImagePickerDialog
import com.zalmevik.news.UI.registerKN.form.PersonalInfoContract.PersonalInfoPresenter
import com.zalmevik.news.UI.registerKN.form.PersonalInfoContract.PersonalInfoView
import com.zalmevik.news.base.BaseFragment
import com.zalmevik.news.util.DialogHelper
import com.zalmevik.news.util.LifecycleChecker
import com.zalmevik.news.util.ToastHelper
import com.zalmevik.news.util2.BitmapUtils
import com.zalmevik.news.util2.BusEvent
import com.zalmevik.news.util2.CountdownTimer

class PersonalInfoFragment : BaseFragment<PersonalInfoPresenter>(), PersonalInfoView, ImagePickerDialog.OnImagePickedListener {

    /**
     * Set from outside through setEmail; if it is still empty at submit time, the user is sent
     * back by posting bus event 1002 with 0.
     */
    private var email: String? = null
    /**
     * Filled by onSmsCodeReceived and required for submission, so a code must be requested before
     * submitting.
     */
    private var serialNo: String? = null
    private var countDownTimer: CountdownTimer? = null
    private var photoDialog: ImagePickerDialog? = null
    /**
     * 0 means the front slot and 1 the back slot. It is set when the picker opens and read again
     * when the image arrives and when the upload answers, so the slot is whichever index is
     * current at callback time.
     */
    private var photoIndex: Int = 0
    /**
     * These hold the URLs returned by the upload, not local file paths; an empty value means that
     * side has no successful upload yet.
     */
    private var frontPhotoPath: String? = null
    private var backPhotoPath: String? = null

    override fun createPresenter(): PersonalInfoPresenter {
        return PersonalInfoPresenter(this)
    }

    override fun initData(bundle: Bundle?) {
        // The presenter validates the phone number, and an empty or malformed number comes back
        // through onSmsError.
        view?.findViewById<TextView>(R.id.send_msg_code)?.setOnClickListener {
            val presenter = this.getPresenter()
            if (presenter != null) {
                val phone = view?.findViewById<EditText>(R.id.kn_personage_phone)?.text?.toString()
                presenter.requestSmsCode(phone)
            }
        }

        view?.findViewById<ImageView>(R.id.kn_personage_firm_photo1)?.setOnClickListener { _ ->
            showPhotoDialog(photoIndex = 0)
        }

        view?.findViewById<ImageView>(R.id.kn_personage_firm_photo2)?.setOnClickListener { _ ->
            showPhotoDialog(photoIndex = 1)
        }

        view?.findViewById<AppCompatButton>(R.id.kn_personage_but)?.setOnClickListener { _ ->
            validateAndSubmit()
        }
    }

    /**
     * Fields are checked in a fixed order, and only the first failure is shown; for example, with
     * the name filled but the ID blank, only the ID message appears. The email check comes last,
     * so a missing email is reported only once everything on this page is complete.
     */
    private fun validateAndSubmit() {
        val name = view?.findViewById<EditText>(R.id.kn_personage_name)?.text?.toString()
        val idNumber = view?.findViewById<EditText>(R.id.kn_personage_id)?.text?.toString()
        val phone = view?.findViewById<EditText>(R.id.kn_personage_phone)?.text?.toString()
        val code = view?.findViewById<EditText>(R.id.kn_personage_code)?.text?.toString()

        if (TextUtils.isEmpty(name)) {
            onSubmitError("请填写姓名")
            return
        }
        if (TextUtils.isEmpty(idNumber)) {
            onSubmitError("请填写身份证号")
            return
        }
        if (TextUtils.isEmpty(phone)) {
            onSubmitError("请填写手机号码")
            return
        }
        if (TextUtils.isEmpty(code)) {
            onSubmitError("请填写验证码")
            return
        }
        if (TextUtils.isEmpty(serialNo)) {
            onSubmitError("请重新发送验证码")
            return
        }
        if (TextUtils.isEmpty(frontPhotoPath)) {
            onSubmitError("请先选择身份证正面")
            return
        }
        if (TextUtils.isEmpty(backPhotoPath)) {
            onSubmitError("请先选择身份证反面")
            return
        }
        if (TextUtils.isEmpty(email)) {
            onSubmitError("请重新去填写邮箱号")
            BusEvent.post(1002, 0)
            return
        }

        val presenter = this.getPresenter()
        if (presenter != null) {
            // Every !! here is covered by the isEmpty checks above; the request is sent only if a
            // presenter exists.
            presenter.submitInfo(
                KNSubmitDataBean(
                    email!!,
                    1,
                    name!!,
                    idNumber!!,
                    frontPhotoPath!!,
                    backPhotoPath!!,
                    phone!!,
                    code!!,
                    serialNo!!
                )
            )
        }
    }

    fun setEmail(email: String) {
        this.email = email
    }

    /**
     * Returns early without an activity, because the dialog is built from it. Any earlier dialog
     * is dismissed first so that only one picker is open, and cropping is turned off.
     */
    private fun showPhotoDialog(photoIndex: Int) {
        if (activity == null) {
            return
        }
        this.photoIndex = photoIndex
        if (photoDialog != null) {
            DialogHelper.dismissDialogSafely(photoDialog)
        }
        photoDialog = ImagePickerDialog(activity!!)
        photoDialog?.callback = this
        photoDialog?.cropEnabled = false
        photoDialog?.show()
    }

    /**
     * The preview is shown at once, before the upload finishes, and the bitmap is compressed to
     * Base64 and sent as the upload payload. With a null bitmap the preview is cleared and nothing
     * is uploaded.
     */
    override fun onImageSelected(path: String?, bitmap: Bitmap?) {
        val imageView = if (photoIndex == 0) {
            view?.findViewById<ImageView>(R.id.kn_personage_firm_photo1)
        } else {
            view?.findViewById<ImageView>(R.id.kn_personage_firm_photo2)
        }
        imageView?.setImageBitmap(bitmap)
        
        if (bitmap != null) {
            val base64 = BitmapUtils.compressToBase64(bitmap)
            Log.i("图片", base64.length.toString())
            val presenter = this.getPresenter()
            presenter?.uploadAvatar(base64)
        }
        DialogHelper.dismissDialogSafely(photoDialog)
    }

    /**
     * The toast appears only when the server returned no message; in either case, event 1008 is
     * posted before leaving.
     */
    override fun onSubmitSuccess(message: String?) {
        if (message == null) {
            ToastHelper.showToast("提交成功，等待审核")
        }
        BusEvent.post(1008)
        goBack()
    }

    override fun onSubmitError(message: String?) {
        if (message != null) {
            ToastHelper.showToast(message)
        }
    }

    /**
     * The send button stays disabled for 60 s. Any earlier timer is cancelled first, so that two
     * countdowns never write to the button at once.
     */
    override fun onSmsCodeReceived(info: SmsCodeBean?) {
        serialNo = info?.seria_no
        view?.findViewById<TextView>(R.id.send_msg_code)?.setEnabled(false)
        view?.findViewById<TextView>(R.id.send_msg_code)?.setSelected(true)
        
        if (countDownTimer != null) {
            countDownTimer?.cancel()
        }
        countDownTimer = null
        
        countDownTimer = object : CountdownTimer(60000L, 1000L) {
            // Restores the button to its clickable, unselected state and relabels it, so a new
            // code can be requested.
            override fun onFinish() {
                super.onFinish()
                view?.findViewById<TextView>(R.id.send_msg_code)?.setClickable(true)
                view?.findViewById<TextView>(R.id.send_msg_code)?.setSelected(false)
                view?.findViewById<TextView>(R.id.send_msg_code)?.setEnabled(true)
                view?.findViewById<TextView>(R.id.send_msg_code)?.setText("重新发送")
            }

            // Shows whole seconds left, truncated; for example, 59500 ms gives 59.
            override fun onTick(millisUntilFinished: Long) {
                super.onTick(millisUntilFinished)
                view?.findViewById<TextView>(R.id.send_msg_code)?.setText(
                    getString(R.string.format_send_msg_code, (millisUntilFinished / 1000L).toInt())
                )
            }
        }
        countDownTimer?.start()
    }

    /**
     * Re-enables the send button so the user can retry after a rejected number or a failed
     * request.
     */
    override fun onSmsError(message: String?) {
        view?.findViewById<TextView>(R.id.send_msg_code)?.setEnabled(true)
        view?.findViewById<TextView>(R.id.send_msg_code)?.setSelected(false)
        if (message != null) {
            ToastHelper.showToast(message)
        }
    }

    /**
     * An empty URL is ignored and leaves the slot unchanged; otherwise the URL fills the current
     * slot and its placeholder frame is hidden so the preview shows.
     */
    override fun onAvatarUploaded(url: String?) {
        if (TextUtils.isEmpty(url)) {
            return
        }
        if (photoIndex == 0) {
            frontPhotoPath = url
            view!!.findViewById<TextView>(R.id.kn_personage_firm_frame1)!!.setVisibility(View.INVISIBLE)
            view?.findViewById<ImageView>(R.id.kn_personage_firm_photo1)
        } else {
            backPhotoPath = url
            view!!.findViewById<TextView>(R.id.kn_personage_firm_frame2)!!.setVisibility(View.INVISIBLE)
            view?.findViewById<ImageView>(R.id.kn_personage_firm_photo2)
        }
        
        if (photoDialog != null) {
            DialogHelper.dismissDialogSafely(photoDialog)
        }
    }

    /**
     * Restores the placeholder and clears the preview only when the slot has no earlier successful
     * upload; a slot that already holds a URL keeps it.
     */
    override fun onAvatarUploadError(error: String?) {
        if (photoIndex == 0 && TextUtils.isEmpty(frontPhotoPath)) {
            view!!.findViewById<TextView>(R.id.kn_personage_firm_frame1)!!.setVisibility(View.VISIBLE)
            view!!.findViewById<ImageView>(R.id.kn_personage_firm_photo1)!!.setImageDrawable(null)
        } else if (photoIndex == 1 && TextUtils.isEmpty(backPhotoPath)) {
            view!!.findViewById<TextView>(R.id.kn_personage_firm_frame2)!!.setVisibility(View.VISIBLE)
            view!!.findViewById<ImageView>(R.id.kn_personage_firm_photo2)!!.setImageDrawable(null)
        }
        if (error != null) {
            ToastHelper.showToast(error)
        }
    }

    /**
     * The picker dialog gets its results through the fragment, so every result is forwarded to it
     * without filtering.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        photoDialog?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Stops the countdown so that its ticks and finish no longer update the button after the view
     * is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        countDownTimer?.cancel()
    }

    override fun isComplete(): Boolean {
        return LifecycleChecker.isFragmentAlive(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_kn_personage
    }
}
