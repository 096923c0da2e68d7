/*
 * Binds UserBean users of a lock into rows with a round avatar, a display name and an access
 * summary built by the private access method. The name is the first non-empty value among note,
 * nickname and mobile. A tap hands the user's manage_id and mobile_password_power to the one
 * OnRootClickListener, if one is set.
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
import com.rennovo.xyyd.bean.UserBean
import com.rennovo.xyyd.utils.Util

/**
 * The users of a lock: avatar, note (else nickname, else mobile) and their access. A tap reports
 * the row's manage_id and mobile_password_power.
 */
class UserInfoAdapter(var context: Context, var list: MutableList<UserBean>) : RecyclerView.Adapter<UserInfoAdapter.MyHolder>() {

    interface OnRootClickListener {
        fun onClick(manage_id: Int, mobile_password_power: Int)
    }

    private var listener: OnRootClickListener? = null

    fun setListener(listener: OnRootClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(inflater.inflate(R.layout.item_adapter_user_info, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val user = list[position]
        Util.loadServiceRoundImg(holder.header, user.avatar, R.mipmap.welcome_icon)
        // For example, an empty note with a nickname set shows the nickname; when both are empty,
        // the mobile is shown even if it is empty too.
        holder.name.text = when {
            !Util.isEmpty(user.note) -> user.note
            !Util.isEmpty(user.nickname) -> user.nickname
            else -> user.mobile
        }
        holder.access.text = access(user)
        holder.itemView.setOnClickListener { listener?.onClick(user.manage_id, user.mobile_password_power) }
    }

    /**
     * Admins by role; users by type: 2 start-end (epoch seconds), 3 one opening, 4 week days
     * ("1,3,0", 0 Sunday) and hours, anything else no limit.
     */
    private fun access(user: UserBean): String = when {
        // The admin role is checked before type, so an admin whose type is 2 still shows the admin
        // label.
        user.is_admin == 1 -> context.getString(R.string.i_am_admin)
        user.is_admin == 2 -> context.getString(R.string.secondary_administrator)
        // Each string time goes through String2Integer and back through Integer2String with the
        // same format code, and the two results are joined with a dash into one range.
        user.type == 2 -> Util.Integer2String(Util.String2Integer(user.start_time, 9), 9) + "-" +
                Util.Integer2String(Util.String2Integer(user.end_time, 9), 9)
        user.type == 3 -> context.getString(R.string.lock_time_type_single)
        // The week-days string and the daily hours are shown raw; day numbers are not turned into
        // names.
        user.type == 4 -> "${user.week_days} ${user.day_start_time}-${user.day_end_time}"
        else -> context.getString(R.string.lock_time_type_forever)
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val header: ImageView = view.findViewById(R.id.header)!!
        val name: TextView = view.findViewById(R.id.tv_name)!!
        val access: TextView = view.findViewById(R.id.tv_access)!!
    }
}
