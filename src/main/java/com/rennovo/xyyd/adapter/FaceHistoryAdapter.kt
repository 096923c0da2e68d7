/*
 * Shows each face's photo, note and id, and a tap passes that FaceBean to the listener; with no
 * listener set, taps do nothing.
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
import com.rennovo.xyyd.bean.FaceBean
import com.rennovo.xyyd.utils.Util

/**
 * The faces the user uploaded: photo, note and id; a tap reports the face.
 */
class FaceHistoryAdapter(var context: Context, var list: MutableList<FaceBean>) : RecyclerView.Adapter<FaceHistoryAdapter.MyHolder>() {

    interface ItemClickListener {
        fun onClick(face: FaceBean)
    }

    /**
     * Set once through setListener; a later call replaces it.
     */
    private var listener: ItemClickListener? = null

    fun setListener(listener: ItemClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(inflater.inflate(R.layout.item_adapter_face_history, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val face = list[position]
        // Loaded as a rectangle, unlike the round avatars in the other adapters, with scan_face as
        // the placeholder.
        Util.loadServiceRectangleImg(holder.header, face.face_img, R.mipmap.scan_face)
        holder.name.text = face.note
        // The id2 text is followed directly by face_id, with no separator added.
        holder.id.text = context.getString(R.string.id2) + face.face_id
        // Passes the bean bound to this row, not its position.
        holder.itemView.setOnClickListener { listener?.onClick(face) }
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val header: ImageView = view.findViewById(R.id.header)!!
        val name: TextView = view.findViewById(R.id.tv_name)!!
        val id: TextView = view.findViewById(R.id.tv_id)!!
    }
}
