/*
 * Fills a RecyclerView with one row per LimitPswd item, all drawn alike with the time-limited
 * icon, so only the list's length changes what is shown. The caller's list is read at each bind,
 * so adding entries and notifying adds rows.
 */
package com.rennovo.xyyd.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.rennovo.xyyd.R
import com.rennovo.xyyd.bean.LimitPswd

import org.jetbrains.anko.imageResource

/**
 * The history of time-limited passwords made for a lock. LimitPswd carries no members yet, so
 * a row shows only its icon.
 */
class LimitPswdAdapter(var context: Context, var list: MutableList<LimitPswd>) : RecyclerView.Adapter<LimitPswdAdapter.MyHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(inflater.inflate(R.layout.item_adapter_limit_pswd, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * The position is not used: every row gets the same image, whatever its item holds.
     */
    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        holder.header.imageResource = R.mipmap.fuction_timelimited
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val header: ImageView = view.findViewById(R.id.header)!!
    }
}
