// Stand-in for the SmartRefreshLayout library: how a header or footer moves while pulled.
package com.scwang.smartrefresh.layout.constant

enum class SpinnerStyle { Scale }
