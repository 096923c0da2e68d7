package com.rennovo.xyyd.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rennovo.xyyd.R
import com.rennovo.xyyd.bean.ItemBean

import org.jetbrains.anko.imageResource

/**
 * The Bluetooth lock screen's function grid, as ItemAdapter over a list that may hold nulls: a
 * null item is drawn empty and does nothing. A tap reports the item's type, which is what
 * BluetoothActivity.dealAct takes.
 */
class ItemAdapter2(var context: Context, var list: MutableList<ItemBean?>) : RecyclerView.Adapter<ItemAdapter2.MyHolder>() {

    interface ItemClickListener {
        fun onClick(type: Int)
    }

    private var listener: ItemClickListener? = null

    fun setListener(listener: ItemClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(inflater.inflate(R.layout.item_adapter_item2, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = list[position]
        if (item == null) holder.header.setImageDrawable(null) else holder.header.imageResource = item.img
        holder.name.text = item?.name
        holder.itemView.setOnClickListener { if (item != null) listener?.onClick(item.type) }
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val header: ImageView = view.findViewById(R.id.iv_icon)!!
        val name: TextView = view.findViewById(R.id.tv_name)!!
    }
}
