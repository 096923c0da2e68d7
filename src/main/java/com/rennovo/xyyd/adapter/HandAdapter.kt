/*
 * Turns a list of FaceBean palm records into RecyclerView rows, each with the palm icon and a
 * label made of the id2 string followed by palm_id. The caller's list is read at every bind, so
 * the caller edits that list and then notifies; nothing is cached here.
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
import com.rennovo.xyyd.bean.FaceBean

import org.jetbrains.anko.imageResource

/**
 * A lock's palm veins, by palm_id. The view type is is_coercion, which the screen's swipe menu
 * reads to offer setting (0) or cancelling coercion.
 */
class HandAdapter(var context: Context, var list: MutableList<FaceBean>) : RecyclerView.Adapter<HandAdapter.MyHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(inflater.inflate(R.layout.item_adapter_hand, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Every view type inflates the same layout in onCreateViewHolder, so the number only separates
     * recycling pools by is_coercion: a row with 0 and a row with any other value never share a
     * holder.
     */
    override fun getItemViewType(position: Int): Int {
        return list[position].is_coercion
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        holder.header.imageResource = R.mipmap.f_hand
        holder.name.text = context.getString(R.string.id2) + list[position].palm_id
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val header: ImageView = view.findViewById(R.id.header)!!
        val name: TextView = view.findViewById(R.id.tv_name)!!
    }
}
