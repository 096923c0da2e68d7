package com.rennovo.xyyd.bean

/**
 * isEnable is whether the floor may be used (status not "0", or in the user's floors); isChoose is
 * the selection the screens toggle and join by number.
 */
data class LadderControlHolder(
    var text: String,
    var isEnable: Boolean,
    var isChoose: Boolean,
    var number: Int,
)
