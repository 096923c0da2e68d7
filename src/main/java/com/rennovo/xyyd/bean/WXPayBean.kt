/*
 * Groups needPay and payMoney integers with a nested PayBean payload.
 */
package com.rennovo.xyyd.bean

data class WXPayBean (
    var needPay: Int,
    var payData: PayBean,
    var payMoney: Int
){

}
