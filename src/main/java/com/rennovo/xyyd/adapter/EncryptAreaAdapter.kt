package com.rennovo.xyyd.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rennovo.xyyd.R

import org.jetbrains.anko.textColorResource

/**
 * The card sectors to encrypt, at most three. chooseAreas holds the chosen positions (sector
 * number minus one) in three slots, -1 for an empty slot; each tap on a sector reports the count
 * and a copy of the slots.
 */
class EncryptAreaAdapter(var context: Context, var list: MutableList<String>) : RecyclerView.Adapter<EncryptAreaAdapter.MyHolder>() {

    interface AreaClickListener {
        fun onClick(chooseCount: Int, chooseAreas: Array<Int>)
    }

    private var listener: AreaClickListener? = null
    private val chooseAreas = arrayOf(-1, -1, -1)

    fun setListener(listener: AreaClickListener) {
        this.listener = listener
    }

    /** Sector numbers as stored, 0 for an unused slot. */
    fun setChooseArea(section1: Int, section2: Int, section3: Int) {
        chooseAreas[0] = section1 - 1
        chooseAreas[1] = section2 - 1
        chooseAreas[2] = section3 - 1
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(inflater.inflate(R.layout.item_adapter_encrypt_area, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        holder.name.text = list[position]
        holder.name.textColorResource = if (position in chooseAreas) R.color.main_color else R.color.line_color_bb
        holder.itemView.setOnClickListener {
            val slot = chooseAreas.indexOf(position)
            if (slot != -1) {
                chooseAreas[slot] = -1
            } else {
                // A fourth sector is refused until one of the three is released.
                val free = chooseAreas.indexOf(-1)
                if (free == -1) return@setOnClickListener
                chooseAreas[free] = position
            }
            notifyItemChanged(position)
            listener?.onClick(chooseAreas.count { it != -1 }, chooseAreas.copyOf())
        }
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_name)!!
    }
}
