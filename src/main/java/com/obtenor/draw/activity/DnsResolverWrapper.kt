/*
 * Adapts a qiniu DnsManager to the qiniu HTTP Dns interface, so every hostname lookup goes through
 * that manager and comes back as a list.
 */
package com.obtenor.draw.activity

import com.qiniu.android.dns.Domain
import com.qiniu.android.http.Dns
import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Arrays
import java.util.Collections

internal class DnsResolverWrapper(private val dnsManager: com.qiniu.android.dns.DnsManager) : Dns {

    override fun lookup(hostname: String): List<InetAddress> {
        var addresses: Array<InetAddress>?
        try {
            addresses = dnsManager.queryInetAdress(Domain(hostname))
        } catch (e: IOException) {
            e.printStackTrace()
            throw UnknownHostException(e.message)
        }

        // A null result also counts as a failed lookup.
        if (addresses == null) {
            throw UnknownHostException("$hostname resolve failed.")
        }

        val rt = ArrayList<InetAddress>()
        Collections.addAll(rt, *Arrays.copyOf(addresses, addresses.size))
        return rt
    }
}
