package com.rennovo.xyyd.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rennovo.xyyd.R
import com.rennovo.xyyd.bean.PassWordBean
import com.rennovo.xyyd.utils.Util

import org.jetbrains.anko.imageResource

/**
 * A lock's passwords: typed ones (is_custom not 0) and time-limited ones, with the password, its
 * note and the time it starts (update_time when start_time is 0) and ends (if it does). A tap hands the row's password to the listener for
 * an update. The view type is is_coercion, which the screen's swipe menu reads to offer setting
 * (0) or cancelling coercion.
 */
class PasswordAdapter(var context: Context, var list: MutableList<PassWordBean>) : RecyclerView.Adapter<PasswordAdapter.MyHolder>() {

    interface ChildButtonClickListener {
        fun onUpdate(pin: PassWordBean)
    }

    private var listener: ChildButtonClickListener? = null

    fun setListener(listener: ChildButtonClickListener) {
        this.listener = listener
    }

    /** Drops the listener, so the screen is not held after it is destroyed. */
    fun recycleListener() {
        listener = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(inflater.inflate(R.layout.item_adapter_password, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun getItemViewType(position: Int): Int {
        return list[position].is_coercion
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val pin = list[position]
        val custom = pin.is_custom != 0
        holder.header.imageResource = if (custom) R.mipmap.fuction_pin else R.mipmap.fuction_timelimited
        holder.name.text = context.getString(if (custom) R.string.pin else R.string.time_limit_pin)
        holder.password.text = context.getString(R.string.password_is) + pin.password
        holder.time.text = (if (pin.start_time != 0L) Util.getFormatDate(pin.start_time * 1000L, 9)
        else Util.Integer2String(Util.String2Integer(pin.update_time, 1), 9)) +
                (if (pin.end_time != 0L) "-" + Util.getFormatDate(pin.end_time * 1000L, 9) else "")
        holder.note.text = pin.note
        holder.itemView.setOnClickListener { listener?.onUpdate(pin) }
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val header: ImageView = view.findViewById(R.id.header)!!
        val name: TextView = view.findViewById(R.id.tv_name)!!
        val password: TextView = view.findViewById(R.id.tv_password)!!
        val time: TextView = view.findViewById(R.id.tv_time)!!
        val note: TextView = view.findViewById(R.id.tv_note)!!
    }
}
