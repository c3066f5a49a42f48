/*
 * Sends one DNS query over UDP for the host of a URL read from app resources and classifies the
 * reply. query builds the message with writeQuery and writeDomainName, sends it to port 53 of the
 * given server and receives into a 1024-byte buffer. It then hands that buffer to parseAnswers,
 * which walks it with skipName. The outcome is a status code in DnsQueryResult plus the elapsed
 * time, which the finally block records on every return path.
 */
package com.huawei.hms.framework.network.core.monitor.netdiag;

import android.content.Context;
import android.os.SystemClock;

import com.huawei.hms.framework.common.IoUtils;
import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.framework.network.context.ContextProvider;
import com.huawei.hms.framework.network.restclient.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;

public class UdpDnsQuery {
    // each label is written as its length followed by its bytes, ended by a zero byte
    private void writeDomainName(DataOutputStream dataOutputStream, String domain) throws IOException {
        for (String label : domain.split("\\.")) {
            dataOutputStream.writeByte((byte) label.length());
            dataOutputStream.write(label.getBytes(Charset.forName("UTF-8")));
        }
        dataOutputStream.writeByte(0);
    }

    public DnsQueryResult query(String dnsServer) {
        Context context = ContextProvider.getContext();
        DnsQueryResult dnsQueryResult = new DnsQueryResult();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        byte[] buffer = new byte[1024];
        // The input stream wraps the same array that receive later fills, so parseAnswers reads
        // the reply from its first byte without any copy.
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buffer);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        long elapsedRealtime = SystemClock.elapsedRealtime();
        DatagramSocket datagramSocket = null;
        try {
            datagramSocket = new DatagramSocket();
            // A reply that does not arrive within 3000 ms raises SocketTimeoutException, which is
            // reported as status 2.
            datagramSocket.setSoTimeout(3000);
            URL url;
            try {
                url = new URL(context.getString(R.string.netdiag_domain));
            } catch (Throwable e) {
                Logger.v("UdpDnsQuery", "DEFAULT_DOMAIN_NAME failed: " + e);
                // This early return leaves the status unset, but the finally block still records
                // its total time and closes the socket.
                return dnsQueryResult;
            }
            writeQuery(dataOutputStream, url.getHost());
            InetAddress byName = InetAddress.getByName(dnsServer);
            datagramSocket.send(new DatagramPacket(byteArrayOutputStream.toByteArray(), byteArrayOutputStream.size(), byName, 53));
            datagramSocket.receive(new DatagramPacket(buffer, 1024));
            // Status 0 means every answer was a four-byte A record; status 3 means parsing stopped
            // at an answer of another kind.
            if (parseAnswers(dataInputStream)) {
                dnsQueryResult.setStatus(0);
            } else {
                dnsQueryResult.setStatus(3);
            }
            return dnsQueryResult;
        } catch (SocketTimeoutException e) {
            Logger.v("UdpDnsQuery", " UdpDnsQuery timeout");
            dnsQueryResult.setStatus(2);
            return dnsQueryResult;
        } catch (IOException e) {
            Logger.v("UdpDnsQuery", " UdpDnsQuery fail");
            dnsQueryResult.setStatus(1);
            return dnsQueryResult;
        } finally {
            long totalTime = SystemClock.elapsedRealtime() - elapsedRealtime;
            dnsQueryResult.setTotalTime(totalTime);
            Logger.v("UdpDnsQuery", "  Status: " + dnsQueryResult.getStatus() + "   TotalTime: " + totalTime);
            if (datagramSocket != null) {
                datagramSocket.close();
            }
            IoUtils.closeSecure(dataOutputStream);
            IoUtils.closeSecure(dataInputStream);
        }
    }

    /**
     * Reads a length byte, skips that many bytes, and stops after the zero byte that ends the
     * name. Compression pointers are not followed, so it serves the question name and answer names
     * that do not start with a pointer.
     */
    private void skipName(DataInputStream dataInputStream) throws IOException {
        while (true) {
            byte readByte = dataInputStream.readByte();
            Logger.v("UdpDnsQuery", "labelLength" + readByte);
            dataInputStream.skip((long) readByte);
            if (readByte == (byte) 0) {
                return;
            }
        }
    }

    // header: id, recursion desired flag, one question; then the question for an A record of class IN
    private void writeQuery(DataOutputStream dataOutputStream, String domain) throws IOException {
        // The id is fixed at 1, and after the single question the answer, authority and additional
        // counts are all zero.
        dataOutputStream.writeShort(1);
        dataOutputStream.writeShort(256);
        dataOutputStream.writeShort(1);
        dataOutputStream.writeShort(0);
        dataOutputStream.writeShort(0);
        dataOutputStream.writeShort(0);
        writeDomainName(dataOutputStream, domain);
        dataOutputStream.writeShort(1);
        dataOutputStream.writeShort(1);
        dataOutputStream.flush();
    }

    // true only if every answer is an A record with a four-byte address
    private boolean parseAnswers(DataInputStream dataInputStream) throws IOException {
        // Skips the id, flags and question count, reads the answer count, then skips the authority
        // and additional counts and the echoed question's name, type and class, leaving the stream
        // at the first answer.
        dataInputStream.skip(2);
        dataInputStream.skip(2);
        dataInputStream.skip(2);
        int answerCount = dataInputStream.readShort();
        dataInputStream.skip(2);
        dataInputStream.skip(2);
        skipName(dataInputStream);
        dataInputStream.skip(2);
        dataInputStream.skip(2);
        int[] addresses = new int[answerCount];
        for (int i = 0; i < answerCount; i++) {
            // mark and reset peek at the first byte without consuming it, so skipName still sees
            // the length byte when the name is not a pointer.
            dataInputStream.mark(1);
            byte firstByte = dataInputStream.readByte();
            dataInputStream.reset();
            // a compressed name is a two-byte pointer
            if ((firstByte & 192) == 192) {
                dataInputStream.skip(2);
            } else {
                skipName(dataInputStream);
            }
            // Each answer then holds a type, a class that is skipped, a four-byte TTL that is read
            // and ignored, and the data length.
            short type = dataInputStream.readShort();
            dataInputStream.skip(2);
            dataInputStream.readInt();
            short dataLength = dataInputStream.readShort();
            if (type == 1 && dataLength == 4) {
                addresses[i] = dataInputStream.readInt();
            } else {
                dataInputStream.skip((long) dataLength);
                return false;
            }
        }
        // With an answer count of zero the loop never runs, and the reply still counts as a
        // success.
        return true;
    }
}
