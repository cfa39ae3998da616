/*
 * Robolectric tests of the signed-in profile flows: resetting the password, editing the nickname,
 * picking and cropping an avatar, refusing permissions, and the messages for rejected input. Each
 * test starts at MainActivity, signs in its own phone number, and reaches a screen through the
 * Mine tab and follow. It then checks the UI, and often logs in again through NewsApi to confirm
 * what was stored. The main looper is idled by hand after clicks, and waitUntil covers work that
 * finishes later.
 */
package com.zalmevik.news

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.yalantis.ucrop.UCrop
import com.zalmevik.news.AppTestSupport.call
import com.zalmevik.news.AppTestSupport.follow
import com.zalmevik.news.AppTestSupport.launchToMain
import com.zalmevik.news.AppTestSupport.signIn
import com.zalmevik.news.AppTestSupport.waitUntil
import com.zalmevik.news.UI.bean.UserInfoBean
import com.zalmevik.news.UI.dialog.ImagePickerDialog
import com.zalmevik.news.UI.editorNick.EditorNickActivity
import com.zalmevik.news.UI.login.LoginActivity
import com.zalmevik.news.UI.main.MainActivity
import com.zalmevik.news.UI.main.mine.MineFragment
import com.zalmevik.news.UI.resetPsw.ResetPasswordActivity
import com.zalmevik.news.UI.userEditor.UserEditorActivity
import com.zalmevik.news.http.NewsApi
import com.zalmevik.news.http.remote.KNNetThrowable
import com.zalmevik.news.util2.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The profile screens: reset password, nickname and avatar while signed in. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    /**
     * Runs every task queued on the main looper, so work posted by a click has finished before the
     * next check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun mine(main: MainActivity): MineFragment {
        // Child 3 of the tab bar is the tab that shows MineFragment. single() fails the test if
        // there is no such fragment or more than one.
        main.findViewById<ViewGroup>(R.id.tabview).getChildAt(3).performClick()
        idle()
        return main.supportFragmentManager.fragments.filterIsInstance<MineFragment>().single()
    }

    private fun openResetPassword(main: MainActivity): ResetPasswordActivity {
        val rv = mine(main).view!!.findViewById<RecyclerView>(R.id.recycler)
        // A RecyclerView creates no view holders until it is measured and laid out, so it is given
        // a 1080 by 1920 frame before row 1 is looked up.
        rv.measure(0, 0); rv.layout(0, 0, 1080, 1920)
        // Row 1 of the Mine list opens the reset screen, and the !! fails the test if that row has
        // no holder.
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        return follow(main) as ResetPasswordActivity
    }

    private fun openUserEditor(main: MainActivity): UserEditorActivity {
        mine(main).view!!.findViewById<View>(R.id.mine_header_layout).performClick()
        return follow(main) as UserEditorActivity
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Tapping idles the looper, so the handlers the click posted have run by the time it returns.
     */
    private fun Activity.tap(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun expectToast(text: String) {
        // Resetting ShadowToast after the match stops a later expectation from passing on this
        // same toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == text }
        ShadowToast.reset()
    }

    private fun submitPasswords(reset: Activity, original: String, new: String, confirm: String) {
        reset.type(R.id.alter_psw_original, original)
        reset.type(R.id.alter_psw_new, new)
        reset.type(R.id.alter_psw_new_submit, confirm)
        reset.tap(R.id.right_text)
    }

    /**
     * runCatching turns a login attempt into true or false. Any failure other than KNNetThrowable
     * makes check throw IllegalStateException, so only a refusal of that type counts as a wrong
     * password.
     */
    private fun passwordWorks(phone: String, password: String): Boolean =
        runCatching { call<UserInfoBean> { NewsApi.instance.loginWithPassword(phone, password, it) } }
            .onFailure { check(it is KNNetThrowable) { it } }.isSuccess

    @Test
    fun resetPasswordChangesItClearsTheSessionAndOpensLogin() {
        val main = launchToMain()
        signIn("13500000011", "oldpass1")
        val reset = openResetPassword(main)
        assertEquals("重置密码", reset.text(R.id.center_title))
        assertEquals("提交", reset.text(R.id.right_text))
        submitPasswords(reset, "oldpass1", "newpass1", "newpass1")
        // The activity finishes later, so the checks below wait until it has.
        waitUntil { reset.isFinishing }
        // The success toast is the image toast.
        assertEquals("密码重置成功",
            ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.toast_text).text.toString())
        assertFalse(SessionStore.isLoggedIn())
        // Once signed out, the Mine header shows an empty name.
        assertEquals("", mine(main).view!!.findViewById<TextView>(R.id.user_name).text.toString())
        assertTrue(follow(reset) is LoginActivity)
        // Logging in again shows the account now takes only the new password.
        assertTrue(passwordWorks("13500000011", "newpass1"))
        assertFalse(passwordWorks("13500000011", "oldpass1"))
    }

    @Test
    fun nicknameEditorSavesTheNewNameThroughTheServer() {
        val main = launchToMain()
        signIn("13500000012")
        val editor = openUserEditor(main)
        assertEquals("用户0012", editor.text(R.id.user_editor_name))
        assertEquals("最强资讯达人", editor.text(R.id.user_editor_state))
        editor.tap(R.id.user_editor_nick)
        val nick = follow(editor) as EditorNickActivity
        assertEquals("用户0012", nick.text(R.id.editor_nick_content))
        nick.type(R.id.editor_nick_content, "新闻读者")
        nick.tap(R.id.right_text)
        // The success toast arrives before the editor is checked for finishing.
        expectToast("修改成功")
        assertTrue(nick.isFinishing)
        assertEquals("新闻读者", SessionStore.getUserInfo()!!.name)
        // Bus event 1001 reached the profile and Mine's header.
        assertEquals("新闻读者", editor.text(R.id.user_editor_name))
        assertEquals("新闻读者", mine(main).view!!.findViewById<TextView>(R.id.user_name).text.toString())
        // Logging in again returns the stored profile, so the name comes from the account rather
        // than the local session. This relies on the account made by signIn above accepting
        // secret123.
        val fromServer = call<UserInfoBean> { NewsApi.instance.loginWithPassword("13500000012", "secret123", it) }
        assertEquals("新闻读者", fromServer!!.name)
    }

    @Test
    fun avatarIsPickedCroppedUploadedAndSaved() {
        val main = launchToMain()
        // Kept from sign-in so the wait further down can tell when the avatar changes.
        val before = signIn("13500000013").lguser_avatar
        val editor = openUserEditor(main)
        // With these granted up front, the avatar tap opens the picker rather than asking for
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        editor.tap(R.id.user_avatar)
        val picker = ShadowDialog.getLatestDialog() as ImagePickerDialog
        assertTrue(picker.isShowing)
        picker.findViewById<View>(R.id.dialog_head_photo)!!.performClick()
        idle()
        // nextStartedActivity pops the intent from the queue, so the next call returns the crop
        // request instead of this one again.
        val gallery = shadowOf(editor).nextStartedActivity
        assertEquals(Intent.ACTION_PICK, gallery.action)
        // The gallery hands back a picture, then uCrop writes the 1:1 crop to the output it was given.
        val picked = File(editor.cacheDir, "picked.png").also { writePicture(it) }
        shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val crop = shadowOf(editor).nextStartedActivity
        assertEquals(Uri.fromFile(picked), crop.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI))
        // The test writes a picture to this output itself before it reports a successful crop.
        val output = crop.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        // A failed crop shows uCrop's error and uploads nothing.
        shadowOf(editor).receiveResult(crop, UCrop.RESULT_ERROR,
            Intent().putExtra(UCrop.EXTRA_ERROR, IllegalStateException("裁剪失败")))
        expectToast("裁剪失败")
        // After the failed crop the picker is still showing.
        assertTrue(picker.isShowing)
        writePicture(File(output.path!!))
        shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output))
        // The upload finishes later, so the test waits for the session's avatar to differ from the
        // one at sign-in.
        waitUntil { SessionStore.getUserInfo()!!.lguser_avatar != before }
        assertTrue(SessionStore.getUserInfo()!!.lguser_avatar.contains("/files/"))
        // A successful upload closes the picker, unlike the failed crop earlier.
        assertFalse(picker.isShowing)
        val fromServer = call<UserInfoBean> { NewsApi.instance.loginWithPassword("13500000013", "secret123", it) }
        // A fresh login returns the same avatar address the session holds.
        assertEquals(SessionStore.getUserInfo()!!.lguser_avatar, fromServer!!.lguser_avatar)
    }

    @Test
    fun refusedPermissionsOfferTheSettingsThenBackOffFor48Hours() {
        val main = launchToMain()
        signIn("13500000016")
        val editor = openUserEditor(main)
        // Taps the avatar, denies every permission it asked for, then presses one button on the
        // dialog that follows.
        fun refuse(button: Int) {
            editor.tap(R.id.user_avatar)
            // The request code is passed back, so the editor can match the answer to its own
            // request.
            val asked = shadowOf(editor).lastRequestedPermission
            editor.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
            idle()
            // Asked not to be asked again: the dialog leads to the app's settings page.
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            idle()
        }
        // Pops started intents until it finds the app details settings or runs out. When it
        // returns false the queue has been emptied.
        fun settingsOpened() = generateSequence { shadowOf(editor).nextStartedActivity }
            .any { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS }
        refuse(DialogInterface.BUTTON_POSITIVE)
        assertTrue(settingsOpened())
        refuse(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(settingsOpened())
        // After the two refusals, the next tap is turned away with a toast instead of asking
        // again.
        editor.tap(R.id.user_avatar)
        expectToast("请勿频繁申请权限，48小时后在尝试")
    }

    private fun writePicture(file: File) {
        file.parentFile!!.mkdirs()
        // An 8 by 8 black PNG, which gives the crop and upload a real image file to read.
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file)
    }

    @Test
    fun rejectedFieldsShowTheirMessages() {
        val main = launchToMain()
        signIn("13500000014", "oldpass1")
        val reset = openResetPassword(main)
        // Each case fills in one more field than the one before, and each expects its own toast.
        submitPasswords(reset, "", "", "")
        expectToast("请输入原密码")
        submitPasswords(reset, "oldpass1", "", "")
        expectToast("请输入新密码")
        submitPasswords(reset, "oldpass1", "newpass1", "")
        expectToast("请再次输入新密码")
        submitPasswords(reset, "oldpass1", "oldpass1", "oldpass1")
        expectToast("原密码与新密码相同")
        submitPasswords(reset, "oldpass1", "newpass1", "newpass2")
        expectToast("两次新密码输入不一致")
        // Nothing changed: the screen stays open and the old password still logs in.
        assertFalse(reset.isFinishing)
        assertTrue(passwordWorks("13500000014", "oldpass1"))

        val editor = openUserEditor(main)
        editor.tap(R.id.user_editor_nick)
        val nick = follow(editor) as EditorNickActivity
        // An empty nickname gets a toast, and the nickname screen stays open.
        nick.type(R.id.editor_nick_content, "")
        nick.tap(R.id.right_text)
        expectToast("请输入昵称")
        assertFalse(nick.isFinishing)
    }

    @Test
    fun serverRefusalsShowTheServersMessage() {
        val main = launchToMain()
        signIn("13500000015", "oldpass1")
        val reset = openResetPassword(main)
        // The original password here is wrong, while the two new entries match and differ from it.
        submitPasswords(reset, "wrongpass", "newpass1", "newpass1")
        expectToast("原密码错误")
        assertFalse(reset.isFinishing)
        // A refusal keeps the session and leaves the password unchanged, unlike a successful
        // reset.
        assertTrue(SessionStore.isLoggedIn())
        assertTrue(passwordWorks("13500000015", "oldpass1"))
    }
}
