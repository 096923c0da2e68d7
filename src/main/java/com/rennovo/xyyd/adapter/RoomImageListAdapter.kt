/*
 * Shows a read-only List of image address strings, one per row, each handed to
 * Util.loadServiceRectangleImg together with the row's ImageView. The property is a List, not a
 * MutableList, so the adapter cannot change it; to show other images, the caller assigns a new
 * list and notifies.
 */
package com.rennovo.xyyd.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.rennovo.xyyd.R
import com.rennovo.xyyd.utils.Util

/**
 * The room's pictures, one server image URL a row.
 */
class RoomImageListAdapter(var context: Context, var list: List<String>) : RecyclerView.Adapter<RoomImageListAdapter.MyHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(inflater.inflate(R.layout.item_adapter_room_image_list, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        // Rows have no click handling.
        Util.loadServiceRectangleImg(holder.image, list[position], R.mipmap.welcome_icon)
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.iv_image)!!
    }
}
