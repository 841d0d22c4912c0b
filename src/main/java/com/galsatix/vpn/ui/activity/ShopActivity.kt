/*
 * Hosts a shop fragment declared in the activity's layout and adds a back arrow that closes the
 * screen. After the layout is inflated, it clears the fragment's title text.
 */
package com.galsatix.vpn.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.valvavio.jiasu.R
import com.galsatix.vpn.base.BaseActivity

class ShopActivity : BaseActivity(){

    companion object {
        public fun start(context: Context) {
            val intent = Intent(context, ShopActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop)
        // The fragment and its view must already exist once setContentView returns; both are
        // forced non-null, and the title is set to an empty string.
        supportFragmentManager.findFragmentById(R.id.fragment_shop)!!.view!!.findViewById<TextView>(R.id.title).setText("")
        findViewById<ImageView>(R.id.tv_toolbar_return).setOnClickListener(View.OnClickListener {
            finish()
        })
    }
}
