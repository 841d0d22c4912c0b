package com.galsatix.vpn.ui.util

/** Hands on to Utils.getNum. */
fun String.getNum(): String = Utils.getNum(this)

/** Hands on to Utils.formatNum. */
fun Float.formatNum(): String = Utils.formatNum(this)

/** Hands on to Utils.getDateToString. */
fun getDateToString(milSecond: Long): String = Utils.getDateToString(milSecond)
