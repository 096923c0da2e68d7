/*
 * Binds GateBean gateways into RecyclerView rows showing a name, the MAC id, the signal, the
 * online state and a round cover image loaded from the server. Each row's root layout forwards
 * taps, with the row view and its position, to an optional listener, which can be set through the
 * public property or through setOnItemClickListener. Apart from that listener, the adapter keeps
 * no state of its own.
 */
package com.rennovo.xyyd.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rennovo.xyyd.R
import com.rennovo.xyyd.bean.GateBean
import com.rennovo.xyyd.utils.Util

/**
 * The user's LoRa gateways, drawn as GatewatAdapter draws gateways. Holds the caller's list.
 */
class LoraAdapter(var context: Context, var list: MutableList<GateBean>) : RecyclerView.Adapter<LoraAdapter.MyHolder>() {

    interface OnItemClickLisenter {
        fun setOnItemClickLisenter(view: View, position: Int)
    }

    var onItemClickLisenter: OnItemClickLisenter? = null

    fun setOnItemClickListener(onItemClickListener: OnItemClickLisenter) {
        this.onItemClickLisenter = onItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(inflater.inflate(R.layout.item_adapter_lora, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val bean = list[position]
        // The note wins when it is set; an empty note falls back to the bluetooth field, so a
        // gateway without a note still gets a label.
        holder.name.text = if (Util.isEmpty(bean.note)) bean.bluetooth else bean.note
        // Only isOnline 1 is online; the signal is shown beside the online mark.
        holder.offline.visibility = if (bean.isOnline == 1) View.INVISIBLE else View.VISIBLE
        // INVISIBLE rather than GONE keeps the space of both marks, so the row's layout does not
        // shift when the online state flips.
        holder.online.visibility = if (bean.isOnline == 1) View.VISIBLE else View.INVISIBLE
        holder.signal.text = bean.signal
        holder.mac.text = bean.mac_id
        Util.loadServiceRoundImg(holder.header, bean.cover, R.mipmap.welcome_icon)
        holder.root.setOnClickListener {
            // The listener receives holder.itemView, not the root layout that was tapped.
            onItemClickLisenter?.setOnItemClickLisenter(holder.itemView, position)
        }
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val root: LinearLayout = view.findViewById(R.id.root)!!
        val header: ImageView = view.findViewById(R.id.header)!!
        val name: TextView = view.findViewById(R.id.tv_name)!!
        val mac: TextView = view.findViewById(R.id.tv_mac_adress)!!
        val signal: TextView = view.findViewById(R.id.tv_signal)!!
        val offline: ImageView = view.findViewById(R.id.iv_off)!!
        val online: LinearLayout = view.findViewById(R.id.ll_on)!!
    }
}
