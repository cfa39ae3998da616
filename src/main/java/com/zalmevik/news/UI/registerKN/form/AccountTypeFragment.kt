/*
 * Lets the user choose between account types 0 and 1, marking the chosen text as selected and
 * showing only its image. When the user confirms, the fragment posts bus event 1002 with a value
 * derived from the choice. accountType is the only state. Each click handler sets it first and
 * then redraws with updateTypeViews, so the views always follow the field.
 */
package com.zalmevik.news.UI.registerKN.form

import android.os.Bundle
import android.support.v7.widget.AppCompatButton
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zalmevik.news.R
import com.zalmevik.news.UI.registerKN.form.AccountTypeContract.AccountTypePresenter
import com.zalmevik.news.UI.registerKN.form.AccountTypeContract.AccountTypeView
import com.zalmevik.news.base.BaseFragment
import com.zalmevik.news.util.LifecycleChecker
import com.zalmevik.news.util2.BusEvent

class AccountTypeFragment : BaseFragment<AccountTypePresenter>(), AccountTypeView {

    /**
     * Starts at 0, so the first redraw in initData shows type 0 as chosen before any tap.
     */
    private var accountType: Int = 0

    fun getAccountType(): Int {
        return accountType
    }

    fun setAccountType(type: Int) {
        this.accountType = type
    }

    override fun createPresenter(): AccountTypePresenter {
        return AccountTypePresenter(this)
    }

    override fun initData(bundle: Bundle?) {
        updateTypeViews()

        view?.findViewById<TextView>(R.id.kn_type_mine_text)?.setOnClickListener { v ->
            setAccountType(0)
            updateTypeViews()
        }

        view?.findViewById<TextView>(R.id.kn_type_firm_text)?.setOnClickListener { v ->
            setAccountType(1)
            updateTypeViews()
        }

        view?.findViewById<AppCompatButton>(R.id.btn_kn_type)?.setOnClickListener { v ->
            val nextTo = if (getAccountType() == 0) 2 else 3
            BusEvent.post(1002, nextTo)
        }
    }

    private fun updateTypeViews() {
        // Both rows are derived only from accountType, so for 0 or 1 exactly one text is selected
        // and one image is visible; any other value set through setAccountType leaves both off.
        view!!.findViewById<TextView>(R.id.kn_type_firm_text)!!.setSelected(accountType == 1)
        view?.findViewById<ImageView>(R.id.kn_type_firm_img)
            ?.setVisibility(if (accountType == 1) View.VISIBLE else View.GONE)
        view?.findViewById<TextView>(R.id.kn_type_mine_text)?.setSelected(accountType == 0)
        view?.findViewById<ImageView>(R.id.kn_type_mine_img)
            ?.setVisibility(if (accountType == 0) View.VISIBLE else View.GONE)
    }

    override fun isComplete(): Boolean {
        return LifecycleChecker.isFragmentAlive(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_kn_type
    }
}
