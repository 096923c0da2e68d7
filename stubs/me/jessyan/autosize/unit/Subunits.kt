// Stand-in for AndroidAutoSize (me.jessyan.autosize): the secondary unit it would adapt.
package me.jessyan.autosize.unit

enum class Subunits { MM }
