// A stand-in for the VPN engine's image helper (com.jalderio.svpn.utils, top-level loadImage), not
// the real library: loads an image URL into an ImageView with Glide.
package com.jalderio.svpn.utils

import android.widget.ImageView
import com.bumptech.glide.Glide

fun ImageView.loadImage(url: String?) {
    Glide.with(this).load(url).into(this)
}
