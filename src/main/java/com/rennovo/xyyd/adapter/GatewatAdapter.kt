/*
 * Shows GateBean entries as RecyclerView rows and passes row taps to a listener set from outside.
 * onCreateViewHolder inflates each row, and MyHolder looks up its views once. onBindViewHolder
 * then fills them from deviceList at the given position, switching between the online and offline
 * views by isOnline. deviceList is read live, so whoever changes it must notify the adapter.
 */
package com.rennovo.xyyd.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rennovo.xyyd.R
import com.rennovo.xyyd.bean.GateBean
import com.rennovo.xyyd.utils.Util

class GatewatAdapter(
    var context: Context,
    var deviceList: MutableList<GateBean>,

    ) : RecyclerView.Adapter<GatewatAdapter.MyHolder>() {

    /**
     * Stays null until setOnItemClickListener runs, and taps are ignored meanwhile.
     */
    var onItemClickLisenter: OnItemClickLisenter? = null

    interface OnItemClickLisenter {
        fun setOnItemClickLisenter(view: View, position: Int)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickLisenter) {
        this.onItemClickLisenter = onItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        var layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(layoutInflater.inflate(R.layout.item_adapter_gateway, parent, false))
    }

    override fun getItemCount(): Int {
        return deviceList.size
    }

    @SuppressLint("ResourceAsColor")
    override fun onBindViewHolder(holder: MyHolder, position: Int) {

        val bean = deviceList.get(position)


        // Falls back to the bluetooth name when note is empty by Util.isEmpty.
        holder.tv_name!!.text =  if(Util.isEmpty(bean.note))bean.bluetooth else bean.note
        // Only isOnline == 1 counts as online; INVISIBLE keeps each view's space so the row layout
        // does not shift.
        if (bean.isOnline == 1) {
            holder.iv_offline!!.visibility = View.INVISIBLE
            holder.ll_online!!.visibility = View.VISIBLE
            holder.tv_bettreyPercent!!.text = bean.signal

        } else {
            holder.iv_offline!!.visibility = View.VISIBLE
            holder.ll_online!!.visibility = View.INVISIBLE

        }
        holder.tv_mac_adress!!.text = bean.mac_id
        Util.loadServiceRoundImg(holder.iv_img!!, bean.cover, R.mipmap.welcome_icon)

        // position is captured at bind time, so the listener gets the index the row had when it
        // was last bound.
        holder.root!!.setOnClickListener {
            if (onItemClickLisenter != null) {
                onItemClickLisenter!!.setOnItemClickLisenter(holder.itemView, position)
            }
        }

    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * findViewById gives null for a missing id, and the !! in binding turns that into an
         * exception.
         */
        var iv_img: ImageView? = view.findViewById(R.id.header)
        var root: FrameLayout? = view.findViewById(R.id.root)
        var tv_name: TextView? = view.findViewById(R.id.tv_name)
        var tv_mac_adress: TextView? = view.findViewById(R.id.tv_mac_adress)
        var tv_bettreyPercent: TextView? = view.findViewById(R.id.tv_bettreyPercent)
        var iv_offline: ImageView? = view.findViewById(R.id.iv_off)
        var ll_online: LinearLayout? = view.findViewById(R.id.ll_on)
    }
}
