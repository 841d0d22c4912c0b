/*
 * Click callback giving a list item's position, price and status.
 */
package com.galsatix.vpn.ui.activity

interface OnRecyclerItemClickListener3 {
    fun onClick(position: Int, price: String,status: Int)
}
