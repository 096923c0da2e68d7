/*
 * Fills a RecyclerView with one row per ManageCardBean, each showing the same card icon, so the
 * list's size is the only thing that changes the display. There is no listener, so the rows only
 * display.
 */
package com.rennovo.xyyd.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.rennovo.xyyd.R
import com.rennovo.xyyd.bean.json.ManageCardBean

import org.jetbrains.anko.imageResource

/**
 * The user's management cards. ManageCardBean carries no members yet, so a row shows only its icon.
 */
class ManageCardAdapter(var context: Context, var list: MutableList<ManageCardBean>) : RecyclerView.Adapter<ManageCardAdapter.MyHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(inflater.inflate(R.layout.item_adapter_manage_card, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        // The bound item is never read; every row, whatever its data, gets fuction_card.
        holder.header.imageResource = R.mipmap.fuction_card
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val header: ImageView = view.findViewById(R.id.header)!!
    }
}
