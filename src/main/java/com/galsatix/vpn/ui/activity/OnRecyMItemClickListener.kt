/*
 * Click callback for a list item, giving its position and price.
 */
package com.galsatix.vpn.ui.activity

interface OnRecyMItemClickListener {
    fun onClick(position: Int, price: String)
}
