/*
 * Draws each device's image, label and tick colour, and turns a row tap into onCheck or onClose on
 * the listener. The adapter never changes isChecked itself. The listener must update the device in
 * list before the tap's notifyItemChanged rebinds the row; otherwise the colour stays as it was.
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
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.utils.Util

import org.jetbrains.anko.textColorResource

/**
 * Access-control devices to tick for a user. A tap reports the device's lock_id to the listener,
 * which sets isChecked ("1" ticked, anything else not) on the caller's list; the row is then
 * redrawn from it.
 */
class AccessControlAdapter(var context: Context, var list: MutableList<Device>) : RecyclerView.Adapter<AccessControlAdapter.MyHolder>() {

    interface CheckBoxListener {
        fun onCheck(lockId: Int, position: Int)
        fun onClose(lockId: Int, position: Int)
    }

    /**
     * Null until setListener is called; until then a tap only redraws the row.
     */
    private var listener: CheckBoxListener? = null

    fun setListener(listener: CheckBoxListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(inflater.inflate(R.layout.item_adapter_access_control, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val device = list[position]
        // Only the exact string "1" counts as ticked; null, "0" or "" show as unticked.
        val checked = device.isChecked == "1"
        Util.loadServiceRoundImg(holder.header, device.image, R.mipmap.welcome_icon)
        // Shows the note when there is one, else the bluetooth name.
        holder.name.text = if (Util.isEmpty(device.note)) device.bluetooth else device.note
        holder.name.textColorResource = if (checked) R.color.main_color else R.color.text
        holder.root.setOnClickListener {
            // A ticked row reports onClose and an unticked row onCheck. checked is read at bind
            // time, and the rebind below shows whatever the listener stored.
            if (checked) listener?.onClose(device.lock_id, position) else listener?.onCheck(device.lock_id, position)
            notifyItemChanged(position)
        }
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val root: LinearLayout = view.findViewById(R.id.root)!!
        val header: ImageView = view.findViewById(R.id.header)!!
        val name: TextView = view.findViewById(R.id.tv_name)!!
    }
}
