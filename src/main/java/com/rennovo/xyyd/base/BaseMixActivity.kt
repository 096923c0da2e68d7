package com.rennovo.xyyd.base

import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.os.Build
import android.widget.Toast
import com.rennovo.xyyd.R
import com.rennovo.xyyd.bean.EncryptBean
import com.rennovo.xyyd.bean.NfcWriteBean
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.NfcUtil
import java.io.IOException

/**
 * Base of the screens that work on both kinds of access card over NFC: MIFARE Classic (M1) cards,
 * whose sectors are locked with the user's key, and CPU cards (ISO 14443-4), which carry one small
 * file while they belong to the user.
 *
 * A screen sets its [NfcListener] first, then calls [initNfc] (again on each resume or before each
 * card job). Each tapped card is told through [NfcListener.idGet] (its id in upper-case hex) and
 * [NfcListener.onReadCardType] ([M1_CARD] or [CPU_CARD]); the card is kept, so the screen may ask
 * the server first and then call one of the card jobs below on the same card. Each job ends in
 * one listener call: the success named with it, or [NfcListener.onError] with an NFC_* code.
 *
 * M1 cards: a sector is "encrypted" when its key A is the user's key (6 bytes, 12 hex); its first
 * block (sector * 4) holds the 16-byte data the server hands out. A plain sector has the transport
 * key FFFFFFFFFFFF. Block numbers are absolute (block 52 is the first block of sector 13).
 *
 * CPU cards: the card is the user's while its master file holds the binary file [CPU_FILE_ID]
 * (16 bytes); encrypting creates and fills it, clearing erases the master file's files.
 */
abstract class BaseMixActivity : BaseActivity() {

    companion object {
        /** The phone has no NFC. */
        const val NFC_NOT_SUPPORT = 1
        /** The card's key is not the one the job needs: already encrypted, or not encrypted. */
        const val NFC_KEY_WRONG = 2
        /** The card is not one of this system's (the user's key does not open it, or another card). */
        const val NFC_CARD_WRONG = 3
        /** The card is neither an M1 nor a CPU card. */
        const val NFC_CARD_TYPE_WRONG = 4
        /** The card was taken away or did not answer. */
        const val NFC_CARD_LOST = 5

        const val M1_CARD = 1
        const val CPU_CARD = 2

        /** Transport key of a plain M1 sector. */
        const val DEFAULT_KEY = "FFFFFFFFFFFF"
        /** Access bits of a plain sector (key A reads and writes everything). */
        const val ACCESS_BITS = "FF078069"
        /** The file a CPU card of the user carries. */
        const val CPU_FILE_ID = "0005"

        private const val SW_OK = "9000"
        /** Answers of a CPU card: the file exists already / the file is not there. */
        private const val SW_FILE_EXISTS = "6A86"
        private const val SW_FILE_EXISTS2 = "6A89"
        private const val SW_FILE_NOT_FOUND = "6A82"
    }

    /** What a card job tells its screen. */
    interface NfcListener {
        /** NFC is on and this screen now receives the cards tapped. */
        fun nfcOn()

        /** [writeDataInSameSectionAndSetSkip] wrote every block. */
        fun nfcFinish()

        /** [readData] read the block: its 16 bytes in upper-case hex. */
        fun readNum(number: String)

        /** A CPU card job ([encryptAndCreateFileToCupCard], [clearCpuCard]) ended; true when done. */
        fun onEncode(isFinish: Boolean)

        /** The kind of the card tapped: [M1_CARD] or [CPU_CARD]. */
        fun onReadCardType(type: Int)

        /** [writeAndEncryptThreeSection] locked every chosen sector. */
        fun encryptFinish()

        /** [clearAllM1Section] or [connectAndClearCpuFile] cleared the card. */
        fun decodeFinish()

        /**
         * The card is plain again. The jobs here tell a cleared card by [decodeFinish] or
         * [onEncode] and a card that was plain already by [NFC_KEY_WRONG], so none calls this.
         */
        fun onCardDecoded()

        /** The id of the card tapped, upper-case hex. */
        fun idGet(id: String)

        /** One of the NFC_* codes. */
        fun onError(code: Int)
    }

    private var listener: NfcListener? = null
    private var nfcAdapter: NfcAdapter? = null
    private var nfcStarted = false
    private var resumedNow = false

    /** The last card tapped, kept for the jobs the screen starts after asking the server. */
    private var tag: Tag? = null
    private var isoDep: IsoDep? = null

    fun setListener(listener: NfcListener) {
        this.listener = listener
    }

    /**
     * Starts taking the cards tapped while this screen is in front. With no NFC the listener gets
     * [NFC_NOT_SUPPORT]; with NFC switched off the user is asked to switch it on.
     */
    fun initNfc() {
        val adapter = try {
            NfcAdapter.getDefaultAdapter(this)
        } catch (e: Exception) {
            null
        }
        if (adapter == null) {
            listener?.onError(NFC_NOT_SUPPORT)
            return
        }
        nfcAdapter = adapter
        if (!adapter.isEnabled) {
            Toast.makeText(this, getString(R.string.nfc_switch_on_first), Toast.LENGTH_SHORT).show()
            return
        }
        nfcStarted = true
        if (resumedNow) enableDispatch()
        listener?.nfcOn()
    }

    private fun enableDispatch() {
        val intent = Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val pending = PendingIntent.getActivity(this, 0, intent, flags)
        try {
            nfcAdapter?.enableForegroundDispatch(this, pending, null, null)
        } catch (e: Exception) {
            LogUtil.i("nfc", "foreground dispatch not enabled: ${e.message}")
        }
    }

    override fun onResume() {
        super.onResume()
        resumedNow = true
        if (nfcStarted) enableDispatch()
    }

    override fun onPause() {
        resumedNow = false
        if (nfcStarted) {
            try {
                nfcAdapter?.disableForegroundDispatch(this)
            } catch (e: Exception) {
                LogUtil.i("nfc", "foreground dispatch not disabled: ${e.message}")
            }
        }
        super.onPause()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        @Suppress("DEPRECATION")
        val newTag = intent?.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG) ?: return
        finishWrite()
        tag = newTag
        onTag(newTag)
    }

    /** Tells the listener of a card: its id, then its kind. */
    private fun onTag(newTag: Tag) {
        tag = newTag
        listener?.idGet(ByteTool.bytesToHex(newTag.id).uppercase())
        val techs = newTag.techList
        when {
            techs.contains(IsoDep::class.java.name) -> listener?.onReadCardType(CPU_CARD)
            techs.contains(MifareClassic::class.java.name) -> listener?.onReadCardType(M1_CARD)
            else -> listener?.onError(NFC_CARD_TYPE_WRONG)
        }
    }

    /** Block content a new M1 card starts with: 16 zero bytes. */
    fun getDefaultNumber(): String = NfcUtil.dataRepair("0")

    // ---------------------------------------------------------------- M1 cards

    /** Opens the last card as an M1 card, or tells the listener why not. */
    private fun openM1(): MifareClassic? {
        finishWrite()
        val t = tag
        if (t == null) {
            listener?.onError(NFC_CARD_LOST)
            return null
        }
        val mc = MifareClassic.get(t)
        if (mc == null) {
            listener?.onError(NFC_CARD_TYPE_WRONG)
            return null
        }
        return try {
            mc.connect()
            mc
        } catch (e: IOException) {
            listener?.onError(NFC_CARD_LOST)
            null
        }
    }

    /**
     * Key A of [key] opens [sector]. A card refuses every command after a failed authentication,
     * so it is connected again then.
     */
    private fun auth(mc: MifareClassic, sector: Int, key: String): Boolean {
        if (mc.authenticateSectorWithKeyA(sector, hex(key))) return true
        mc.close()
        mc.connect()
        return false
    }

    private fun hex(s: String): ByteArray = ByteTool.hexStringToBytes(s) ?: ByteArray(0)

    private fun trailer(key: String): ByteArray = hex(key + ACCESS_BITS + key)

    /** What to tell the listener once the card is let go. */
    private fun tell(what: NfcListener.() -> Unit): () -> Unit = { listener?.what() }

    /**
     * Runs an M1 job on the last card, lets the card go, then tells the listener what the job
     * returned (so the listener may start the next job at once). A card taken away mid-way is
     * told as [NFC_CARD_LOST].
     */
    private fun m1Job(job: (MifareClassic) -> () -> Unit) {
        val mc = openM1() ?: return
        val then = try {
            job(mc)
        } catch (e: IOException) {
            tell { onError(NFC_CARD_LOST) }
        } finally {
            try {
                mc.close()
            } catch (e: IOException) {
            }
        }
        then()
    }

    /** Reads [block] with the user's [key]; the listener gets [NfcListener.readNum]. */
    fun readData(key: String, block: Int) {
        m1Job { mc ->
            if (!auth(mc, mc.blockToSector(block), key)) return@m1Job tell { onError(NFC_CARD_WRONG) }
            val number = ByteTool.bytesToHex(mc.readBlock(block)).uppercase()
            tell { readNum(number) }
        }
    }

    /**
     * Writes each entry's 16 bytes into its block with the user's [key], then tells
     * [NfcListener.nfcFinish]. Sector trailers are never written here. [skip] is the callers'
     * count of leading entries left as they are; these screens pass 0, and every entry is written.
     */
    fun writeDataInSameSectionAndSetSkip(key: String, data: List<NfcWriteBean>, skip: Int) {
        m1Job { mc ->
            for (bean in data.drop(skip)) {
                val sector = mc.blockToSector(bean.section)
                if (bean.section == mc.sectorToBlock(sector) + mc.getBlockCountInSector(sector) - 1 ||
                    !auth(mc, sector, key)) return@m1Job tell { onError(NFC_CARD_WRONG) }
                mc.writeBlock(bean.section, hex(NfcUtil.dataRepair(bean.syncdata)))
            }
            tell { nfcFinish() }
        }
    }

    /**
     * Encrypts the chosen sectors (1 to 15; 0 marks an unused choice): each gets [bean]'s syncdata
     * in its first block and [bean]'s key as its key, then the listener gets
     * [NfcListener.encryptFinish]. Every sector is checked first, so a card that is already
     * encrypted ([NFC_KEY_WRONG]) or another system's ([NFC_CARD_WRONG]) is left as it was.
     */
    fun writeAndEncryptThreeSection(bean: EncryptBean, section1: Int, section2: Int, section3: Int) {
        val sectors = listOf(section1, section2, section3).filter { it != 0 }.distinct()
        m1Job { mc ->
            for (s in sectors) {
                if (!auth(mc, s, DEFAULT_KEY)) {
                    val code = if (auth(mc, s, bean.key)) NFC_KEY_WRONG else NFC_CARD_WRONG
                    return@m1Job tell { onError(code) }
                }
            }
            for (s in sectors) {
                auth(mc, s, DEFAULT_KEY)
                val first = mc.sectorToBlock(s)
                mc.writeBlock(first, hex(NfcUtil.dataRepair(bean.syncdata)))
                mc.writeBlock(first + mc.getBlockCountInSector(s) - 1, trailer(bean.key))
            }
            tell { encryptFinish() }
        }
    }

    /**
     * Clears every sector the user's [key] opens (sectors 1 up): its first block gets the
     * [syncdata] the server hands for a cleared card and its key goes back to the transport key;
     * then the listener gets [NfcListener.decodeFinish]. When no sector opens with [key], the card
     * is plain ([NFC_KEY_WRONG]) or another system's ([NFC_CARD_WRONG]).
     */
    fun clearAllM1Section(key: String, syncdata: String) {
        m1Job { mc ->
            var cleared = 0
            var plain = false
            for (s in 1 until mc.sectorCount) {
                if (auth(mc, s, key)) {
                    val first = mc.sectorToBlock(s)
                    mc.writeBlock(first, hex(NfcUtil.dataRepair(syncdata)))
                    mc.writeBlock(first + mc.getBlockCountInSector(s) - 1, trailer(DEFAULT_KEY))
                    cleared++
                } else if (!plain && auth(mc, s, DEFAULT_KEY)) {
                    plain = true
                }
            }
            when {
                cleared > 0 -> tell { decodeFinish() }
                plain -> tell { onError(NFC_KEY_WRONG) }
                else -> tell { onError(NFC_CARD_WRONG) }
            }
        }
    }

    // ---------------------------------------------------------------- CPU cards

    /** Connects to the last card as a CPU card, or tells the listener why not. */
    private fun openCpu(): IsoDep? {
        isoDep?.let { if (it.isConnected) return it }
        val t = tag
        if (t == null) {
            listener?.onError(NFC_CARD_LOST)
            return null
        }
        val dep = IsoDep.get(t)
        if (dep == null) {
            listener?.onError(NFC_CARD_TYPE_WRONG)
            return null
        }
        return try {
            dep.connect()
            isoDep = dep
            dep
        } catch (e: IOException) {
            listener?.onError(NFC_CARD_LOST)
            null
        }
    }

    /** Sends one APDU (hex) and gives the status word (hex, upper case). */
    private fun apdu(dep: IsoDep, command: String): String {
        val answer = dep.transceive(hex(command))
        val sw = ByteTool.bytesToHex(answer).uppercase()
        LogUtil.i("nfc", "$command -> $sw")
        return if (sw.length >= 4) sw.substring(sw.length - 4) else sw
    }

    private fun selectMf(dep: IsoDep) = apdu(dep, "00A40000023F00")

    private fun selectFile(dep: IsoDep) = apdu(dep, "00A4020002$CPU_FILE_ID")

    /** Runs a CPU card job; a card taken away mid-way is told as [NFC_CARD_LOST]. */
    private fun cpuJob(job: (IsoDep) -> Unit) {
        val dep = openCpu() ?: return
        try {
            job(dep)
        } catch (e: IOException) {
            finishWrite()
            listener?.onError(NFC_CARD_LOST)
        }
    }

    /**
     * Makes the last CPU card the user's: creates the file [CPU_FILE_ID] in its master file and
     * writes [data] (16 bytes, hex; by default the user's id) into it, then tells
     * [NfcListener.onEncode] true. A card that has the file already is [NFC_KEY_WRONG].
     */
    fun encryptAndCreateFileToCupCard(data: String = NfcUtil.dataRepair(
        Integer.toHexString(UserPreference.getInt(UserPreference.USERID, 0)))) {
        cpuJob { dep ->
            if (selectMf(dep) != SW_OK) {
                listener?.onError(NFC_CARD_WRONG)
                return@cpuJob
            }
            // Create a transparent file of 16 bytes that anyone may read and write.
            when (apdu(dep, "80E0${CPU_FILE_ID}07280010F0F0FFFF")) {
                SW_OK -> Unit
                SW_FILE_EXISTS, SW_FILE_EXISTS2 -> {
                    listener?.onError(NFC_KEY_WRONG)
                    return@cpuJob
                }
                else -> {
                    listener?.onError(NFC_CARD_WRONG)
                    return@cpuJob
                }
            }
            if (selectFile(dep) != SW_OK || apdu(dep, "00D6000010" + NfcUtil.dataRepair(data)) != SW_OK) {
                listener?.onError(NFC_CARD_WRONG)
                return@cpuJob
            }
            listener?.onEncode(true)
        }
    }

    /** Erases the master file's files; true when the card took it. */
    private fun eraseCpu(dep: IsoDep): Boolean = selectMf(dep) == SW_OK && apdu(dep, "800E000000") == SW_OK

    /**
     * Takes the user's file off the last CPU card, then tells [NfcListener.onEncode] true. A card
     * without the file is plain already ([NFC_KEY_WRONG]).
     */
    fun clearCpuCard() {
        cpuJob { dep ->
            if (selectMf(dep) != SW_OK) {
                listener?.onError(NFC_CARD_WRONG)
                return@cpuJob
            }
            if (selectFile(dep) == SW_FILE_NOT_FOUND) {
                listener?.onError(NFC_KEY_WRONG)
                return@cpuJob
            }
            if (!eraseCpu(dep)) {
                listener?.onError(NFC_CARD_WRONG)
                return@cpuJob
            }
            listener?.onEncode(true)
        }
    }

    /**
     * Clears the CPU card [cardNum] (the card tapped must be that one, else [NFC_CARD_WRONG]),
     * then tells [NfcListener.decodeFinish].
     */
    fun connectAndClearCpuFile(cardNum: String) {
        val t = tag
        if (t != null && ByteTool.bytesToHex(t.id).uppercase() != cardNum.uppercase()) {
            listener?.onError(NFC_CARD_WRONG)
            return
        }
        cpuJob { dep ->
            if (!eraseCpu(dep)) {
                listener?.onError(NFC_CARD_WRONG)
                return@cpuJob
            }
            listener?.decodeFinish()
        }
    }

    /** Ends the talk with the CPU card; the next job connects anew. */
    fun finishWrite() {
        try {
            isoDep?.close()
        } catch (e: IOException) {
        }
        isoDep = null
    }

    override fun onDestroy() {
        finishWrite()
        super.onDestroy()
    }
}
