/*
 * Draws one row per card with an icon, the card number and an NFC label. getItemViewType exposes
 * is_coercion so other code can tell coerced rows apart; onCreateViewHolder inflates the same
 * layout for every type.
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
import com.rennovo.xyyd.bean.CardInfo

import org.jetbrains.anko.imageResource

/**
 * A lock's room cards. The view type is the card's is_coercion, which the screen's swipe menu
 * reads to offer setting (0) or cancelling (else) coercion.
 */
class CardAdapter(var context: Context, var list: MutableList<CardInfo>) : RecyclerView.Adapter<CardAdapter.MyHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(inflater.inflate(R.layout.item_adapter_card, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun getItemViewType(position: Int): Int {
        // The raw is_coercion value is the view type, so each distinct value, such as 0 or 1, gets
        // its own pool of recycled holders.
        return list[position].is_coercion
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val card = list[position]
        holder.header.imageResource = R.mipmap.fuction_card
        holder.name.text = card.card_num
        // Only is_nfc 1 shows the label. Any other value sets it blank, which also clears a
        // recycled row.
        holder.nfc.text = if (card.is_nfc == 1) "NFC" else ""
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val header: ImageView = view.findViewById(R.id.header)!!
        val name: TextView = view.findViewById(R.id.tv_name)!!
        val nfc: TextView = view.findViewById(R.id.tv_nfc)!!
    }
}
