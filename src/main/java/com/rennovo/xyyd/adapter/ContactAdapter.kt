/*
 * Binds one ContactBean per row and hands the bean itself to onPick, not its position, so the
 * callback receives the contact that was drawn in that row.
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
import com.rennovo.xyyd.bean.ContactBean
import com.rennovo.xyyd.utils.Util

/**
 * The users to pick from (UserListActivity): avatar, name and mobile; a tap hands the row on.
 */
class ContactAdapter(var context: Context, var list: MutableList<ContactBean>, var onPick: (ContactBean) -> Unit) :
    RecyclerView.Adapter<ContactAdapter.MyHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        return MyHolder(LayoutInflater.from(context).inflate(R.layout.item_adapter_contact, parent, false))
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val contact = list[position]
        // The round image is loaded only when an avatar is set.
        if (!Util.isEmpty(contact.avatar)) Util.loadServiceRoundImg(holder.header, contact.avatar, R.mipmap.welcome_icon)
        // A contact without a nickname shows the no_id_user text in its place.
        holder.name.text = if (Util.isEmpty(contact.nickname)) context.getString(R.string.no_id_user) else contact.nickname
        holder.mobile.text = contact.mobile
        // onPick is fixed in the constructor, so every row always has a handler.
        holder.itemView.setOnClickListener { onPick(contact) }
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val header: ImageView = view.findViewById(R.id.header)!!
        val name: TextView = view.findViewById(R.id.tv_name)!!
        val mobile: TextView = view.findViewById(R.id.tv_mobile)!!
    }
}
