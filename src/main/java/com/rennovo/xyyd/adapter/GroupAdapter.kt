package com.rennovo.xyyd.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rennovo.xyyd.R

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColorResource

/**
 * One column of the device filter panel (sort orders, types, buildings or floors), with one
 * chosen row; -1 is none. isFloor is set for the floor column, which sits on grey: its rows are
 * grey and the chosen one white.
 */
class GroupAdapter(var context: Context, var list: MutableList<String>, var isFloor: Boolean) : RecyclerView.Adapter<GroupAdapter.MyHolder>() {

    interface GroupTouchListener {
        fun onClick(position: Int)
    }

    private var listener: GroupTouchListener? = null
    private var choose = -1

    fun setListener(listener: GroupTouchListener) {
        this.listener = listener
    }

    fun setChoose(position: Int) {
        choose = position
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(inflater.inflate(R.layout.item_adapter_group, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val chosen = position == choose
        holder.name.text = list[position]
        holder.name.textColorResource = if (chosen) R.color.main_color else R.color.text
        holder.itemView.backgroundResource = if (isFloor && !chosen) R.color.text_color5_f2 else R.color.white
        holder.itemView.setOnClickListener {
            setChoose(position)
            listener?.onClick(position)
        }
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_name)!!
    }
}
