/*
 * Draws dispenser scan results from list as they stand when bound. A row tap sends the row's view
 * and position to the one listener, and the caller resolves the position against its own list.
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
import com.rennovo.xyyd.bean.ScanAllBleDeviceBean

import org.jetbrains.anko.imageResource

/**
 * Card dispensers found by the BLE scan: name, MAC and signal strength. Holds the caller's list, which
 * the caller sorts and notifies.
 */
class CardSenderAdapter(var context: Context, var list: MutableList<ScanAllBleDeviceBean>) : RecyclerView.Adapter<CardSenderAdapter.MyHolder>() {

    interface OnItemClickLisenter {
        fun setOnItemClickLisenter(view: View, position: Int)
    }

    /**
     * With no listener set, a tap has no effect; a second setOnItemClickListener call replaces the
     * first.
     */
    var onItemClickLisenter: OnItemClickLisenter? = null

    fun setOnItemClickListener(onItemClickListener: OnItemClickLisenter) {
        this.onItemClickLisenter = onItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(inflater.inflate(R.layout.item_adapter_card_sender, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val bean = list[position]
        val ble = bean.ble
        // The dispenser icon is used on every row.
        holder.header.imageResource = R.mipmap.add_cardsender
        holder.name.text = ble?.name
        // The bean's own mac_id takes priority over the scanned device's mac.
        holder.mac.text = bean.mac_id ?: ble?.mac
        // The signal shows as the rssi followed by "dBm", for example "-80dBm", and stays blank
        // when ble is null.
        holder.signal.text = if (ble == null) "" else "${ble.rssi}dBm"
        holder.root.setOnClickListener {
            // The position captured at bind time is passed on.
            onItemClickLisenter?.setOnItemClickLisenter(holder.itemView, position)
        }
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val root: LinearLayout = view.findViewById(R.id.root)!!
        val header: ImageView = view.findViewById(R.id.header)!!
        val name: TextView = view.findViewById(R.id.tv_name)!!
        val mac: TextView = view.findViewById(R.id.tv_mac_adress)!!
        val signal: TextView = view.findViewById(R.id.tv_signal)!!
    }
}
