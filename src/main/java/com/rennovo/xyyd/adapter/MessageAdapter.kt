/*
 * Turns MessageBean messages into RecyclerView rows: a fixed message icon followed by the
 * message's title, create_time and content as plain text. There is one view type and no tap
 * handling, so the adapter only mirrors the caller's list.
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
import com.rennovo.xyyd.bean.MessageBean

import org.jetbrains.anko.imageResource

/**
 * The user's messages: title, time and content.
 */
class MessageAdapter(var context: Context, var list: MutableList<MessageBean>) : RecyclerView.Adapter<MessageAdapter.MyHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(inflater.inflate(R.layout.item_adapter_message, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        // The icon is set before the bean is read and is the same for every message.
        holder.header.imageResource = R.mipmap.function_message2
        val message = list[position]
        holder.title.text = message.title
        // create_time is shown as the bean holds it, with no date formatting here.
        holder.time.text = message.create_time
        holder.content.text = message.content
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val header: ImageView = view.findViewById(R.id.header)!!
        val title: TextView = view.findViewById(R.id.tv_title)!!
        val time: TextView = view.findViewById(R.id.tv_time)!!
        val content: TextView = view.findViewById(R.id.tv_content)!!
    }
}
