package com.rennovo.xyyd.fragment

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rennovo.xyyd.R
import com.rennovo.xyyd.activity.BluetoothActivity
import com.rennovo.xyyd.adapter.ItemAdapter
import com.rennovo.xyyd.base.BaseFragment
import com.rennovo.xyyd.bean.ItemBean

/**
 * The functions tab of BluetoothActivity: the lock's menu (the user's or the admin's list, which the
 * activity hands over through getItem) as a grid; a tap goes to BluetoothActivity.dealAct.
 */
class FunctionFragment : BaseFragment() {

    companion object {
        fun getInstance(): FunctionFragment = FunctionFragment()
    }

    var adapter: ItemAdapter? = null

    override fun getLayoutId(): Int = R.layout.fragment_function

    override fun initView() {
        (requireActivity() as BluetoothActivity).getItem()
    }

    /**
     * Before the view exists this does nothing: initView asks the activity for the list again.
     */
    fun setItem(itemList: ArrayList<ItemBean>) {
        val recycler = view?.findViewById<RecyclerView>(R.id.recycler) ?: return
        if (adapter == null || adapter!!.list !== itemList) {
            adapter = ItemAdapter(requireActivity(), itemList)
            adapter!!.setListener(object : ItemAdapter.ItemClickListener {
                override fun onClick(type: Int) {
                    (requireActivity() as BluetoothActivity).dealAct(type)
                }
            })
            recycler.layoutManager = GridLayoutManager(requireActivity(), 3)
            recycler.adapter = adapter
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }
}
