// Stand-in for AndroidAutoSize (me.jessyan.autosize): which units it would adapt, kept as given.
package me.jessyan.autosize.unit

class UnitsManager {
    private var supportDP = false
    private var supportSP = false
    private var subunits = Subunits.MM

    fun setSupportDP(supportDP: Boolean): UnitsManager {
        this.supportDP = supportDP
        return this
    }

    fun setSupportSP(supportSP: Boolean): UnitsManager {
        this.supportSP = supportSP
        return this
    }

    fun setSupportSubunits(subunits: Subunits): UnitsManager {
        this.subunits = subunits
        return this
    }
}
