package com.rennovo.xyyd.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rennovo.xyyd.R
import com.rennovo.xyyd.bean.PassBean
import com.rennovo.xyyd.utils.Util

/**
 * The user's own general passes, all drawn with the user's avatar and name (the phone when the
 * name is empty). type is the tab's pass type: 1 general passwords, labelled as a password; 3
 * general cards, shown by card_num. A pass's note follows its value. Holds the caller's list.
 */
class ManagerCardAdapter(
    var context: Context,
    var list: MutableList<PassBean>,
    var avatar: String,
    var name: String,
    var phone: String,
    var type: Int,
) : RecyclerView.Adapter<ManagerCardAdapter.MyHolder>() {

    fun setTypeAndNotify(type: Int) {
        this.type = type
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(inflater.inflate(R.layout.item_adapter_manager_card, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val pass = list[position]
        Util.loadServiceRoundImg(holder.header, avatar, R.mipmap.welcome_icon)
        holder.name.text = if (Util.isEmpty(name)) phone else name
        val value = if (type == 1) context.getString(R.string.password_is) + pass.password else pass.card_num
        holder.time.text = if (Util.isEmpty(pass.note)) value else "$value（${pass.note}）"
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val header: ImageView = view.findViewById(R.id.header)!!
        val name: TextView = view.findViewById(R.id.tv_name)!!
        val time: TextView = view.findViewById(R.id.tv_time)!!
    }
}
