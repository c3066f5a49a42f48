/*
 * Resolves a hostname with the wrapped resolver, passing the hostname as a c instance, and copies
 * the returned array into a mutable list.
 */
package com.obtenor.board.activity

import com.qiniu.android.dns.c

import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Collections

internal class DnsResolverAdapter(private val resolver: com.qiniu.android.dns.b) : i.f.a.c.b {
    @Throws(UnknownHostException::class)
    override fun a(hostname: String): List<InetAddress?> {
        val addresses: Array<InetAddress>?
        try {
            addresses = resolver.d(c(hostname))
        } catch (e: IOException) {
            e.printStackTrace()
            throw UnknownHostException(e.message)
        }
        // A null result also becomes UnknownHostException, so callers never get null; an empty
        // array gives an empty list.
        if (addresses == null) {
            throw UnknownHostException("$hostname resolve failed.")
        }
        val ips: MutableList<InetAddress?> = ArrayList()
        Collections.addAll(ips, *addresses)
        return ips
    }

}
