package com.rennovo.xyyd.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rennovo.xyyd.R
import com.rennovo.xyyd.bean.LadderControlHolder

import org.jetbrains.anko.textColorResource

/**
 * The floors of an elevator control to grant: chosen floors in the main colour, floors that may
 * not be used dimmed and not clickable. Taps and long presses go to the listener, which toggles
 * isChoose on the caller's list and notifies.
 */
class LadderControlAdapter(var context: Context, var list: MutableList<LadderControlHolder>) : RecyclerView.Adapter<LadderControlAdapter.MyHolder>() {

    interface LadderChooseListener {
        fun onChoose(position: Int)
        fun onLongClick(position: Int)
    }

    private var listener: LadderChooseListener? = null

    fun setListener(listener: LadderChooseListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(inflater.inflate(R.layout.item_adapter_ladder_control, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val floor = list[position]
        holder.name.text = floor.text
        holder.name.textColorResource = if (floor.isChoose) R.color.main_color else R.color.text
        holder.itemView.alpha = if (floor.isEnable) 1f else 0.4f
        holder.itemView.setOnClickListener { if (floor.isEnable) listener?.onChoose(position) }
        holder.itemView.setOnLongClickListener {
            if (floor.isEnable) listener?.onLongClick(position)
            true
        }
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_name)!!
    }
}
