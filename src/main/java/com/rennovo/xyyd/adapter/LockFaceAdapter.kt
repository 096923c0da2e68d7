/*
 * Turns FaceBean face records into RecyclerView rows, each with the scan-face icon, a label of the
 * id2 string followed by face_id, and a remote tag. There is one view type and no click handling,
 * so rows only display data from the caller's list.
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

import org.jetbrains.anko.imageResource

/**
 * A lock's faces, by face_id; remote faces (is_remote not 0) are marked as such.
 */
class LockFaceAdapter(var context: Context, var list: MutableList<FaceBean>) : RecyclerView.Adapter<LockFaceAdapter.MyHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return MyHolder(inflater.inflate(R.layout.item_adapter_lock_face, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val face = list[position]
        holder.header.imageResource = R.mipmap.scan_face
        holder.name.text = context.getString(R.string.id2) + face.face_id
        // For local faces the tag is set to an empty string rather than hidden; it is set on every
        // bind, so a holder recycled from a remote face does not keep the tag.
        holder.remote.text = if (face.is_remote != 0) context.getString(R.string.face_remote) else ""
    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val header: ImageView = view.findViewById(R.id.header)!!
        val name: TextView = view.findViewById(R.id.tv_name)!!
        val remote: TextView = view.findViewById(R.id.tv_remote)!!
    }
}
