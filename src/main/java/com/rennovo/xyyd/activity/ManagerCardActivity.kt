/*
 * Shows a user's access credentials under four tabs selected by type. Tabs 1 and 2 list passes
 * filtered from the same getPassList response, tab 3 lists M1 cards and tab 4 lists CPU cards, and
 * both card tabs are paged from the server. All four share one RecyclerView whose adapter is
 * swapped per tab. Pass rows are deleted straight from the swipe menu, while a card row is only
 * deleted after the physical card is tapped on the NFC reader and its number matches. Presenter
 * responses arrive through the view callbacks, which share the activity's list, paging and
 * pending-delete fields.
 */
package com.rennovo.xyyd.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.adapter.CpuCardAdapter
import com.rennovo.xyyd.adapter.CpuCardAdapter2
import com.rennovo.xyyd.adapter.ManagerCardAdapter
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.BaseMixActivity
import com.rennovo.xyyd.bean.CpuCardBean
import com.rennovo.xyyd.bean.MainCardBean
import com.rennovo.xyyd.bean.NfcBean
import com.rennovo.xyyd.bean.NfcWriteBean
import com.rennovo.xyyd.bean.PassBean
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.CpuPresenter
import com.rennovo.xyyd.mvp.presenter.MainCardPresenter
import com.rennovo.xyyd.mvp.presenter.ManagerPresenter
import com.rennovo.xyyd.mvp.presenter.NfcPresenter
import com.rennovo.xyyd.mvp.view.CpuView
import com.rennovo.xyyd.mvp.view.MainCardView
import com.rennovo.xyyd.mvp.view.ManagerView
import com.rennovo.xyyd.mvp.view.NfcView
import com.rennovo.xyyd.utils.AndroidSizeUtil
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.NfcUtil
import com.rennovo.xyyd.utils.Util
import com.rennovo.xyyd.view.MyClassicsFooter
import com.rennovo.xyyd.view.MyClassicsHeader
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import kotlinx.android.synthetic.main.activity_manager_card.*
import kotlinx.android.synthetic.main.layout_dialog_nfc.view.*

import java.math.BigInteger
import java.util.ArrayList

class ManagerCardActivity : BaseMixActivity(),
    ManagerView.View,
    MainCardView.View,
    CpuView.View,
    NfcView.View {

    override fun getLayoutId(): Int {
        return R.layout.activity_manager_card
    }

    /**
     * One adapter per list: adapter serves both pass tabs, adapter3 the M1 list and adapter4 the
     * CPU list. Each is created on its tab's first response and then kept, so switching tabs only
     * re-attaches it.
     */
    var adapter: ManagerCardAdapter? = null
    var adapter3: CpuCardAdapter2? = null
    var adapter4: CpuCardAdapter? = null
    /**
     * Cards picked from the swipe menu for deletion on the M1 and CPU tabs. They stay set after
     * the NFC dialog is cancelled, and idGet uses them to decide whether a tap belongs to a
     * pending delete.
     */
    var deleteCard3: MainCardBean? = null
    var deleteCard4: CpuCardBean? = null
    var dialog: Dialog? = null
    /**
     * Set by idGet when a tapped card's id equals deleteCard4's number; onReadCardType only starts
     * clearing a CPU card while it is true.
     */
    var isCpuCardIdRight = false
    var isDeleteCard = false
    /**
     * Set on each tab switch. The next list response re-attaches that tab's adapter to the shared
     * RecyclerView and clears the flag; otherwise an existing adapter is only notified and the
     * view would keep showing the previous tab's adapter.
     */
    var isNeedRecyclerViewChangeAdapter = false
    var isNfcOptNeed = false
    /**
     * User id read from preferences in initInfo, 0 if none is stored; it is passed with every
     * presenter request.
     */
    var uid = 0
    /**
     * Current page of the paged card lists. Every reload resets it to 1, and load-more increments
     * it before requesting.
     */
    var page = 1
    val pageSize = 25

    var avatar: String? = ""
    var phone: String? = ""
    var name: String? = ""
    /**
     * Pass rows shown on tabs 1 and 2, refilled from scratch by each showPass.
     */
    var mList: ArrayList<PassBean>? = arrayListOf()
    /**
     * Selected tab, 1 to 4. Most handlers and callbacks branch on it, so it must be set before the
     * request whose response it routes.
     */
    var type: Int? = 1
    /**
     * cList and cList4 accumulate pages for tabs 3 and 4: a reload clears them and each response
     * appends its page.
     */
    var cList: ArrayList<MainCardBean>? = arrayListOf()
    var cList4: ArrayList<CpuCardBean>? = arrayListOf()

    /**
     * Presenters are created on first use and attached to this activity in initView before the
     * first request, so each response comes back through the matching view callback below.
     */
    val presenter: ManagerPresenter by lazy {
        ManagerPresenter()
    }

    val presenter3: MainCardPresenter by lazy {
        MainCardPresenter()
    }
    val presenter4: CpuPresenter by lazy {
        CpuPresenter()
    }
    val presenter5 by lazy {
        NfcPresenter()
    }

    /**
     * Row index of a pending swipe delete, or -1. When it is set, showSuccess removes just that
     * row; when it is -1, showSuccess reloads the tab.
     */
    var deletePosition = -1


    /**
     * Pull-to-refresh restarts the current tab at page 1. It empties the tab's list and notifies
     * its adapter before the request, so stale rows are not shown while loading. Load-more only
     * advances page and requests the next one.
     */
    fun initSmart(){
        smartRefresh.setRefreshHeader(MyClassicsHeader(this))
        smartRefresh.setPrimaryColorsId(R.color.white)
        smartRefresh.setEnableLoadMore(true)
        smartRefresh.setRefreshFooter(MyClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale))//设置为拉伸模式
        smartRefresh.setOnRefreshListener { refreshlayout ->
            page = 1
            when (type) {
                3 -> {
                    cList!!.clear()
                    adapter3?.notifyDataSetChanged()
                    getCardList3()
                }
                4 -> {
                    cList4!!.clear()
                    adapter4?.notifyDataSetChanged()
                    presenter4.getCardList(uid, page, pageSize)
                }
                else -> {
                    mList!!.clear()
                    adapter?.notifyDataSetChanged()
                    presenter.getPassList(uid)
                }
            }
            // Ends the header animation after a fixed delay rather than waiting for the response.
            refreshlayout.finishRefresh(1000)
        }
        // page is advanced before the request; the new page is appended by showCardList2 or
        // showCardList.
        smartRefresh.setOnLoadMoreListener { refreshlayout ->
            page++
            when (type) {
                3 -> {
                    getCardList3()
                }
                else -> {
                    presenter4.getCardList(uid, page, pageSize)
                }
            }
            //结束加载
            refreshlayout.finishLoadMore()
        }

    }

    /**
     * Wires the tab header, the add button and the setup steps, then opens on tab 1. initInfo runs
     * first because it loads uid and the profile values that showPass hands to ManagerCardAdapter.
     * The presenters are attached before getPassList so its response has a view to reach.
     */
    override fun initView() {
        extendView(naviView)
        tv_tittle.text = getString(R.string.general2)
        iv_back.setOnClickListener {
            finish()
        }
        // Opens the editor for the current tab: UpdatePasswordNoteActivity with a type extra for
        // the two pass tabs, MainCardActivity for tab 3 and CpuCardActivity otherwise.
        iv_add.setOnClickListener {
            when (type) {
                1 -> {
                    val bundle = Bundle()
                    bundle.putString("type", "manager_card")
                    goPage(UpdatePasswordNoteActivity::class.java, bundle)

                }
                2 -> {
                    val bundle = Bundle()
                    bundle.putString("type", "manager_password")
                    goPage(UpdatePasswordNoteActivity::class.java, bundle)

                }
                3 -> {
                    goPage(MainCardActivity::class.java)
                }
                else -> {
                    goPage(CpuCardActivity::class.java)
                }
            }
        }

        // Each tab handler ignores a click on the already selected tab, restyles the header,
        // clears the list and requests data. Tabs 1 and 2 share mList and the same request and
        // differ only in the filter showPass applies.
        ll_tl.setOnClickListener {
            if (type == 1) {
                return@setOnClickListener
            }
            type = 1
            showCard()
            mList!!.clear()
            adapter?.notifyDataSetChanged()
            presenter.getPassList(uid)
            isNeedRecyclerViewChangeAdapter = true
        }

        ll_forever.setOnClickListener {
            if (type == 2) {
                return@setOnClickListener
            }
            type = 2
            showPwd()
            mList!!.clear()
            adapter?.notifyDataSetChanged()
            isNeedRecyclerViewChangeAdapter = true
            presenter.getPassList(uid)
        }

        ll_single.setOnClickListener {
            if (type == 3) {
                return@setOnClickListener
            }
            type = 3
            showM1()
            // Paged tabs restart at page 1; otherwise the first request would continue from the
            // page last reached on another tab.
            page = 1
            cList!!.clear()
            isNeedRecyclerViewChangeAdapter = true
            getCardList3()
        }

        ll_custom.setOnClickListener {
            if (type == 4) {
                return@setOnClickListener
            }

            // NFC is prepared on entering the CPU tab as well as on each card swipe.
            initNfc()
            type = 4
            showCpu()

            page = 1
            isNeedRecyclerViewChangeAdapter = true
            cList4!!.clear()
            presenter4.getCardList(uid, page, pageSize)
        }


        initInfo()
        iniRecycler()
        initSmart()
        initListener()
        presenter.attachView(this)
        presenter3.attachView(this)
        presenter4.attachView(this)
        presenter5.attachView(this)
        type = 1
        showCard()
        presenter.getPassList(uid)
    }

    /**
     * Registers the NFC callbacks that carry card deletion. For an M1 card, idGet calls
     * getCardKey, showKey starts a read, readNum writes the incremented number and nfcFinish
     * uploads it, and updateSuccess then deletes the card. For a CPU card, idGet sets a flag,
     * onReadCardType clears the card and decodeFinish deletes it.
     */
    private fun initListener() {

        setListener(
            object : NfcListener {
                override fun idGet(id: String) {
                    // Returns when no card has been picked from the list, or none on the current tab
                    // (the pick may be on another tab). In that case a tap only triggers the base
                    // NFC handling.
                    if (deleteCard3 == null && deleteCard4 == null) {
                        return
                    }
                    // On tab 3 the number comes from deleteCard3 and on any other tab from
                    // deleteCard4; if that card is null the tap is ignored. Both sides are
                    // uppercased, so the comparison ignores case.
                    val cardId = when (type) {
                        3 -> {
                            (deleteCard3 ?: return).card_num.uppercase()
                        }
                        else -> {
                            (deleteCard4 ?: return).card_num.uppercase()
                        }
                    }

                    // A match on tab 3 requests the card key, which is answered in showKey; on
                    // other tabs it only sets the flag that onReadCardType checks.
                    if (id.uppercase() == cardId) {
                        when (type) {
                            3 -> {
                                presenter3.getCardKey(uid)
                            }
                            else -> {
                                isCpuCardIdRight = true
                            }
                        }
                    } else {
                        // A match from an earlier delete must not let this card be cleared.
                        isCpuCardIdRight = false
                        Toast.makeText(
                            this@ManagerCardActivity,
                            getString(R.string.card_wrong), Toast.LENGTH_SHORT
                        ).show()
                    }

                }

                // Only for tab 3. The number is parsed as hex and increased by one, and leading
                // zeros are lost: "1f" gives 31 + 1 = 32, written "20". A string that is not hex
                // throws NumberFormatException. The result goes through NfcUtil.dataRepair, is
                // kept in syncDataAfterAdd for nfcFinish and becomes the first entry's syncdata.
                // datas is filled by showKey, so nothing is written before a key has arrived.
                override fun readNum(number: String) {
                    if (type != 3) return
                    LogUtil.i("api", "number == $number")
                    val tempNum = number.toBigInteger(16).add(BigInteger.ONE).toString(16)
                        .uppercase()
                    if (datas.isNotEmpty()) {
                        syncDataAfterAdd = NfcUtil.dataRepair(tempNum)
                        datas[0].syncdata = syncDataAfterAdd
                        writeDataInSameSectionAndSetSkip(key, datas, 0)
                    }


                }

                // Uploads syncDataAfterAdd for deleteCard3, so it relies on readNum having run for
                // this card; deleteCard3 must be non-null here or the !! throws.
                override fun nfcFinish() {
                    if (type == 3) {
                        presenter5.updateCheckData(uid, deleteCard3!!.card_num!!, syncDataAfterAdd)
                    }

                }

                override fun onEncode(isFinish: Boolean) {

                }

                // Only NFC_CARD_WRONG is shown to the user; other codes are ignored here.
                override fun onError(code: Int) {
                    if (code == NFC_CARD_WRONG) {
                        Toast.makeText(
                            this@ManagerCardActivity,
                            getString(R.string.not_your_card), Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onReadCardType(type: Int) {
                    if (this@ManagerCardActivity.type == 4) {
                        if (isCpuCardIdRight) {
                            if (type == CPU_CARD) {
                                connectAndClearCpuFile(deleteCard4!!.card_num)
                            }
                        }
                    }
                }

                override fun onCardDecoded() {

                }

                // Ends a CPU delete: it closes the NFC dialog, calls finishWrite, then asks the
                // server to delete deleteCard4 by id.
                override fun decodeFinish() {
                    if (type == 4) {
                        if (dialog != null) {
                            dialog!!.dismiss()
                        }
                        finishWrite()
                        presenter4.deleteCard(uid, deleteCard4!!.id)
                    }
                }

                override fun encryptFinish() {

                }

                override fun nfcOn() {

                }

            }
        )
    }

    /**
     * Requests the current page of M1 cards; the answer arrives in showCardList2.
     */
    private fun getCardList3() {
        presenter3.m1List(uid, page, pageSize)
    }

    /**
     * The display name falls back to the nickname when the real name is empty.
     */
    private fun initInfo() {
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        name = UserPreference.getString(UserPreference.REALNAME, "")

        if (Util.isEmpty(name))
            name = UserPreference.getString(UserPreference.NICKNAME, "")
        phone = UserPreference.getString(UserPreference.MOBILE, "")
        avatar = UserPreference.getString(UserPreference.AVATAR, "")
    }

    /**
     * The menu creator reads type when a row's menu is built, so the item height follows the tab:
     * 82dp on tab 4 and 74dp otherwise.
     */
    private fun iniRecycler() {
        recyclerView.setSwipeMenuCreator { _, rightMenu, _ ->

            val width = AndroidSizeUtil.dp2px(this, 80f)

            val deleteItem = SwipeMenuItem(this)
                .setBackground(R.color.red)
                .setText(getString(R.string.reset))
                .setTextColor(Color.WHITE)
                .setTextSize(18)
                .setWidth(width)

            when (type) {
                3 -> {
                    deleteItem.setHeight(AndroidSizeUtil.dp2px(this, 74f))
                }
                4 -> {
                    deleteItem.setHeight(AndroidSizeUtil.dp2px(this, 82f))
                }
                else -> {
                    deleteItem.setHeight(AndroidSizeUtil.dp2px(this, 74f))
                }
            }


            // This replaces the reset text set in the builder, so the item shows the delete
            // string.
            deleteItem.setText(getString(R.string.delete))

            rightMenu.addMenuItem(deleteItem)
        }


        // The swipe action works differently per tab. On tabs 3 and 4 it only records the card and
        // opens the NFC dialog, and the request waits for a matching tap. On the pass tabs it
        // deletes at once and shows a progress dialog that showSuccess or showError cancels. A
        // position outside the list ends the click.
        recyclerView.setSwipeMenuItemClickListener { menuBridge ->
            menuBridge.closeMenu()
            val adapterPosition = menuBridge.adapterPosition
            // Kept for showSuccess, which removes this row once the server confirms.
            deletePosition = adapterPosition
            when (type) {
                3 -> {
                    if (cList!!.isEmpty() || adapterPosition >= cList!!.size) return@setSwipeMenuItemClickListener
                    deleteCard3 = cList!![adapterPosition]
                    initNfc()
                    isDeleteCard = true
                    isNfcOptNeed = true
                    showNfcDialog()
                }


                4 -> {
                    if (cList4!!.isEmpty() || adapterPosition >= cList4!!.size) return@setSwipeMenuItemClickListener
                    deleteCard4 = cList4!![adapterPosition]
                    initNfc()
                    showNfcDialog()

                }
                else -> {
                    if (mList!!.isEmpty() || adapterPosition >= mList!!.size) return@setSwipeMenuItemClickListener
                    val bean = mList!![adapterPosition]
                    presenter.deletePass(uid, bean.manager_id)
                    showProgressDialog("")
                }
            }

        }

    }


    /**
     * The dialog is built once and reused. Its cancel button only dismisses it and the picked card
     * stays set, so a later tap of that card still matches in idGet.
     */
    fun showNfcDialog() {
        if (dialog == null) {
            dialog = Dialog(this, R.style.TransparentDialog)
            val view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_nfc, null)

            view.tv_cancel.setOnClickListener {
                dialog!!.dismiss()
            }
            dialog!!.setContentView(view)
            dialog!!.show()
        } else {
            dialog!!.show()
        }
    }

    /**
     * The pass list is not paged: each response replaces mList with the rows for the selected tab,
     * and load-more is switched off.
     */
    override fun showPass(list: MutableList<PassBean>) {
        mList!!.clear()

        list.forEach {
            if (type == 1) {
                // Tab 1 keeps passes of type 3 and tab 2 keeps type 1. passType passes the same value
                // to the adapter.
                if (it.type == 3) {
                    mList!!.add(it)
                }

            }
            if (type == 2) {
                if (it.type == 1) {
                    mList!!.add(it)
                }

            }
        }

        if (mList!!.isEmpty()) {
            iv_list_empty.visibility = View.VISIBLE
        } else {
            iv_list_empty.visibility = View.GONE
        }

        smartRefresh.setEnableLoadMore(false)

        val passType = if (type == 1) {
            3
        } else {
            1
        }

        // The adapter is created over mList itself, so later changes to mList appear through
        // notify calls; after that, only the pass type is updated.
        if (adapter == null) {
            adapter = ManagerCardAdapter(
                this, mList!!, avatar!!,
                name!!, phone!!, passType
            )
            recyclerView.adapter = this.adapter
            recyclerView.layoutManager = LinearLayoutManager(
                this, LinearLayoutManager.VERTICAL,
                false
            )
        } else {
            if (isNeedRecyclerViewChangeAdapter) {
                isNeedRecyclerViewChangeAdapter = false
                recyclerView.adapter = adapter
            }
            recyclerView.layoutManager = LinearLayoutManager(
                this, LinearLayoutManager.VERTICAL,
                false
            )
            adapter!!.setTypeAndNotify(passType)

        }

    }

    /**
     * With no recorded row, the current tab is reloaded from page 1. Its list is cleared first, so
     * the append in showCardList2 or showCardList does not duplicate rows.
     */
    override fun showSuccess(msg: String) {
        cancelProgressDialog()
        if (deletePosition != -1) {
            when (type) {
                3 -> {
                    cList!!.removeAt(deletePosition)
                    adapter3?.notifyItemRemoved(deletePosition)
                }
                4 -> {
                    cList4!!.removeAt(deletePosition)
                    adapter4?.notifyItemRemoved(deletePosition)
                }
                else -> {
                    mList!!.removeAt(deletePosition)
                    adapter?.notifyItemRemoved(deletePosition)
                }

            }
            // Reset so that the next success reloads the tab instead of removing a row.
            deletePosition = -1
        } else {
            page  = 1
            when (type) {
                3 -> {
                    cList!!.clear()
                    adapter3?.notifyDataSetChanged()
                    getCardList3()
                }
                4 -> {
                    cList4!!.clear()
                    adapter4?.notifyDataSetChanged()
                    presenter4.getCardList(uid, page, pageSize)
                }
                else -> {
                    mList!!.clear()
                    adapter?.notifyDataSetChanged()
                    presenter.getPassList(uid)
                }
            }
        }

    }

    /**
     * Reloads the M1 list from page 1, clearing it first so its rows are not appended twice.
     */
    override fun deleteSuccess() {
        page = 1
        cList!!.clear()
        adapter3?.notifyDataSetChanged()
        getCardList3()
    }

    override fun notifySuccess() {
    }

    override fun cardType(isOut: String) {
    }

    override fun handleData(bean: NfcBean) {
    }

    /**
     * Shared by the M1 delete steps: showKey sets key and datas, readNum sets syncDataAfterAdd,
     * and nfcFinish sends it.
     */
    var datas = arrayListOf<NfcWriteBean>()
    var key = ""
    var syncDataAfterAdd = ""
    /**
     * Stores the key that readNum later writes with. It resets datas to one NfcWriteBean for 52
     * holding getDefaultNumber(), then reads 52 with the key; readNum fills in that entry's
     * syncdata.
     */
    override fun showKey(key: String) {
        this.key = key
        datas.clear()
        datas.add(NfcWriteBean(52, getDefaultNumber()))
        readData(key, 52)
    }

    /**
     * Once the server's current_page reaches last_page, a first page with rows shows the
     * no-more-data footer, an empty first page disables load-more, and any later page shows
     * no-more-data. For example, current_page 1 of last_page 3 keeps load-more on. Rows are
     * appended, so callers clear cList before requesting page 1.
     */
    override fun showCardList2(list: BaseList<MainCardBean>) {

        if (list.current_page >= list.last_page) {
            if (page == 1) {
                if (list.data.isNotEmpty()) {
                    smartRefresh.setNoMoreData(true)
                } else {
                    smartRefresh.setEnableLoadMore(false)
                }
            } else {
                smartRefresh.setNoMoreData(true)
            }

        } else {
            smartRefresh.setEnableLoadMore(true)

        }

        cList!!.addAll(list.data)

        if (cList!!.isEmpty()) {
            iv_list_empty.visibility = View.VISIBLE
        } else {
            iv_list_empty.visibility = View.GONE
        }

        if (adapter3 == null) {
            adapter3 = CpuCardAdapter2(this, cList!!)
            recyclerView.adapter = adapter3
            recyclerView.layoutManager = LinearLayoutManager(
                this, RecyclerView.VERTICAL,
                false
            )
        } else {
            if (isNeedRecyclerViewChangeAdapter) {
                isNeedRecyclerViewChangeAdapter = false
                recyclerView.adapter = adapter3
            }

            recyclerView.layoutManager = LinearLayoutManager(
                this, RecyclerView.VERTICAL,
                false
            )
            adapter3!!.notifyDataSetChanged()
        }
    }

    /**
     * Uses the same paging and adapter handling as showCardList2, for the CPU list in cList4 and
     * adapter4.
     */
    override fun showCardList(list: BaseList<CpuCardBean>) {

        if (list.current_page >= list.last_page) {

            if (page == 1) {
                if (list.data.isNotEmpty()) {
                    smartRefresh.setNoMoreData(true)
                } else {
                    smartRefresh.setEnableLoadMore(false)
                }
            } else {
                smartRefresh.setNoMoreData(true)
            }

        } else {
            smartRefresh.setEnableLoadMore(true)

        }

        cList4!!.addAll(list.data)

        if (cList4!!.isEmpty()) {
            iv_list_empty.visibility = View.VISIBLE
        } else {
            iv_list_empty.visibility = View.GONE
        }

        if (adapter4 == null) {
            adapter4 = CpuCardAdapter(this, cList4!!)
            recyclerView.adapter = adapter4
            recyclerView.layoutManager = LinearLayoutManager(
                this, RecyclerView.VERTICAL,
                false
            )
        } else {
            if (isNeedRecyclerViewChangeAdapter) {
                isNeedRecyclerViewChangeAdapter = false
                recyclerView.adapter = adapter4
            }

            recyclerView.layoutManager = LinearLayoutManager(
                this, RecyclerView.VERTICAL,
                false
            )
            adapter4!!.notifyDataSetChanged()
        }
    }

    override fun showCode(code: Int, time: String) {
    }

    override fun showLockAesKeys(keys: List<String>) {
    }

    /**
     * Continues an M1 delete after the sync data upload: it closes the dialog and deletes
     * deleteCard3 by id, which must still be set.
     */
    override fun updateSuccess() {
        if (dialog != null) {
            dialog!!.dismiss()
        }
        presenter3.m1Delete(uid, deleteCard3!!.id)
    }

    override fun showOrder(order: Int) {

    }

    override fun writeData(bean: NfcBean, order: Int) {

    }

    override fun showCardData(data: NfcBean) {

    }

    override fun showCheckDataStatus(status: Int) {
    }

    /**
     * After the base handling, shows the message and closes any progress dialog opened by a pass
     * delete.
     */
    override fun showError(msg: String) {

        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        cancelProgressDialog()
    }

    override fun initIntentData(intent: Intent) {
    }

    /**
     * Reloads the current tab from page 1 on return, but only when
     * MyApp.isDataChangeNeedUpdateList is set. The flag is cleared first, so one change causes one
     * reload.
     */
    override fun onRestart() {
        super.onRestart()
        if (MyApp.isDataChangeNeedUpdateList) {
            MyApp.isDataChangeNeedUpdateList = false
            page = 1
            when (type) {
                3 -> {
                    cList!!.clear()
                    adapter3?.notifyDataSetChanged()
                    getCardList3()
                }
                4 -> {
                    cList4!!.clear()
                    adapter4?.notifyDataSetChanged()
                    presenter4.getCardList(uid, page, pageSize)
                }
                else -> {
                    mList!!.clear()
                    adapter?.notifyDataSetChanged()
                    presenter.getPassList(uid)
                }
            }
        }
    }

    /**
     * Selected-tab style: a 16sp bold label with its indicator visible. The hide variants use 14sp
     * regular and INVISIBLE, which keeps the indicator's space so the header does not shift.
     */
    private fun showTL() {
        tv_tl.textSize = 16f
        tv_tl.typeface = Typeface.DEFAULT_BOLD
        v_tl.visibility = View.VISIBLE
    }

    private fun hideTL() {
        tv_tl.textSize = 14f
        tv_tl.typeface = Typeface.DEFAULT
        v_tl.visibility = View.INVISIBLE
    }

    private fun showF() {
        tv_forever.textSize = 16f
        tv_forever.typeface = Typeface.DEFAULT_BOLD
        v_forever.visibility = View.VISIBLE
    }

    private fun hideF() {
        tv_forever.textSize = 14f
        tv_forever.typeface = Typeface.DEFAULT
        v_forever.visibility = View.INVISIBLE
    }

    private fun showS() {
        tv_single.textSize = 16f
        tv_single.typeface = Typeface.DEFAULT_BOLD
        v_single.visibility = View.VISIBLE
    }

    private fun hideS() {
        tv_single.textSize = 14f
        tv_single.typeface = Typeface.DEFAULT
        v_single.visibility = View.INVISIBLE
    }

    private fun hideC() {
        tv_custom.textSize = 14f
        tv_custom.typeface = Typeface.DEFAULT
        v_custom.visibility = View.INVISIBLE
    }

    private fun showC() {
        tv_custom.textSize = 16f
        tv_custom.typeface = Typeface.DEFAULT_BOLD
        v_custom.visibility = View.VISIBLE
    }

    /**
     * Each of these four helpers selects one tab header and resets the other three. They only
     * change style, so callers also set type and load data.
     */
    private fun showCard() {
        showTL()
        hideC()
        hideS()
        hideF()
    }

    private fun showPwd() {
        hideTL()
        hideC()
        hideS()
        showF()
    }

    private fun showM1() {
        hideTL()
        hideC()
        showS()
        hideF()
    }

    private fun showCpu() {
        hideTL()
        showC()
        hideS()
        hideF()
    }
}
