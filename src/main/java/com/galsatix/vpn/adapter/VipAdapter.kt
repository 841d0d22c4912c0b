/*
 * Displays a list of ShopMo purchase options as RecyclerView rows, each with a name, a current
 * price, an optional struck-through old price, the saving, and a badge when the item has a tip.
 * The hosting screen sets the click listener and the selected index. A tap reports the row
 * position and its displayed price text to the listener, and the row whose position equals
 * mposition gets the pressed background.
 */
package com.galsatix.vpn.adapter

import android.content.Context
import android.graphics.Paint
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.valvavio.jiasu.R
import com.galsatix.vpn.bean.ShopMo
import com.galsatix.vpn.ui.activity.OnRecyMItemClickListener
import com.galsatix.vpn.ui.util.Utils

class VipAdapter(private val context: Context, private val data: List<ShopMo>) :
    RecyclerView.Adapter<VipAdapter.ViewHolder>() {
    /**
     * Index of the highlighted row; -1 matches no position, so no row is highlighted until
     * selectPosition is called.
     */
    var mposition = -1
    /**
     * Must be set through setOnItemClickListener before any row is tapped, because the click
     * handler reads it without a check.
     */
    lateinit var mOnItemClickListener: OnRecyMItemClickListener
    var spcal = true;
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_buy_vip, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The flag is added on every bind, so recycled holders always draw the old price struck
        // through.
        holder.tvOldMoney.paint.flags = holder.tvOldMoney.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
        // A null or empty tip hides the badge; any other text shows it.
        if (data.get(position).tip==null||TextUtils.isEmpty(data.get(position).tip)) {
            holder.ivSpecialOffer.visibility = View.GONE
        } else {
            holder.ivSpecialOffer.visibility = View.VISIBLE
        }
        if (mposition == position) {
            holder.tvProvinceMoney.isSelected = true
            holder.allVip.setBackgroundResource(R.drawable.vip_bg_pre)
        } else {
            holder.tvProvinceMoney.isSelected = false
            holder.allVip.setBackgroundResource(R.drawable.vip_bg_nor)
        }
        // The lambda captures the position from this bind, and the price it reports is the
        // formatted text set below, including the ¥ sign.
        holder.allVip.setOnClickListener {
            mOnItemClickListener.onClick(position, holder.tvVipMoney.text.toString())
        }
        holder.tvVipTitle.text = data.get(position).name
        if (data.get(position).price.toDouble() < 1) {
            holder.tvVipMoney.text = "¥" + data.get(position).price

        } else {
            holder.tvVipMoney.text = "¥" + Utils.getNum(data.get(position).price)
        }
        // With no fake price, or a fake price of "0", the old price is made INVISIBLE rather than
        // GONE so the row keeps its layout, and the saving reads ¥0.
        if (data.get(position).content_2.fake_price==null||"0"==data.get(position).content_2.fake_price) {

            holder.tvOldMoney.text = "¥0"
            holder.tvOldMoney.visibility = View.INVISIBLE
            holder.tvProvinceMoney.text = "立省¥0"
        }else{

            holder.tvOldMoney.visibility = View.VISIBLE
            holder.tvOldMoney.text = "¥" + data.get(position).content_2.fake_price
            // The saving is the fake price minus the real price as a Double string, so "30" and
            // "20" give "10.0", which Utils.getOldNum then formats.
            holder.tvProvinceMoney.text =
                "立省¥" + Utils.getOldNum((data.get(position).content_2.fake_price!!.toDouble() - data.get(position).price.toDouble()).toString())
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
         var allVip: ConstraintLayout = itemView.findViewById(R.id.all_vip)
         var ivSpecialOffer: ImageView = itemView.findViewById(R.id.iv_special_offer)
         var tvVipTitle: TextView = itemView.findViewById(R.id.tv_vip_item_title)
         var tvVipMoney: TextView = itemView.findViewById(R.id.tv_vip_money)
         var tvOldMoney: TextView = itemView.findViewById(R.id.tv_old_money)
         var tvProvinceMoney: TextView = itemView.findViewById(R.id.tv_province_money)
    }

    /**
     * Only stores the index; rows show the new highlight when they are next bound, so the caller
     * has to request a redraw.
     */
    fun selectPosition(mPosition: Int) {
        this.mposition = mPosition
    }

    /**
     * 设置Item点击监听
     */
    fun setOnItemClickListener(onItemClickListener: OnRecyMItemClickListener) {
        mOnItemClickListener = onItemClickListener
    }
}
