/*
 * Binds the avatar, nickname and password of one GBean per row from the caller's list. No click
 * listener is set here, and the rows change only when the caller notifies the adapter.
 */
package com.rennovo.xyyd.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rennovo.xyyd.R
import com.rennovo.xyyd.bean.GBean
import com.rennovo.xyyd.utils.Util

/**
 * The authorised passwords on a lock: owner's avatar and nickname, and the password. Holds
 * the caller's list.
 */
class GAdapter(var context: Context, var list: MutableList<GBean>) : RecyclerView.Adapter<GAdapter.MyHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(inflater.inflate(R.layout.item_adapter_g, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val bean = list[position]
        // welcome_icon is the placeholder when there is no avatar.
        Util.loadServiceRoundImg(holder.header, bean.avatar, R.mipmap.welcome_icon)
        holder.name.text = bean.nickname
        // The password is shown as plain text, as stored in the bean.
        holder.password.text = bean.password
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val header: ImageView = view.findViewById(R.id.header)!!
        val name: TextView = view.findViewById(R.id.tv_name)!!
        val password: TextView = view.findViewById(R.id.tv_password)!!
    }
}
