/*
 * Lists elevator floors from a list that may hold nulls and marks at most one floor as being
 * called. showLoading moves the mark and redraws both the old and the new row, while endLoading
 * clears it only when it still points at that row. onBindViewHolder turns each LadderControlHolder
 * into text, colour, opacity and click handling; a null entry is drawn dimmed with no text and
 * ignores taps and long presses.
 */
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
 * The floors to call the elevator to: chosen floors in the main colour, floors the user may not
 * use dimmed and not clickable, and the floor being called (showLoading until endLoading) marked
 * as calling. Taps and long presses go to the listener.
 */
class LadderControlAdapter2(var context: Context, var list: MutableList<LadderControlHolder?>) : RecyclerView.Adapter<LadderControlAdapter2.MyHolder>() {

    interface LadderChooseListener {
        fun onChoose(position: Int)
        fun onLongClick(position: Int)
    }

    private var listener: LadderChooseListener? = null
    /**
     * Index of the row whose label reads as calling; -1 means none, and only one row carries the
     * mark at a time.
     */
    private var loadingPosition = -1

    fun setListener(listener: LadderChooseListener) {
        this.listener = listener
    }

    fun showLoading(position: Int) {
        val old = loadingPosition
        loadingPosition = position
        if (old != -1) notifyItemChanged(old)
        notifyItemChanged(position)
    }

    /**
     * The check keeps a late end for one floor from clearing a mark already moved to another
     * floor; the given row is redrawn either way.
     */
    fun endLoading(position: Int) {
        if (loadingPosition == position) loadingPosition = -1
        notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(inflater.inflate(R.layout.item_adapter_ladder_control2, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val floor = list[position]
        val enabled = floor?.isEnable == true
        // The calling label replaces the floor text while loading, e.g. after showLoading(3), row
        // 3 shows call_ladder until endLoading(3).
        holder.name.text = if (position == loadingPosition) context.getString(R.string.call_ladder) else floor?.text
        holder.name.textColorResource = if (floor?.isChoose == true) R.color.main_color else R.color.text
        holder.itemView.alpha = if (enabled) 1f else 0.4f
        holder.itemView.setOnClickListener { if (enabled) listener?.onChoose(position) }
        holder.itemView.setOnLongClickListener {
            if (enabled) listener?.onLongClick(position)
            true
        }
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_name)!!
    }
}
