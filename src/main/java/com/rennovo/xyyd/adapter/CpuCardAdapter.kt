/*
 * Binds each card's label and time. The header image comes from the stored user AVATAR, not from
 * the card, so every row shows the same picture.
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
import com.rennovo.xyyd.bean.CpuCardBean
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.utils.Util

/**
 * The user's CPU cards, drawn like CpuCardAdapter2's M1 cards: the saved avatar, the card's
 * nickname (its number when that is empty) and its time. Holds the caller's list.
 */
class CpuCardAdapter(var context: Context, var list: MutableList<CpuCardBean>) : RecyclerView.Adapter<CpuCardAdapter.MyHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(inflater.inflate(R.layout.item_adapter_cpu_card, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val card = list[position]
        // Read from preferences on every bind; a null stored value becomes "".
        val avatar = UserPreference.getString(UserPreference.AVATAR, "") ?: ""
        Util.loadServiceRoundImg(holder.header, avatar, R.mipmap.welcome_icon)
        // The card number is shown when the nickname is empty.
        holder.name.text = if (Util.isEmpty(card.nickname)) card.card_num else card.nickname
        // Uses the same Util.Integer2String(…, 9) call as the fingerprint validity times.
        holder.time.text = Util.Integer2String(card.time, 9)
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val header: ImageView = view.findViewById(R.id.header)!!
        val name: TextView = view.findViewById(R.id.tv_name)!!
        val time: TextView = view.findViewById(R.id.tv_time)!!
    }
}
