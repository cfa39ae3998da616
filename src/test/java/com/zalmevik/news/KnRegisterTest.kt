/*
 * Drives the KN registration screen end to end under Robolectric. Each test opens it through
 * openRegistration, walks the email step, the account-type step and one of the two forms, and
 * checks toasts, step indicators and the visible fragment. The server object supplies the codes it
 * issued, so a test can type the real code or pick one that surely differs. Photos arrive by
 * answering the activity's for-result requests with a generated PNG, either as a gallery result
 * URI or written into the camera's output URI. shown() finds the current step from the fragments,
 * so every step change is followed by idling the main looper.
 */
package com.zalmevik.news

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import com.zalmevik.news.AppTestSupport.follow
import com.zalmevik.news.AppTestSupport.launchToMain
import com.zalmevik.news.AppTestSupport.passTime
import com.zalmevik.news.AppTestSupport.server
import com.zalmevik.news.AppTestSupport.signIn
import com.zalmevik.news.AppTestSupport.waitUntil
import com.zalmevik.news.UI.dialog.ImagePickerDialog
import com.zalmevik.news.UI.main.MainActivity
import com.zalmevik.news.UI.main.kn.HotNumberFragment
import com.zalmevik.news.UI.registerKN.KNRegisterActivity
import com.zalmevik.news.UI.registerKN.form.AccountTypeFragment
import com.zalmevik.news.UI.registerKN.form.EmailFragment
import com.zalmevik.news.UI.registerKN.form.PersonalInfoFragment
import com.zalmevik.news.UI.registerKN.form.RegisterFragment
import com.zalmevik.news.weight.TabLayoutView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/** Applying for a KN account in four steps, from the 地热号 tab's "申请地热号". */
@RunWith(RobolectricTestRunner::class)
class KnRegisterTest {

    @Test
    fun emailStepSendsTheCodeWithCountdownAndRegistersTheAddress() {
        val (_, reg) = openRegistration("13300002001")
        val email = "first@kn-test.local"
        val send = reg.findViewById<TextView>(R.id.send_msg_code)
        type(reg, R.id.kn_email_number, email)
        send.performClick()
        // The countdown check needs all three at once: a code issued, the button disabled and the
        // label at its starting value of 60 seconds.
        waitUntil { server.lastEmailCode(email) != null && !send.isEnabled && send.text.toString() == "60s后重新发送" }
        passTime(1_000)
        // After one second the label must read 5x seconds, for example 59s; the regex accepts 50
        // to 59, so a tick that lands slightly early or late still passes.
        assertTrue(send.text.toString(), send.text.toString().matches(Regex("5\\ds后重新发送")))
        // Advancing 60 more seconds runs well past the remaining 59, so the countdown must have
        // ended, restoring the 重新发送 label and re-enabling the button.
        passTime(60_000)
        assertEquals("重新发送", send.text.toString())
        assertTrue(send.isEnabled)

        // The code is read back from the server's record, so the test types exactly what was
        // issued.
        type(reg, R.id.kn_email_code, server.lastEmailCode(email)!!)
        type(reg, R.id.kn_email_psw, "password1")
        type(reg, R.id.kn_email_psw_again, "password1")
        reg.findViewById<View>(R.id.kn_email_agreement).performClick()
        reg.findViewById<View>(R.id.btn_kn_email).performClick()
        waitUntil { shown(reg) is AccountTypeFragment }
        // After the email step only the first connector line of the step indicator is selected;
        // the second turns on at the form step.
        assertTrue(reg.findViewById<View>(R.id.kn_register_step_line1).isSelected)
        assertFalse(reg.findViewById<View>(R.id.kn_register_step_line2).isSelected)
    }

    @Test
    fun emailStepRejectsBadPasswordsMissingAgreementAndAWrongCode() {
        val (_, reg) = openRegistration("13300002002")
        val email = "rules@kn-test.local"
        val send = reg.findViewById<TextView>(R.id.send_msg_code)

        // A refused send (bad address) leaves the send button usable.
        type(reg, R.id.kn_email_number, "not-an-address")
        send.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "请填写正确的邮箱" }
        assertTrue(send.isEnabled)

        type(reg, R.id.kn_email_number, email)
        send.performClick()
        waitUntil { server.lastEmailCode(email) != null }
        val button = reg.findViewById<View>(R.id.btn_kn_email)
        // Picks a code that surely differs from the issued one: 000000, or 111111 if 000000
        // happens to be the issued code. This drives the server's 验证码错误 refusal at the end of the
        // test.
        type(reg, R.id.kn_email_code, "000000".takeIf { it != server.lastEmailCode(email) } ?: "111111")
        type(reg, R.id.kn_email_psw, "short77")
        type(reg, R.id.kn_email_psw_again, "short77")
        // The local checks run in this order: length first (7 characters is under the minimum of
        // 8), then equality of the two entries, then the agreement box. Each failure toasts and
        // stops the step.
        button.performClick()
        assertEquals("密码最短8位", ShadowToast.getTextOfLatestToast())
        type(reg, R.id.kn_email_psw, "password1")
        type(reg, R.id.kn_email_psw_again, "password2")
        button.performClick()
        assertEquals("两次输入的不一样", ShadowToast.getTextOfLatestToast())
        type(reg, R.id.kn_email_psw_again, "password1")
        button.performClick()
        assertEquals("请先同意服务协议", ShadowToast.getTextOfLatestToast())

        reg.findViewById<View>(R.id.kn_email_agreement).performClick()
        button.performClick()
        // Every local check passes now, so only the server can refuse, and the screen stays on
        // EmailFragment.
        waitUntil { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertTrue(shown(reg) is EmailFragment)
    }

    @Test
    fun typeStepLeadsToThePersonalOrTheCompanyForm() {
        val (_, reg) = openRegistration("13300002003")
        passEmailStep(reg, "type@kn-test.local")

        reg.findViewById<View>(R.id.kn_type_mine_text).performClick()
        reg.findViewById<View>(R.id.btn_kn_type).performClick()
        idle()
        assertTrue(shown(reg) is PersonalInfoFragment)
        assertTrue(reg.findViewById<View>(R.id.kn_register_step_line2).isSelected)
        assertTrue(reg.findViewById<View>(R.id.kn_register_step_img3).isSelected)

        back(reg)
        assertTrue(shown(reg) is AccountTypeFragment)
        assertFalse(reg.findViewById<View>(R.id.kn_register_step_line2).isSelected)
        // Choosing the company type swaps the check images: the firm image becomes VISIBLE and the
        // personal one GONE.
        reg.findViewById<View>(R.id.kn_type_firm_text).performClick()
        assertEquals(View.VISIBLE, reg.findViewById<View>(R.id.kn_type_firm_img).visibility)
        assertEquals(View.GONE, reg.findViewById<View>(R.id.kn_type_mine_img).visibility)
        reg.findViewById<View>(R.id.btn_kn_type).performClick()
        idle()
        // The company choice leads to the RegisterFragment of the registerKN.form package, not the
        // one used on the login screen.
        assertTrue(shown(reg) is RegisterFragment)
        assertTrue(reg.findViewById<View>(R.id.kn_register_step_line2).isSelected)
    }

    @Test
    fun personalFormUploadsTheIdPhotosAndSubmitsForReview() {
        val phone = "13300002004"
        val (main, reg) = openRegistration(phone)
        passEmailStep(reg, "person@kn-test.local")
        reg.findViewById<View>(R.id.btn_kn_type).performClick() // personal is preselected
        idle()
        // Lookups are scoped to the form's own view; send_msg_code is also an id in the email
        // step.
        val form = shown(reg)!!.view!!
        val submit = form.findViewById<View>(R.id.kn_personage_but)

        // The checks in order, each stopping the submission.
        submit.performClick()
        assertEquals("请填写姓名", ShadowToast.getTextOfLatestToast())
        type(form, R.id.kn_personage_name, "张三")
        submit.performClick()
        assertEquals("请填写身份证号", ShadowToast.getTextOfLatestToast())
        type(form, R.id.kn_personage_id, "110101199001011234")
        submit.performClick()
        assertEquals("请填写手机号码", ShadowToast.getTextOfLatestToast())
        type(form, R.id.kn_personage_phone, phone)
        submit.performClick()
        assertEquals("请填写验证码", ShadowToast.getTextOfLatestToast())
        type(form, R.id.kn_personage_code, "000000")
        submit.performClick()
        // A code typed before any SMS was sent is refused locally with 请重新发送验证码, before the photo
        // checks run.
        assertEquals("请重新发送验证码", ShadowToast.getTextOfLatestToast())

        // The SMS code (type 2) with its countdown.
        val send = form.findViewById<TextView>(R.id.send_msg_code)
        send.performClick()
        // This form's send button requests SMS type 2, which is the type the test reads back.
        waitUntil { server.lastSmsCode(phone, 2) != null && !send.isEnabled }
        submit.performClick()
        assertEquals("请先选择身份证正面", ShadowToast.getTextOfLatestToast())

        // The front photo goes through the camera path and the back through the gallery path, so
        // both result handlers run. A loaded photo hides its frame (INVISIBLE) and leaves a
        // BitmapDrawable in the ImageView.
        pickPhoto(reg, form.findViewById(R.id.kn_personage_firm_photo1), camera = true)
        waitUntil { form.findViewById<View>(R.id.kn_personage_firm_frame1).visibility == View.INVISIBLE }
        assertTrue(form.findViewById<ImageView>(R.id.kn_personage_firm_photo1).drawable is BitmapDrawable)
        submit.performClick()
        assertEquals("请先选择身份证反面", ShadowToast.getTextOfLatestToast())
        pickPhoto(reg, form.findViewById(R.id.kn_personage_firm_photo2))
        waitUntil { form.findViewById<View>(R.id.kn_personage_firm_frame2).visibility == View.INVISIBLE }

        // The server refuses a wrong code; the form stays.
        if (server.lastSmsCode(phone, 2) == "000000") type(form, R.id.kn_personage_code, "111111")
        submit.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertFalse(reg.isFinishing)

        type(form, R.id.kn_personage_code, server.lastSmsCode(phone, 2)!!)
        submit.performClick()
        // A successful submission finishes the activity and toasts 提交成功，等待审核. The main screen's KN
        // tab is then checked for the review state.
        waitUntil { reg.isFinishing }
        assertEquals("提交成功，等待审核", ShadowToast.getTextOfLatestToast())
        assertKnTabShowsUnderReview(main)
    }

    @Test
    fun idPhotoPickerNeedsThePermissionsAndLogsNoPicture() {
        val (_, reg) = openRegistration("13300002007")
        passEmailStep(reg, "photo@kn-test.local")
        reg.findViewById<View>(R.id.btn_kn_type).performClick()
        idle()
        val photo = shown(reg)!!.view!!.findViewById<View>(R.id.kn_personage_firm_photo1)
        // Every permission refused: a toast, and no camera or gallery.
        photo.performClick()
        (ShadowDialog.getLatestDialog() as ImagePickerDialog).findViewById<View>(R.id.dialog_head_photo)!!.performClick()
        // Choosing the gallery makes the screen ask for permissions. The request is answered by
        // hand, with every permission denied.
        idle()
        val asked = shadowOf(reg).lastRequestedPermission
        reg.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        idle()
        assertEquals("获取图片需使用拍照、本地读取权限", ShadowToast.getTextOfLatestToast())
        // Drains every queued for-result start and checks that none of them is a gallery pick.
        assertTrue(generateSequence { shadowOf(reg).nextStartedActivityForResult }.none { it.intent.action == Intent.ACTION_PICK })
        // Granted, the photo is uploaded; the log tells no more than its size.
        pickPhoto(reg, photo)
        waitUntil { ShadowLog.getLogsForTag("图片").isNotEmpty() }
        // A limit of 20 characters rules out a logged file path or encoded picture data, since
        // either would be longer.
        assertTrue(ShadowLog.getLogsForTag("图片").all { it.msg.length < 20 })
    }

    @Test
    fun companyFormUploadsTheLicenceAndSubmitsForReview() {
        val phone = "13300002005"
        val (main, reg) = openRegistration(phone)
        passEmailStep(reg, "firm@kn-test.local")
        reg.findViewById<View>(R.id.kn_type_firm_text).performClick()
        reg.findViewById<View>(R.id.btn_kn_type).performClick()
        idle()
        val form = shown(reg)!!.view!!
        type(form, R.id.kn_firm_name, "测试科技有限公司")
        type(form, R.id.kn_firm_id, "91110000000000000X")
        type(form, R.id.kn_firm_phone, phone)
        val send = form.findViewById<TextView>(R.id.send_msg_code)
        send.performClick()
        // Same SMS type 2 as the personal form, and the button is again disabled by the countdown.
        waitUntil { server.lastSmsCode(phone, 2) != null && !send.isEnabled }
        type(form, R.id.kn_firm_code, server.lastSmsCode(phone, 2)!!)

        val submit = form.findViewById<View>(R.id.kn_firm_but)
        submit.performClick()
        assertEquals("请先选择营业执照", ShadowToast.getTextOfLatestToast())

        pickPhoto(reg, form.findViewById(R.id.kn_firm_photo))
        // The licence frame goes GONE once the picture loads, unlike the personal form's frames,
        // which become INVISIBLE.
        waitUntil { form.findViewById<View>(R.id.kn_firm_frame).visibility == View.GONE }
        submit.performClick()
        waitUntil { reg.isFinishing }
        assertKnTabShowsUnderReview(main)
    }

    @Test
    fun backWalksTheStepsAndLeavesFromTheFirst() {
        val (_, reg) = openRegistration("13300002006")
        passEmailStep(reg, "back@kn-test.local")
        reg.findViewById<View>(R.id.kn_type_firm_text).performClick()
        reg.findViewById<View>(R.id.btn_kn_type).performClick()
        idle()
        assertTrue(shown(reg) is RegisterFragment)

        // The toolbar arrow and the back key walk back the same way: 3 → 1 → 0 → leave.
        val toolbar = reg.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.single { it is ImageButton }.performClick()
        assertTrue(shown(reg) is AccountTypeFragment)
        back(reg)
        assertTrue(shown(reg) is EmailFragment)
        assertFalse(reg.findViewById<View>(R.id.kn_register_step_line1).isSelected)
        assertFalse(reg.isFinishing)
        back(reg)
        // Back on the first step closes the screen instead of staying on it.
        assertTrue(reg.isFinishing)
    }

    // ---- the app's own way there ----

    /** Signed in, the 地热号 tab's "申请地热号" opens the registration. */
    private fun openRegistration(phone: String): Pair<MainActivity, KNRegisterActivity> {
        val main = launchToMain()
        signIn(phone)
        // Child 2 of the tab bar is the 地热号 tab.
        main.findViewById<TabLayoutView>(R.id.tabview).getChildAt(2).performClick()
        idle()
        val kn = main.supportFragmentManager.fragments.filterIsInstance<HotNumberFragment>().single()
        val label = kn.view!!.findViewById<TextView>(R.id.tv_text)
        // The register button is tapped only once the label reads 申请地热号, the state in which it
        // opens the registration.
        waitUntil { label.text.toString() == "申请地热号" }
        kn.view!!.findViewById<View>(R.id.kn_fragment_register).performClick()
        val reg = follow(main) as KNRegisterActivity
        assertTrue(shown(reg) is EmailFragment)
        return main to reg
    }

    /**
     * Follows the first test's path without the countdown checks and ends on the type step.
     */
    private fun passEmailStep(reg: KNRegisterActivity, email: String) {
        type(reg, R.id.kn_email_number, email)
        reg.findViewById<View>(R.id.send_msg_code).performClick()
        waitUntil { server.lastEmailCode(email) != null }
        type(reg, R.id.kn_email_code, server.lastEmailCode(email)!!)
        type(reg, R.id.kn_email_psw, "password1")
        type(reg, R.id.kn_email_psw_again, "password1")
        reg.findViewById<View>(R.id.kn_email_agreement).performClick()
        reg.findViewById<View>(R.id.btn_kn_email).performClick()
        waitUntil { shown(reg) is AccountTypeFragment }
    }

    /**
     * Taps the photo, chooses the gallery in the picker dialog (permissions granted) and answers the
     * gallery request with a picture file, as the gallery app does; with [camera], chooses 拍照 and
     * writes the picture to the capture request's output URI (the app's file provider), as a camera does.
     */
    private fun pickPhoto(reg: KNRegisterActivity, photo: View, camera: Boolean = false) {
        // All three permissions are granted on the application shadow, so the dialog's choice
        // leads straight to the camera or the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        photo.performClick()
        val dialog = ShadowDialog.getLatestDialog() as ImagePickerDialog
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(if (camera) R.id.dialog_head_photograph else R.id.dialog_head_photo)!!.performClick()
        idle()
        // receiveResult later matches the result to this request by its intent, which routes it to
        // the activity's result handler.
        val request = shadowOf(reg).nextStartedActivityForResult
        if (camera) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
            // The capture intent carries its target URI in EXTRA_OUTPUT. The picture is written
            // there, and the result comes back with no data intent, as a camera's does.
            val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            reg.contentResolver.openOutputStream(output)!!.use { writePicture(it) }
            shadowOf(reg).receiveResult(request.intent, Activity.RESULT_OK, null)
        } else {
            assertEquals(Intent.ACTION_PICK, request.intent.action)
            // The gallery result carries the picked file's URI as its data.
            shadowOf(reg).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(pictureFile()))
        }
        idle()
        // Either choice must also dismiss the picker dialog.
        assertFalse(dialog.isShowing)
    }

    private fun pictureFile(): Uri {
        // nanoTime in the name gives two picks in one test separate files.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "picked-${System.nanoTime()}.png")
        FileOutputStream(file).use { writePicture(it) }
        return Uri.fromFile(file)
    }

    /**
     * A 60×40 ARGB bitmap filled with one colour and written as PNG at quality 100, so the app
     * receives a real, decodable image.
     */
    private fun writePicture(out: OutputStream) =
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 80, 40)) }
            .compress(Bitmap.CompressFormat.PNG, 100, out)

    /** The submission closed the screen; the 地热号 tab re-checked (event 1008) and shows the review. */
    private fun assertKnTabShowsUnderReview(main: MainActivity) {
        // Empties main's queue of started activities, so the later assertNull sees only what the
        // register tap starts.
        while (shadowOf(main).nextStartedActivity != null) Unit // the gallery requests so far
        val kn = main.supportFragmentManager.fragments.filterIsInstance<HotNumberFragment>().single()
        waitUntil { kn.view!!.findViewById<TextView>(R.id.tv_text).text.toString() == "申请审核中" }
        // Under review, tapping the register button starts no activity.
        kn.view!!.findViewById<View>(R.id.kn_fragment_register).performClick()
        assertNull(shadowOf(main).nextStartedActivity)
        // A missing adapter counts as zero items, so the wait lasts until the list has at least
        // one entry.
        waitUntil { (kn.view!!.findViewById<RecyclerView>(R.id.mRecyclerView).adapter?.itemCount ?: 0) > 0 }
    }

    /**
     * The current step is the one fragment that is added, not hidden and has a view. With none or
     * several matches the result is null, and the is-checks fail.
     */
    private fun shown(reg: KNRegisterActivity) =
        reg.supportFragmentManager.fragments.singleOrNull { it.isAdded && !it.isHidden && it.view != null }

    private fun back(reg: KNRegisterActivity) {
        // Only ACTION_DOWN is dispatched; idling afterwards lets the resulting fragment change or
        // finish take effect.
        reg.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        idle()
    }

    /**
     * Two overloads: an activity-wide lookup for the email and type steps, and a lookup scoped to
     * a form's view.
     */
    private fun type(root: Activity, id: Int, text: String) = root.findViewById<EditText>(id).setText(text)
    private fun type(root: View, id: Int, text: String) = root.findViewById<EditText>(id).setText(text)
    /**
     * Runs everything queued on the main looper, such as fragment transactions and posted work,
     * without advancing the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
