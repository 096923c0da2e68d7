// Stand-in for AndroidAutoSize (me.jessyan.autosize): keeps the settings it is given and rescales nothing, so screens lay out as plain Android.
package me.jessyan.autosize

import me.jessyan.autosize.unit.UnitsManager

class AutoSizeConfig private constructor() {
    val unitsManager = UnitsManager()
    private var baseOnWidth = true

    fun setBaseOnWidth(baseOnWidth: Boolean): AutoSizeConfig {
        this.baseOnWidth = baseOnWidth
        return this
    }

    companion object {
        private val INSTANCE = AutoSizeConfig()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
