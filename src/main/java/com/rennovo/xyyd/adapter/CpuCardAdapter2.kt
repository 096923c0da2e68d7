/*
 * Shows card entries in a RecyclerView, each row carrying the signed-in user's avatar, the entry's
 * note and its formatted end time. onCreateViewHolder inflates one row layout and MyHolder caches
 * its three views, then onBindViewHolder fills them from the list entry at that position. The
 * avatar comes from UserPreference rather than from the entry, so every row shows the same image.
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
import com.rennovo.xyyd.bean.MainCardBean
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.utils.Util

class CpuCardAdapter2(var context: Context, var list: MutableList<MainCardBean>) : RecyclerView.Adapter<CpuCardAdapter2.MyHolder>(){




    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        var inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(inflater.inflate(R.layout.item_adapter_manager_card, parent, false))
    }

    override fun getItemCount(): Int {

        return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {

        val mainCardBean = list.get(position)
        val avatar = UserPreference.getString(UserPreference.AVATAR, "")
        // The !! on avatar throws a NullPointerException if UserPreference.getString returns null
        // despite the default.
        Util.loadServiceRoundImg(holder.header!!, avatar!!, R.mipmap.welcome_icon)
        holder.name!!.text = mainCardBean.note
        holder.time!!.text = Util.Integer2String(mainCardBean.end_time, 9)
    }

    class MyHolder(view: View): RecyclerView.ViewHolder(view) {
        var header = view.findViewById<ImageView>(R.id.header)
        var name = view.findViewById<TextView>(R.id.tv_name)
        /**
         * This view is found by a raw numeric id, not an R constant, so it depends on the row
         * layout containing a view with that id.
         */
        var time = view.findViewById<TextView>(2131231834)
    }
}
