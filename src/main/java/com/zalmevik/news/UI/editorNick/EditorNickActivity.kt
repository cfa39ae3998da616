/*
 * Lets the user change the stored user's name. initData fills the text field from SessionStore and
 * adds a right-side submit action that passes non-empty input to the presenter. On success the
 * presenter calls onNickChanged, which writes the name into the session, posts a bus event and
 * leaves the page. Failures arrive through showMessage.
 */
package com.zalmevik.news.UI.editorNick

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import com.zalmevik.news.R
import com.zalmevik.news.base.BaseActivity
import com.zalmevik.news.util.LifecycleChecker
import com.zalmevik.news.util.showToast
import com.zalmevik.news.util2.BusEvent
import com.zalmevik.news.util2.SessionStore

/**
 * @description: 编辑昵称
 */
class EditorNickActivity : BaseActivity<EditorNickContract.EditorNickPresenter>(), EditorNickContract.EditorNickView {

    override fun createPresenter(): EditorNickContract.EditorNickPresenter? = EditorNickContract.EditorNickPresenter(this)

    override fun getLayoutId(): Int = R.layout.activity_editor_nick

    override fun initData(savedInstanceState: Bundle?) {
        //        设置上一页
        showBack()
        setCenterTitle("修改昵称")
        findViewById<EditText>(R.id.editor_nick_content)?.let {
            // The field starts empty when no user info is stored.
            val nick = SessionStore.getUserInfo()?.name ?: ""
            it.setText(nick)
        }

        setRightText("提交", null, View.OnClickListener {
            val content: String? = findViewById<EditText>(R.id.editor_nick_content)?.text?.toString()
            // Only null or zero-length text is refused; a name of spaces alone is still sent, and
            // past this check content is non-null for the !! below.
            if (TextUtils.isEmpty(content)) {
                "请输入昵称".showToast()
                return@OnClickListener
            }
            presenter?.updateNick(content!!)
        })
    }

    override fun onNickChanged(name: String, tip: String?) {
        tip?.let { it.showToast() }
        // The name is changed on the stored user info object and that object is saved back, so the
        // session holds the new name before the event is posted.
        val userInfo = SessionStore.getUserInfo()
        userInfo?.let {
            it.name = name
        }
        SessionStore.saveUserInfo(userInfo)
        BusEvent.post(1001)
        onBackPressed()
    }

    override fun showMessage(msg: String?) {
        msg?.let { it.showToast() }
    }

    /**
     * The presenter checks this before each view callback, so a closed page gets no result.
     */
    override fun isComplete(): Boolean {
        return LifecycleChecker.isActivityAlive(this)
    }

    /**
     * Each read goes through getPresenter() instead of holding its own reference.
     */
    private val presenter: EditorNickContract.EditorNickPresenter?
        get() = getPresenter()
}
