/*
 * Shows the CrashMo entries that can apply to a single ShopMo, one row each with a title, a
 * discount description and a state label. isCanUse decides each row's styling. Usable rows get
 * dark and red text, an empty state label and a visible choose icon. Unusable rows are greyed out,
 * hide the choose icon and get a state label. setlectPosition stores the chosen index and triggers
 * notifyDataSetChanged. The selected row's choose icon then switches from the nor drawable to the
 * pre drawable. An entry with id -1 is always usable and shows no discount text.
 */
package com.galsatix.vpn.ui.shop.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.valvavio.jiasu.R
import com.galsatix.vpn.bean.CrashMo
import com.galsatix.vpn.bean.ShopMo
import com.galsatix.vpn.repository.UserRepository
import java.util.ArrayList

class ShopCrashAdapter(private val context: Context,private val shopInfo: ShopMo,private val data: ArrayList<CrashMo>) : BaseAdapter(){

    //默认不选中
    var selectPosition = -1

    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_shop_crash, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        val crashMo = data.get(position)
        holder.tv_crash_name.text = crashMo.title
        // An id of -1 marks an entry with no discount, so its price text is left blank.
        holder.tv_crash_price.text = if(crashMo.id == -1) "" else crashMo.discount_des

        if(isCanUse(crashMo)) {
            holder.tv_crash_name.setTextColor(ContextCompat.getColor(context,R.color.color_252525))
            holder.tv_crash_price.setTextColor(ContextCompat.getColor(context,R.color.color_FF615D))
            // The state text is cleared here so that a recycled row does not keep the label from
            // an unusable entry. The state text color is not set in this branch.
            holder.tv_crash_state.text = ""
            holder.iv_crash_choose.visibility = View.VISIBLE
        } else {
            holder.tv_crash_name.setTextColor(ContextCompat.getColor(context,R.color.color_6F737B))
            holder.tv_crash_price.setTextColor(ContextCompat.getColor(context,R.color.color_6F737B))
            holder.tv_crash_state.setTextColor(ContextCompat.getColor(context,R.color.color_6F737B))
            holder.iv_crash_choose.visibility = View.GONE
            // The label checks run in a fixed order: isExpire first, then isUsed, then isCanUse.
            // If none of them holds, the state text keeps whatever the reused row last showed.
            if(crashMo.isExpire) {
                holder.tv_crash_state.text = "已过期"
            } else if(crashMo.isUsed) {
                holder.tv_crash_state.text = "已使用"
            } else if(crashMo.isCanUse) {
                holder.tv_crash_state.text = "不可用"
            }
        }
        // The icon background is set even for unusable rows, where the icon is GONE and so the
        // change is not visible.
        if(selectPosition == position) {
            holder.iv_crash_choose.background = ContextCompat.getDrawable(context,R.mipmap.ic_line_select_pre)
        } else {
            holder.iv_crash_choose.background = ContextCompat.getDrawable(context,R.mipmap.ic_line_select_nor)
        }
        return view
    }

    fun setlectPosition(selectPosition: Int) {
        this.selectPosition = selectPosition;
        notifyDataSetChanged()
    }

    /**
     * Example: id -1 returns true at once without consulting UserRepository. Any other id is
     * judged by UserRepository.isCanUseCrash against this adapter's shopInfo.
     */
    fun isCanUse(crashMo: CrashMo) : Boolean{
        if(crashMo.id == -1) return true
        return UserRepository.isCanUseCrash(shopInfo,crashMo)
    }

    inner class ViewHolder(view: View) {
        var tv_crash_name : TextView
        var tv_crash_price : TextView
        var tv_crash_state : TextView
        var iv_crash_choose : ImageView

        init {
          tv_crash_name = view.findViewById(R.id.tv_crash_name)
          tv_crash_price = view.findViewById(R.id.tv_crash_price)
          tv_crash_state = view.findViewById(R.id.tv_crash_state)
          iv_crash_choose = view.findViewById(R.id.iv_crash_choose)
        }
    }
}
