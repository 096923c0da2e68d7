/*
 * Stateless validators for phone-number, email and money-amount strings, using a length check and
 * regular expressions.
 */
package com.rennovo.xyyd.utils

import java.util.regex.Pattern

object PhoneUtil {
    /**
     * 判断手机号
     */
    fun isPhone(phone: String): Boolean {
        // Only length and the absence of '@' are checked, so any string of 11 or more characters
        // without '@' passes, digits or not.
        return phone.length >= 11 && !phone.contains("@")
    }

    /**
     * 判断邮箱
     */
    fun isMail(mail: String): Boolean {
        val p: Pattern =
            Pattern.compile("[a-zA-Z0-9]+@[a-zA-Z0-9]+\\.[a-zA-Z0-9]+")
        return p.matcher(mail).matches()
    }

    /**
     * 判断金额
     */
    fun isPrice(price: String): Boolean {
        var price = price
        if (!price.contains(".")) price = "$price.00"
        val doublePattern = "\\d{1,10}(\\.\\d{1,2})?$"
        var p: Pattern = Pattern.compile(doublePattern)
        // For example, "12" and "12.5" match, while "12.345" does not.
        return p.matcher(price).matches()
    }
}
