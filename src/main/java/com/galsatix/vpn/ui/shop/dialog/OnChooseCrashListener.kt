/*
 * Callback that receives the CrashMo row tapped in ShopChooseCrashDialog.
 */
package com.galsatix.vpn.ui.shop.dialog

import com.galsatix.vpn.bean.CrashMo

interface OnChooseCrashListener {
    fun OnChooseCrash(crashInfo: CrashMo)
}
