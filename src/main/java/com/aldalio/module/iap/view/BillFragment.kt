/*
 * Shows the purchase screen. The host calls initBillManager before the view is created, so
 * onCreateView can read the manager's product list. onCreateView binds the views, maps the stored
 * premium flag to a state code and passes it to updateUi. updateUi either shows a status text or
 * fills one button per known product, storing each ProductDetails in the button's tag. onClick
 * reads that tag and starts the purchase through BillingManager. destroyBillManager hands shutdown
 * to the manager, and the host decides when to call it.
 */
package com.aldalio.module.iap.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.android.billingclient.api.ProductDetails
import com.aldalio.module.iap.R
import com.aldalio.module.iap.manager.BillingManager
import com.aldalio.module.iap.manager.PurchaseCallback
import com.aldalio.module.iap.utils.BillUtils

class BillFragment : Fragment(), View.OnClickListener {

    companion object {
        private const val TAG = "BillFragment"
    }
    /**
     * Stays null until initBillManager succeeds, and every use goes through a safe call, so a
     * failed construction silently disables purchases and the product list.
     */
    private var billingManager: BillingManager? = null

    private var monthlyLl: LinearLayout? = null
    private var yearlyLl: LinearLayout? = null
    private var permanentLl: LinearLayout? = null
    private var premiumTv: TextView? = null
    private var premiumTitleTv: TextView? = null

    /**
     * Gives the manager the application context rather than the caller's context. Any exception is
     * printed and swallowed, which leaves the previous manager, or null, in place.
     */
    fun initBillManager(context: Context, purchaseCallback: PurchaseCallback) {
        try {
            billingManager = BillingManager(context.applicationContext, this, purchaseCallback)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun destroyBillManager() {
        billingManager?.destroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflates with a null parent, so layout params from the XML root are not resolved against
        // the container.
        val view = inflater.inflate(R.layout.frag_bill, null)
        BillUtils.d(TAG, "onCreateView()")
        monthlyLl = view.findViewById(R.id.monthly_ll)
        yearlyLl = view.findViewById(R.id.yearly_ll)
        permanentLl = view.findViewById(R.id.permanent_ll)
        premiumTv = view.findViewById(R.id.premium_tv)
        premiumTitleTv = view.findViewById(R.id.premium_title_tv)

        // Maps the boolean to updateUi's codes: 1 for premium and 0 for showing offers. Code 2
        // (pending) is never produced here.
        val isPremium = if (BillUtils.isPremiumUser(requireContext())) 1 else 0
        // Read once at creation. If products are not loaded yet, this is null and no offers appear
        // until updateUi is called again.
        val skuList = billingManager?.productDetailList
        view.findViewById<View>(R.id.back_btn).setOnClickListener {
            activity?.onBackPressed()
        }
        updateUi(isPremium, skuList)
        return view
    }

    /**
     * state 1 shows the premium text, 2 shows the pending text, and any other value shows the
     * offers. The guard returns early while the views are not bound yet.
     */
    fun updateUi(state: Int, productDetailsList: List<ProductDetails>?) {
        if (monthlyLl == null || yearlyLl == null) {
            return
        }

        // Hides everything first, so repeated calls never leave buttons from an earlier state
        // visible.
        monthlyLl?.visibility = View.GONE
        yearlyLl?.visibility = View.GONE
        permanentLl?.visibility = View.GONE
        premiumTv?.visibility = View.GONE
        premiumTitleTv?.visibility = View.GONE

        when (state) {
            1 -> {
                premiumTv?.visibility = View.VISIBLE
                premiumTv?.setText(R.string.str_premium_user)
            }
            2 -> {
                premiumTv?.visibility = View.VISIBLE
                premiumTv?.setText(R.string.str_pending_user)
            }
            else -> {
                val skuList = productDetailsList
                // Needs at least two products. For example, a one-item list shows neither the
                // title nor any button.
                if (skuList != null && skuList.size >= 2) {
                    premiumTitleTv?.visibility = View.VISIBLE
                    for (productDetails in skuList) {
                        if (productDetails != null) {
                            // Both "premium_sub_monthly_6" and "premium_sub_yearly" render into
                            // yearlyLl. If both are present, the later one in the list overwrites
                            // the text and tag.
                            when (productDetails.productId) {
                                "premium_sub_monthly" -> renderSubBtn(monthlyLl, productDetails)
                                "premium_sub_monthly_6" -> renderSubBtn(yearlyLl, productDetails)
                                "premium_sub_yearly" -> renderSubBtn(yearlyLl, productDetails)
                                "premium_permanent" -> renderPermanentBtn(permanentLl, productDetails)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun renderPermanentBtn(linearLayout: LinearLayout?, productDetails: ProductDetails) {
        if (linearLayout != null) {
            linearLayout.visibility = View.VISIBLE
            // The tag carries the product to onClick, which is how a click knows what to buy.
            linearLayout.tag = productDetails
            linearLayout.setOnClickListener(this)
            val typeTv = linearLayout.findViewById<TextView>(R.id.type_tv)
            val priceTv = linearLayout.findViewById<TextView>(R.id.price_tv)
            val billTv = linearLayout.findViewById<TextView>(R.id.bill_tv)
            typeTv.text = getString(R.string.sub_permanently)
            // Null when the product has no one-time offer, which leaves the price text empty.
            priceTv.text = productDetails.oneTimePurchaseOfferDetails?.formattedPrice
            billTv.text = getString(R.string.bill_once)
        }
    }

    private fun renderSubBtn(linearLayout: LinearLayout?, productDetails: ProductDetails) {
        if (linearLayout != null) {
            linearLayout.visibility = View.VISIBLE
            linearLayout.tag = productDetails
            linearLayout.setOnClickListener(this)
            val typeTv = linearLayout.findViewById<TextView>(R.id.type_tv)
            val priceTv = linearLayout.findViewById<TextView>(R.id.price_tv)
            val billTv = linearLayout.findViewById<TextView>(R.id.bill_tv)
            // Uses only the first offer's first pricing phase. Its billingPeriod is an ISO 8601
            // duration, such as "P1M" for one month or "P1Y" for one year.
            val billingPhase = productDetails.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)
            when (billingPhase?.billingPeriod) {
                "P1M" -> {
                    val period = getString(R.string.period_monthly)
                    val type = getString(R.string.sub_monthly)
                    val bill = getString(R.string.bill_monthly)
                    typeTv.text = type
                    priceTv.text = getString(R.string.sub_price, billingPhase.formattedPrice, period)
                    billTv.text = bill
                }
                "P6M" -> {
                    val period = getString(R.string.period_monthly_6)
                    val type = getString(R.string.sub_monthly_6)
                    val bill = getString(R.string.bill_monthly_6)
                    typeTv.text = type
                    priceTv.text = getString(R.string.sub_price, billingPhase.formattedPrice, period)
                    billTv.text = bill
                }
                "P1Y" -> {
                    val period = getString(R.string.period_yearly)
                    val type = getString(R.string.sub_yearly)
                    val bill = getString(R.string.bill_yearly)
                    typeTv.text = type
                    priceTv.text = getString(R.string.sub_price, billingPhase.formattedPrice, period)
                    billTv.text = bill
                }
                else -> {
                    // Any other period is only logged. The button stays visible and clickable,
                    // showing whatever text the layout already holds.
                    BillUtils.d(TAG, billingPhase?.billingPeriod)
                }
            }
        }
    }

    override fun onClick(v: View) {
        // Acts only on views whose tag holds a ProductDetails, and only while the fragment is
        // attached, because requireActivity would throw otherwise.
        if (activity != null && v.tag is ProductDetails) {
            billingManager?.initiatePurchaseFlow(requireActivity(), v.tag as ProductDetails)
        }
    }
}
