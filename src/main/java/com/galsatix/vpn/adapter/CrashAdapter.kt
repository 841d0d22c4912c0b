/*
 * Shows a list of CrashMo coupons, all using the single item_crash layout. For each row,
 * onBindViewHolder writes the title, usage text, expiry, amount and minimum spend. It then puts
 * the row into one of three states: used, expired or usable. Only usable rows get a click handler,
 * which passes the position, an empty string and the row's is_expire value to the listener. That
 * listener is lateinit and must be set through setOnItemClickListener before a tap.
 */
package com.galsatix.vpn.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.SpanUtils
import com.valvavio.jiasu.R
import com.galsatix.vpn.bean.CrashMo
import com.galsatix.vpn.bean.CrashType
import com.galsatix.vpn.ui.activity.OnRecyclerItemClickListener3
import com.galsatix.vpn.ui.util.formatNum

import java.util.ArrayList

class CrashAdapter(private val context: Context, private val data:ArrayList<CrashMo>) : RecyclerView.Adapter<CrashAdapter.ViewHolder>() {
    lateinit var mOnItemClickListener: OnRecyclerItemClickListener3

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_crash, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        data[position].apply {
            holder.tvCrashName.text = title
            holder.tvCrashUseAway.text = coupon_des
            holder.tvCrashTime.text = SpanUtils().append("有效期至：")
                .append(time_expire)
                .create()!!
            // Coupons of any type except DZ show a currency sign at 15 and the amount at 25, both
            // sized in dp. DZ coupons show discount times ten with a suffix instead, so 0.85
            // becomes 8.5 before formatNum.
            if (type != CrashType.DZ){
                holder.tvCrashMoney.text = SpanUtils().append("¥").setFontSize(15,true)
                    .append(discount.formatNum())
                    .setFontSize(25,true).create()!!
            }else{
                holder.tvCrashMoney.text = (discount *10).formatNum()+"折"
            }
            // min_money is truncated by toInt, so 99.9 shows as 99. Zero or a negative value
            // leaves the text empty.
            holder.tvCrashLimitMoney.text = if (min_money > 0) "满${min_money.toInt()}元可使用" else ""
            // This is read at bind time, so the click handler passes the value the row had when it
            // was bound.
            val status = is_expire
            // isUsed is checked before isExpire, so a coupon that is both used and expired shows
            // the used label.
            if (isUsed) {
                holder.tvCrashUseBtn.visibility = View.GONE
                holder.tvCrashUsedBtn.visibility = View.VISIBLE
                holder.tvCrashUsedBtn.text = "已使用"

            }else if (isExpire){
                holder.tvCrashUseBtn.visibility = View.GONE
                holder.tvCrashUsedBtn.visibility = View.VISIBLE
                holder.tvCrashUsedBtn.text = "已过期"

            }else {
                // Every branch sets both views' visibility because holders are recycled; skipping
                // this would let a reused row keep the previous row's button state.
                holder.tvCrashUseBtn.visibility = View.VISIBLE
                holder.tvCrashUsedBtn.visibility = View.GONE

                holder.tvCrashUseBtn.setOnClickListener {
                    mOnItemClickListener.onClick(position, "",status)
                }
            }
        }
    }

    override fun getItemCount(): Int {
       return data.size
    }
    /**
     * Holds the last value given to selectPosition and starts at -1.
     */
    var mposition = -1
    fun selectPosition(mPosition: Int){
        mposition = mPosition
    }


    fun setOnItemClickListener(onItemClickListener: OnRecyclerItemClickListener3) {
        mOnItemClickListener = onItemClickListener
    }


    /**
     * Looks up all seven views once per holder, so binding does no further lookups.
     */
    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var tvCrashName: TextView
        var tvCrashTime: TextView
        var tvCrashMoney: TextView
        var tvCrashLimitMoney: TextView
        var tvCrashUseBtn: TextView
        var tvCrashUsedBtn: TextView
        var tvCrashUseAway: TextView


        init {
            tvCrashName = itemView.findViewById(R.id.tv_crash_name)
            tvCrashTime = itemView.findViewById(R.id.tv_crash_time)
            tvCrashMoney = itemView.findViewById(R.id.tv_crash_price)
            tvCrashLimitMoney = itemView.findViewById(R.id.tv_crash_use_limit)
            tvCrashUseBtn = itemView.findViewById(R.id.btn_crash_use)
            tvCrashUsedBtn = itemView.findViewById(R.id.btn_crash_used)
            tvCrashUseAway = itemView.findViewById(R.id.tv_crash_use)

        }
    }
}
