/*
 * Collects network addresses: the Wi-Fi IPv4 address from WifiManager, the first IPv4 DNS server
 * of a mobile network, and every non-loopback IPv4 address on each interface. printIpInfo calls
 * all three and logs one combined report, using placeholder text for each null result.
 */
package com.rennovo.xyyd.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.text.format.Formatter
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException

object IpUtils {


    private const val TAG = "IPUtils"

    /**
     * 获取手机连接WiFi时的本地IP地址
     */
    fun getWifiIpAddress(context: Context): String? {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // Returns null only when Wi-Fi is off. When Wi-Fi is on but not connected, ipAddress is 0
        // and formats as 0.0.0.0.
        if (!wifiManager.isWifiEnabled) {
            LogUtil.i(TAG, "WiFi is not enabled")
            return null
        }

        val wifiInfo = wifiManager.connectionInfo
        val ipAddress = wifiInfo.ipAddress
        return Formatter.formatIpAddress(ipAddress)
    }

    /**
     * 获取移动网络的DNS服务器IPv4地址
     */
    fun getMobileIpAddress(context: Context): String? {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Returns the first IPv4 DNS server of the first mobile network that has one, which is a
        // resolver address rather than the device's own address.
        val networks = connectivityManager.allNetworks
        for (network in networks) {
            val networkInfo = connectivityManager.getNetworkInfo(network)
            if (networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                val linkProperties = connectivityManager.getLinkProperties(network)
                for (address in linkProperties!!.dnsServers) {
                    if (address is Inet4Address) {
                        return address.hostAddress
                    }
                }
            }
        }
        return null
    }

    /**
     * 获取所有网络接口的IP地址
     */
    fun getAllIpAddresses(): String? {
        try {
            val result = StringBuilder()
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                val addresses = networkInterface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    if (!address.isLoopbackAddress && address is Inet4Address) {
                        result.append(networkInterface.name)
                            .append(": ")
                            .append(address.hostAddress)
                            .append("\n")
                    }
                }
            }
            // Gives an empty string, not null, when no address qualifies; null comes only from a
            // SocketException, which is the only case that makes printIpInfo show its placeholder.
            return result.toString()
        } catch (e: SocketException) {
            LogUtil.e(TAG, "Error getting IP addresses: $e")
        }
        return null
    }

    /**
     * 获取并打印所有IP地址信息
     */
    fun printIpInfo(context: Context) {
        val wifiIp = getWifiIpAddress(context)
        val mobileIp = getMobileIpAddress(context)
        val allIps = getAllIpAddresses()
        val result = StringBuilder()
        // Sections are separated by blank lines, and a null Wi-Fi or mobile result prints "Not
        // connected".
        result.append("WiFi IP: ")
            .append(wifiIp ?: "Not connected")
            .append("\n\n")
        result.append("Mobile IP: ")
            .append(mobileIp ?: "Not connected")
            .append("\n\n")
        result.append("All Network Interfaces:\n")
            .append(allIps ?: "No IP addresses found")
        LogUtil.i("api", "ipInfo == $result")
    }

}
