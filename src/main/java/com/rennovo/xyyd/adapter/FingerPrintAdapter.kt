package com.rennovo.xyyd.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rennovo.xyyd.R
import com.rennovo.xyyd.bean.FingerPrintInfo
import com.rennovo.xyyd.utils.Util

/**
 * A lock's fingerprints: owner's avatar, note (else mobile) and validity. The view type is
 * is_coercion, which the screen's swipe menu reads to offer setting (0) or cancelling coercion.
 */
class FingerPrintAdapter(var context: Context, var list: MutableList<FingerPrintInfo>) : RecyclerView.Adapter<FingerPrintAdapter.MyHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(inflater.inflate(R.layout.item_adapter_finger_print, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun getItemViewType(position: Int): Int {
        return list[position].is_coercion
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val info = list[position]
        Util.loadServiceRoundImg(holder.header, info.avatar, R.mipmap.welcome_icon)
        holder.name.text = if (Util.isEmpty(info.note)) info.mobile else info.note
        // Times are epoch seconds; an end of 0 means no limit.
        holder.time.text = if (info.end_time == 0) context.getString(R.string.time_limit_forever)
        else "${Util.Integer2String(info.start_time, 9)}-${Util.Integer2String(info.end_time, 9)}"
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val header: ImageView = view.findViewById(R.id.header)!!
        val name: TextView = view.findViewById(R.id.tv_name)!!
        val time: TextView = view.findViewById(R.id.tv_time)!!
    }
}
