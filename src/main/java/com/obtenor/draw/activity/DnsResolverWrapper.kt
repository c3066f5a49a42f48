package com.obtenor.draw.activity

import com.qiniu.android.dns.c
import i.f.a.c.b
import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Arrays
import java.util.Collections

internal class DnsResolverWrapper(private val dnsManager: com.qiniu.android.dns.b) : b {

    override fun a(hostname: String): List<InetAddress> {
        var addresses: Array<InetAddress>?
        try {
            addresses = dnsManager.d(c(hostname))
        } catch (e: IOException) {
            e.printStackTrace()
            throw UnknownHostException(e.message)
        }

        if (addresses == null) {
            throw UnknownHostException("$hostname resolve failed.")
        }

        val rt = ArrayList<InetAddress>()
        Collections.addAll(rt, *Arrays.copyOf(addresses, addresses.size))
        return rt
    }
}
