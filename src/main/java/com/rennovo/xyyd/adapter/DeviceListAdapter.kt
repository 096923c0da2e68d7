/*
 * Binds Device entries to rows of a RecyclerView. Each row shows an avatar chosen by data_type, a
 * name from note with a fallback, a validity text from manageStatus, either a battery icon or an
 * online icon, and a role label for lock devices. Taps and long presses on the row's root frame go
 * to an optional OnItemClickLisenter together with the bound position. onViewRecycled cancels the
 * row's Glide load and restores the placeholder before the holder is reused.
 */
package com.rennovo.xyyd.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.rennovo.xyyd.R
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.utils.Util

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.imageResource

class DeviceListAdapter(var context: Context, var list: MutableList<Device>) : RecyclerView.Adapter<DeviceListAdapter.MyHolder>() {

    // 定义接口
    public interface OnItemClickLisenter {
        /**
         * Receives the tapped row's itemView and its position.
         */
        fun setOnItemClickLisenter(view: View, position: Int)
        /**
         * Receives only the position; the long-press handler reports the event as consumed.
         */
        fun setOnLongClickListener(position: Int)
    }


    // 定义点击事件
    var onItemClickLisenter: OnItemClickLisenter? = null




    // 添加一个设置点击事件的方法
    fun setOnItemClickListener(onItemClickListener: OnItemClickLisenter) {
        // Holds one listener, so each call replaces the one set before.
        this.onItemClickLisenter = onItemClickListener
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        // Passing parent with attachToRoot false lets the row take its layout params from the
        // RecyclerView without being added to it; RecyclerView attaches the row itself.
        var inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(inflater.inflate(R.layout.item_adapter_device, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        // item_adapter_device
        val device = list[position]

        val is_admin = device.is_admin
        val start_time = device.start_time
        val end_time = device.end_time
        val quantity = device.quantity
        val manageStatus = device.manageStatus
        val image = device.image
        // Stores the image under the R.id.imageid key, which stays separate from the untagged slot
        // set further down.
        holder.avatar!!.setTag(R.id.imageid, image)

        // Only data_type 0 loads a remote image. Types 1 and 2 each have their own bundled icon,
        // and every other value falls back to the third icon.
        when(device.data_type){

            0 -> {
                Util.loadServiceRoundImg(holder.avatar!!,device.image, R.mipmap.welcome_icon)
            }
            1 -> {
                Util.loadLocalRes(holder.avatar!!,R.mipmap.add_cardsender,R.mipmap.welcome_icon)
            }
            2 -> {
                Util.loadLocalRes(holder.avatar!!,R.mipmap.add_gateway,R.mipmap.welcome_icon)
            }
            else -> {
                Util.loadLocalRes(holder.avatar!!,R.mipmap.add_lora,R.mipmap.welcome_icon)
            }
        }
        if (!Util.isEmpty(device.image)){
            holder.avatar!!.setTag(device.image)
        }
        // A non-empty note wins for both name views. Otherwise data_type 1 shows title and every
        // other type shows the bluetooth field.
        if (!Util.isEmpty(device.note)){
            holder.name!!.text = device.note
            holder.not_lock_name!!.text = device.note
        } else {
            holder.name!!.text = if (device.data_type != 1) device.bluetooth else device.title
            holder.not_lock_name!!.text = if (device.data_type != 1) device.bluetooth else device.title

        }

        /**
         * 0、1 永久有效
         * 2 按照时间
         * 3 过期
         * 4 未到时间
         * 5 单次
         * */


        when(manageStatus){
            // Statuses 0 and 1 share the same forever text. A status outside 0 to 5 sets no text,
            // so the TextView keeps whatever it last showed.
            0 -> {
                holder.time!!.text = context.getString(R.string.lock_time_type_forever)
            }
            1 -> {
                holder.time!!.text = context.getString(R.string.lock_time_type_forever)
            }
            2 -> {
                // Joins the raw fields with a dash, so a start_time of 08:00 and an end_time of
                // 18:00 display as 08:00-18:00.
                holder.time!!.text = "$start_time-$end_time"
            }
            3 -> {
                holder.time!!.text = context.getString(R.string.out_of_date)
            }
            4 -> {
                holder.time!!.text = context.getString(R.string.not_now)
            }
            5 -> {
                holder.time!!.text = context.getString(R.string.lock_time_type_single)
            }
        }

        holder.time!!.visibility = if(device.lock_id==0){
            View.INVISIBLE
        }else{
            View.VISIBLE

        }

        // Lock types are compared as strings in both one- and two-digit forms, so "5" and "05"
        // match alike. Only lock devices outside types 6, 2 and 5 show a battery icon.
        if (device.data_type==0){
            if (device.big_lock_type == "6"||device.big_lock_type == "06"){
                holder.batteryIV!!.visibility = View.INVISIBLE
                holder.staus!!.visibility = View.VISIBLE
                // An isOnline of 0 shows the offline icon, and any other value shows the online
                // icon.
                holder.staus!!.imageResource = if(device.isOnline==0){
                    R.mipmap.device_off
                }else{
                    R.mipmap.device_on
                }
            }else if (device.big_lock_type == "2"||device.big_lock_type == "02"||device.big_lock_type == "5"||device.big_lock_type == "05"){
                holder.batteryIV!!.visibility = View.INVISIBLE
                holder.staus!!.visibility = View.VISIBLE
                holder.staus!!.imageResource = if(device.isOnline==0){
                    R.mipmap.device_off
                }else{
                    R.mipmap.device_on
                }
            } else {
                holder.batteryIV!!.visibility = View.VISIBLE
                holder.staus!!.visibility = View.INVISIBLE
                // 更改电量UI icon
                if (quantity >= 1) {
                    // quantity is read as a fraction of full charge. For example, 0.6 falls in the
                    // 0.50 to 0.75 band and shows b50, while anything under 0.25 shows b10.
                    holder.batteryIV!!.backgroundResource = R.drawable.b100
                } else if (quantity >= 0.75 && quantity < 1) {
                    holder.batteryIV!!.backgroundResource = R.drawable.b75
                } else if (quantity >= 0.50 && quantity < 0.75) {
                    holder.batteryIV!!.backgroundResource = R.drawable.b50
                } else if (quantity >= 0.25 && quantity < 0.50) {
                    holder.batteryIV!!.backgroundResource = R.drawable.b25
                } else if (quantity >= 0.1 && quantity < 0.25) {
                    holder.batteryIV!!.backgroundResource = R.drawable.b10
                } else if (quantity < 0.1) {
                    holder.batteryIV!!.backgroundResource = R.drawable.b10
                } else {
                    holder.batteryIV!!.backgroundResource = R.drawable.b10
                }
            }


        } else {
            // Devices that are not locks never show a battery icon, only the online or offline
            // status.
            holder.batteryIV!!.visibility = View.INVISIBLE
            holder.staus!!.visibility = View.VISIBLE
            holder.staus!!.imageResource = if(device.isOnline==0){
                R.mipmap.device_off
            }else{
                R.mipmap.device_on
            }
        }



        // Non-lock rows swap to the not_lock_name view and hide the role and time. Lock rows use
        // name and then decide between time and role from is_admin.
        if (device.data_type!=0){

            holder.role!!.visibility = View.GONE
            holder.name!!.visibility = View.INVISIBLE
            holder.not_lock_name!!.visibility = View.VISIBLE
            holder.time!!.visibility = View.INVISIBLE
        } else {
            holder.not_lock_name!!.visibility = View.GONE
            holder.name!!.visibility = View.VISIBLE
            // Only is_admin 0 shows the validity time. A value of 1 shows the admin label, and any
            // other value shows the secondary administrator label in place of the time.
            when(is_admin){
                0 -> {
                    holder.role!!.visibility = View.GONE
                    holder.time!!.visibility = View.VISIBLE
                }
                1 -> {
                    holder.role!!.text = context.getString(R.string.i_am_admin)
                    holder.role!!.visibility = View.VISIBLE
                    holder.time!!.visibility = View.GONE
                }
                else -> {
                    holder.role!!.text = context.getString(R.string.secondary_administrator)
                    holder.role!!.visibility = View.VISIBLE
                    holder.time!!.visibility = View.GONE
                }
            }
        }


        // 注册点击事件
        holder.root!!.setOnClickListener {
            // 调用接口的实现方法
            if (onItemClickLisenter != null) {
                // Passes the position captured when this row was bound, not one looked up at click
                // time.
                onItemClickLisenter!!.setOnItemClickLisenter(holder.itemView,position)
            }
        }
        // Returning true consumes the long press, so no ordinary click fires after it.
        holder.root!!.setOnLongClickListener {
            if (onItemClickLisenter != null) {
                onItemClickLisenter!!.setOnLongClickListener(position)
            }
            true
        }
    }



    /**
     * Maps is_admin 1 to type 11 and every other value to 22. onCreateViewHolder ignores the type
     * and inflates the same layout for both, but RecyclerView keeps a separate recycled pool for
     * each type.
     */
    override fun getItemViewType(position: Int): Int {
        val device = list.get(position)
        return when(device.is_admin){
            1->11 //是admin
            2->22
            else->22 //不是admin
        }

    }

    /**
     * The views are looked up once per inflated row and reused on every later bind of this holder.
     */
    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var avatar = itemView.findViewById<ImageView>(R.id.header)
        var not_lock_name = itemView.findViewById<TextView>(R.id.tv_not_lock_name)
        var name = itemView.findViewById<TextView>(R.id.tv_name)
        var root = itemView.findViewById<FrameLayout>(R.id.fl_root)
        var role = itemView.findViewById<TextView>(R.id.tv_role)
        var time = itemView.findViewById<TextView>(R.id.tv_useTime)
        var back = itemView.findViewById<FrameLayout>(R.id.fl_bg)
        var batteryIV = itemView.findViewById<ImageView>(R.id.iv_battetyL)
        var staus = itemView.findViewById<ImageView>(R.id.iv_staus)
    }

    override fun onViewRecycled(holder: MyHolder) {
        // Clearing the Glide request cancels any pending load, so a late result cannot land on the
        // row after it is rebound to another device.
        Glide.with(context).clear(holder.avatar!!)
        // Resets to the same placeholder the loaders use, so a reused row never shows the previous
        // device's avatar.
        holder.avatar!!.setImageResource(R.mipmap.welcome_icon)
        super.onViewRecycled(holder)
    }


}
