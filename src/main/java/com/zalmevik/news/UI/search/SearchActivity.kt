/*
 * Runs the search screen: a search bar is inflated into the toolbar, keyword searches go to the
 * presenter, and results fill a RecyclerView through a MultiTypeAdapter whose row layout
 * PageDataTypeSelector picks per item. Searches start from the keyboard's Enter key, from the
 * bar's right-hand label while it reads as a search action, or from tapping a saved history entry.
 * Each successful response records its key in SessionStore history and redraws the history chips.
 * The shared items list is what the adapter shows, so every change to it is followed by
 * notifyDataSetChanged.
 */
package com.zalmevik.news.UI.search

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView

import com.zalmevik.news.R
import com.zalmevik.news.UI.bean.HomeBean
import com.zalmevik.news.UI.home.AdItemBinder
import com.zalmevik.news.UI.home.TextImageBinder
import com.zalmevik.news.UI.home.VideoItemBinder
import com.zalmevik.news.base.BaseActivity
import com.zalmevik.news.util.LifecycleChecker
import com.zalmevik.news.util.ToastHelper
import com.zalmevik.news.util2.SessionStore
import com.zalmevik.news.weight.AutoExtViewGroup

import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter

class SearchActivity : BaseActivity<SearchContract.SearchPresenter>(), SearchContract.SearchView {

    /**
     * Handed to the adapter with setItems. Clearing or filling this list and then notifying the
     * adapter is how the screen updates its results.
     */
    val items = Items()
    var adapter: MultiTypeAdapter? = null

    override fun createPresenter() = newPresenter()

    override fun getLayoutId(): Int = R.layout.activity_search

    override fun showMessage(s: String?) {
        s?.let {
            ToastHelper.showToast(it)
        }
    }

    override fun isComplete() = LifecycleChecker.isActivityAlive(this)

    override fun initData(savedInstanceState: Bundle?) {
        findViewById<Toolbar>(R.id.toolbar)?.apply {
            // The bar is inflated with the toolbar as parent only for its layout params, with
            // attachToRoot false, and then added explicitly with addView.
            addView(layoutInflater.inflate(R.layout.view_search_bar, findViewById<Toolbar>(R.id.toolbar), false))
        }
        findViewById<AppCompatEditText>(R.id.search_edit)?.apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // The right-hand label doubles as a mode flag. Non-empty text sets the label
                    // that the search_clear click handler compares against, so the button
                    // searches. Empty text sets the other label, so the button closes the screen.
                    if (!TextUtils.isEmpty(s?.toString())) {
                        this@SearchActivity.findViewById<TextView>(R.id.search_clear)?.setText("搜索")
                    } else {
                        // Reached only for null or empty text. For null, "$s" is the text null and
                        // this block is skipped, so only empty text hides the list and drops the
                        // old results.
                        if (TextUtils.isEmpty("$s")) {
                            this@SearchActivity.findViewById<TextView>(R.id.search_clear)?.setText("取消")
                            this@SearchActivity.findViewById<RecyclerView>(R.id.mRecyclerView)?.visibility = View.GONE
                            items.clear()
                            adapter?.notifyDataSetChanged()
                        }
                    }
                }
            })
        }
        findViewById<AppCompatEditText>(R.id.search_edit)?.apply {
            setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    // Enter arrives as a down and an up event. Both are consumed by returning
                    // true, but the search runs only on ACTION_UP, so one press sends one request.
                    // Editor actions without a key event return false and get default handling.
                    if (event != null && KeyEvent.KEYCODE_ENTER == event.keyCode) {
                        if (event.action == KeyEvent.ACTION_UP) {
                            hideKeyboard()
                            getPresenter().let {
                                it?.search(findViewById<AppCompatEditText>(R.id.search_edit)?.text.toString())
                            }
                        }
                        return true
                    }
                    return false
                }

            })
        }
        findViewById<TextView>(R.id.search_clear)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Compares against the label written by the text watcher. It searches while
                    // the field has text and finishes the activity otherwise.
                    if (findViewById<TextView>(R.id.search_clear)?.text.toString() == "搜索") {
                        hideKeyboard()
                        getPresenter().let {
                            it?.search(this@SearchActivity.findViewById<AppCompatEditText>(R.id.search_edit)?.text.toString())
                        }
                    } else {
                        finish()
                    }
                }


            })
        }
        findViewById<ImageView>(R.id.search_clear_history)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Clears all stored history, then redraws so the chip area empties.
                    SessionStore.removeSearchHistory()
                    renderHistory()
                }

            })
        }

        adapter = MultiTypeAdapter().apply {
            // One data class maps to three binders, and PageDataTypeSelector chooses among them
            // for each item. Every class it returns must be among those registered here.
            register(HomeBean.PageData::class.java)?.to(VideoItemBinder(), TextImageBinder(), AdItemBinder())
                    ?.withClassLinker(PageDataTypeSelector)
        }
        adapter?.setItems(items)
        findViewById<RecyclerView>(R.id.mRecyclerView)?.apply {
            adapter = this@SearchActivity.adapter
        }

        renderHistory()
    }

    /**
     * Rebuilds the history area from SessionStore on each call. All chips are removed first, so
     * repeated calls do not duplicate entries. Each chip captures its own view and string s. Its
     * clear icon removes only that chip and that stored entry, without a full redraw. Tapping its
     * text fills the search field and searches for s directly.
     */
    private fun renderHistory() {
        findViewById<AutoExtViewGroup>(R.id.search_history)?.apply {
            removeAllViews()
        }
        SessionStore.getSearchHistory().forEach { s: String ->
            var view = View.inflate(this, R.layout.item_search_history, null)
            var historyText = view.findViewById<TextView>(R.id.search_history_text)
            historyText.setText(s)
            view.findViewById<ImageView>(R.id.search_history_clear).setOnClickListener {
                findViewById<AutoExtViewGroup>(R.id.search_history)?.apply {
                    removeView(view)
                }
                SessionStore.removeSearchHistory(s)
            }
            view.findViewById<TextView>(R.id.search_history_text).setOnClickListener {
                findViewById<AppCompatEditText>(R.id.search_edit)?.apply {
                    setText(s)
                }
                hideKeyboard()
                getPresenter()?.search(s)
            }
            findViewById<AutoExtViewGroup>(R.id.search_history)?.apply {
                addView(view)
            }
        }
    }

    /**
     * Stores first and then redraws, so the new entry appears wherever SessionStore places it in
     * the returned list.
     */
    private fun addHistory(s: String?) {
        SessionStore.addSearchHistory(s)
        renderHistory()
    }

    override fun showSearchResult(s: String?, response: List<HomeBean.PageData>?) {
        // The key is added to history on every successful response, even an empty or null one. The
        // response replaces the list, so a key with no match lists nothing.
        addHistory(s)
        // A null response changes nothing, so earlier results and the list's visibility stay as
        // they were.
        response?.let {
            findViewById<RecyclerView>(R.id.mRecyclerView)?.apply { visibility = View.VISIBLE }
            items.clear()
            items.addAll(it)
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Does nothing when no view has focus, because the window token comes from the focused view.
     */
    fun hideKeyboard() {
        this.currentFocus?.let {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(it.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    override fun onPause() {
        // Closes the keyboard whenever the screen pauses, before the base class handles the pause.
        hideKeyboard()
        super.onPause()
    }

    /**
     * Maps type to binder: 1 gives TextImageBinder, 2 gives VideoItemBinder and 3 gives
     * AdItemBinder. Any other value, such as 0 or 7, also falls back to TextImageBinder, so every
     * item gets a registered binder; position is not used.
     */
    object PageDataTypeSelector : ClassLinker<HomeBean.PageData> {
        override fun index(position: Int, t: HomeBean.PageData): Class<out ItemViewBinder<HomeBean.PageData, *>> {
            when (t.type) {
                1 -> return TextImageBinder::class.java
                2 -> return VideoItemBinder::class.java
                3 -> return AdItemBinder::class.java
                else -> {
                    return TextImageBinder::class.java
                }
            }
        }
    }

    protected fun newPresenter() = SearchContract.SearchPresenter(this)


}
