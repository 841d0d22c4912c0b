/*
 * A one-method callback interface whose OnClick the holder calls on a click.
 */
package com.galsatix.vpn.ui.util

interface CallBack {
    fun OnClick()
}
