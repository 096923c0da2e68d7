package com.rennovo.xyyd.base

import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.rennovo.xyyd.R
import com.rennovo.xyyd.bean.NfcWriteBean
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.NfcUtil

/**
 * Base of the screens that read and write MIFARE Classic (M1) cards over the phone's NFC.
 * [initNfc] turns on reader mode while the screen is in front (it is turned off in onPause, so a
 * screen calls it again on resume). A card laid on the phone is reported by [NfcListener.idGet]
 * with its UID in upper-case hex and kept, so that [readData] and [writeDataInSameSectionAndSetSkip]
 * work on it while it stays on the phone. "section" in these calls is the absolute block number
 * (52 is block 0 of sector 13); the sector is unlocked with the 6-byte key A given in hex.
 * Results and faults go to the listener set by [setListener], on the main thread.
 */
abstract class BaseNfcActivity : BaseActivity() {

    interface NfcListener {
        /** One of [NFC_NOT_SUPPORT], [NFC_KEY_WRONG], [NFC_CARD_WRONG], [NFC_CARD_TYPE_WRONG]. */
        fun onError(code: Int)

        /** A write has ended: true when every block was written. */
        fun onEncode(isFinish: Boolean)

        /** Reader mode is on: the phone is waiting for a card. */
        fun nfcOn()

        /** Every block of a write is on the card. */
        fun nfcFinish()

        /** A card was laid on the phone; [id] is its UID in hex. */
        fun idGet(id: String)

        /** The block asked for by [readData], as 32 hex characters. */
        fun readNum(number: String)
    }

    /** The phone has no NFC. */
    val NFC_NOT_SUPPORT = 1
    /** The card could not be read or written: a bad key, the card taken away, or no card laid on the phone yet. */
    val NFC_KEY_WRONG = 2
    /** The key does not open the card's sector: the card is not one of this system's. */
    val NFC_CARD_WRONG = 3
    /** The card is no MIFARE Classic card. */
    val NFC_CARD_TYPE_WRONG = 4

    private var listener: NfcListener? = null
    private var adapter: NfcAdapter? = null
    private var tag: Tag? = null

    fun setListener(listener: NfcListener) {
        this.listener = listener
    }

    fun initNfc() {
        if (!NfcUtil.hasNfc(this)) {
            // Posted, so that it reaches the listener a screen or its fragment sets right after
            // this call.
            Handler(Looper.getMainLooper()).post { listener?.onError(NFC_NOT_SUPPORT) }
            return
        }
        adapter = NfcAdapter.getDefaultAdapter(this)
        if (!adapter!!.isEnabled) {
            Toast.makeText(this, getString(R.string.nfc_turn_on), Toast.LENGTH_SHORT).show()
        }
        adapter!!.enableReaderMode(this, { found -> runOnUiThread { onCard(found) } },
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null)
        listener?.nfcOn()
    }

    override fun onPause() {
        super.onPause()
        adapter?.disableReaderMode(this)
    }

    private fun onCard(found: Tag) {
        tag = found
        listener?.idGet(ByteTool.bytesToHex(found.id).uppercase())
    }

    /** Reads block [section] of the card on the phone with [key] and hands it to readNum. */
    fun readData(key: String, section: Int) {
        var data: ByteArray? = null
        val error = onCardBlocks(key, listOf(section)) { card, _ -> data = card.readBlock(section) }
        if (error != 0) listener?.onError(error) else listener?.readNum(ByteTool.bytesToHex(data!!))
    }

    /**
     * Writes each entry's syncdata (32 hex characters) into its block of the card on the phone,
     * unlocking the sector with [key] (the blocks lie in one sector). [skip] tells the writes of
     * one screen apart (2 for a write straight after the server's answer, 0 after a readData);
     * the writing itself is the same for every value. On success onEncode(true) and nfcFinish
     * follow, else onEncode(false) and onError.
     */
    fun writeDataInSameSectionAndSetSkip(key: String, data: List<NfcWriteBean>, skip: Int) {
        val error = onCardBlocks(key, data.map { it.section }) { card, i ->
            card.writeBlock(data[i].section, ByteTool.hexStringToBytes(data[i].syncdata))
        }
        listener?.onEncode(error == 0)
        if (error != 0) listener?.onError(error) else listener?.nfcFinish()
    }

    /**
     * Connects to the kept card and, for each of [blocks], unlocks its sector with [key] and runs
     * [work] with the block's index in the list; gives 0, or the fault.
     */
    private fun onCardBlocks(key: String, blocks: List<Int>, work: (MifareClassic, Int) -> Unit): Int {
        val found = tag ?: return NFC_KEY_WRONG
        val card = MifareClassic.get(found) ?: return NFC_CARD_TYPE_WRONG
        val keyBytes = ByteTool.hexStringToBytes(key)
        if (keyBytes == null || keyBytes.size != 6) return NFC_KEY_WRONG
        return try {
            card.connect()
            for ((i, block) in blocks.withIndex()) {
                if (!card.authenticateSectorWithKeyA(card.blockToSector(block), keyBytes)) return NFC_CARD_WRONG
                work(card, i)
            }
            0
        } catch (e: Exception) {
            NFC_KEY_WRONG
        } finally {
            try { card.close() } catch (e: Exception) { }
        }
    }
}
