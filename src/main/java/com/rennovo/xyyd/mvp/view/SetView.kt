/*
 * Covers a lock's settings. The presenter loads a Device by manage_id, sends one setting value at
 * a time for a mac_id, uploads the lock's sync data and sets a LoRa id. The view shows the Device
 * and LockInfo frames tagged with the setting type, and gets the lock's answer through callback.
 */
package com.rennovo.xyyd.mvp.view

import com.rennovo.xyyd.base.IBaseView
import com.rennovo.xyyd.base.IPresenter
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.bean.json.LockInfo

interface SetView {

    interface View : IBaseView {

        fun showSet(device: Device)

        /**
         * type tells which setting the frames are for; opentype is the value that was set.
         */
        fun showDta(data: List<LockInfo>, type: Int, opentype: Int)

        fun callback(setType: Int, result: Int, value: Int)
    }

    interface Presenter : IPresenter<View> {
        fun lockInfo(uid: Int, manage_id: Int)
        fun lockSet(uid: Int, mac_id: String)
        fun uploadLockData(uid: Int, mac_id: String, lock_id: Int, syncData: String)
        fun passageway(uid: Int, mac_id: String, value: Int)
        fun doubleAuth(uid: Int, mac_id: String, value: Int)
        fun preventOpen(uid: Int, mac_id: String, value: Int)
        fun cardEncryption(uid: Int, mac_id: String, value: Int)
        fun setVolume(uid: Int, mac_id: String, type: Int)
        fun setDirection(uid: Int, mac_id: String, value: Int)
        fun setLanguage(uid: Int, mac_id: String, type: Int)
        fun setAllowReset(uid: Int, mac_id: String, type: Int)
        fun setCallBack(uid: Int, mac_id: String, setType: Int, result_Type: Int, value: Int)
        /**
         * Addressed by lock_id, not mac_id, unlike the one-value setters.
         */
        fun setLora(uid: Int, lock_id: Int, lora_id: String)
    }
}
