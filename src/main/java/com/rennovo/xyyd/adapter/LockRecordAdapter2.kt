/*
 * Shows a lock's opening history as one flat list of HistoryHolder entries in which the caller has
 * interleaved day headers and openings. Each bind picks its fields by isMark: headers hide the
 * icon and the open type and show dayInfo, while openings show create_time and open_type from
 * bean. Only openings that carry a bean pass their ids to the UserClick listener.
 */
package com.rennovo.xyyd.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rennovo.xyyd.R
import com.rennovo.xyyd.bean.OpenLockHistory

import org.jetbrains.anko.imageResource

/**
 * A lock's openings under day headers. View type 0 is a header (isMark, showing dayInfo), 1 an
 * opening (showing its create_time and open_type; a tap reports its opener); the screen's swipe menu offers delete on type 1 only.
 */
class LockRecordAdapter2(var context: Context, var list: MutableList<HistoryHolder>) : RecyclerView.Adapter<LockRecordAdapter2.MyHolder>() {

    data class HistoryHolder(var isMark: Boolean, var dayInfo: String?, var bean: OpenLockHistory?)

    /** id is the opener's manage_id, bid the opening's history_id. */
    interface UserClick {
        fun onClick(id: Int, bid: Int)
    }

    private var listener: UserClick? = null

    fun setListener(listener: UserClick) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(inflater.inflate(R.layout.item_adapter_lock_record2, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun getItemViewType(position: Int): Int {
        // Both types share one layout; the number keeps header and opening holders in separate
        // recycling pools, e.g. a list of header, opening, opening gives types 0, 1, 1.
        return if (list[position].isMark) 0 else 1
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = list[position]
        val bean = item.bean
        // Visibility is set both ways on every bind, because a holder may have shown the other
        // kind of row before.
        holder.header.visibility = if (item.isMark) View.GONE else View.VISIBLE
        holder.header.imageResource = R.mipmap.fuction_record
        holder.name.text = if (item.isMark) item.dayInfo else bean?.create_time
        holder.openType.visibility = if (item.isMark) View.GONE else View.VISIBLE
        holder.openType.text = bean?.open_type
        // A header, or an opening whose bean is null, still gets a listener, but it does nothing,
        // so its taps are swallowed.
        holder.itemView.setOnClickListener { if (!item.isMark && bean != null) listener?.onClick(bean.manage_id, bean.history_id) }
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val header: ImageView = view.findViewById(R.id.header)!!
        val name: TextView = view.findViewById(R.id.tv_name)!!
        val openType: TextView = view.findViewById(R.id.tv_open_type)!!
    }
}
