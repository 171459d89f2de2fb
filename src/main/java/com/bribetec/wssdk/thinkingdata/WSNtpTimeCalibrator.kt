/*
 * Fetches network time over NTP via UDP once per process and hands the corrected timestamp to
 * ThinkingAnalyticsSDK.calibrateTime. start runs a daemon thread that tries the servers in order.
 * requestServer sends a 48-byte client packet and times the exchange, and
 * calibratedTimeMillisFromPacket checks the reply and applies the NTP offset formula. The first
 * server whose reply passes every check wins; if none does, calibration is skipped.
 */
package com.bribetec.wssdk.thinkingdata

import android.os.SystemClock
import android.util.Log
import cn.thinkingdata.analytics.ThinkingAnalyticsSDK
import com.bribetec.wssdk.ws
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

object WSNtpTimeCalibrator {
    private const val NTP_PORT = 123
    private const val NTP_PACKET_SIZE = 48
    private const val NTP_CLIENT_MODE_HEADER: Byte = 0x1B
    private const val NTP_MODE_SERVER = 4
    private const val NTP_RECEIVE_TIME_OFFSET = 32
    private const val NTP_TRANSMIT_TIME_OFFSET = 40
    /**
     * Seconds from the NTP epoch (1900) to the Unix epoch (1970).
     */
    private const val NTP_UNIX_EPOCH_OFFSET_SECONDS = 2_208_988_800L
    /**
     * Scale of the 32-bit fraction field of an NTP timestamp.
     */
    private const val TWO_POW_32 = 4_294_967_296L
    private const val SOCKET_TIMEOUT_MS = 1500
    private const val MAX_ROUND_TRIP_MS = 3_000L
    private const val MAX_OFFSET_MS = 24L * 60L * 60L * 1000L

    private val started = AtomicBoolean(false)
    private val defaultServers = listOf(
        "time.apple.com",
        "time.windows.com",
        "time.nist.gov",
        "time.google.com",
    )

    fun start() {
        // Only the first caller, even under a race, starts the thread; the flag is never reset, so
        // a failed run is not retried.
        if (!started.compareAndSet(false, true)) return
        Thread({
            requestCalibratedTimeMillis(defaultServers)?.let { calibratedTimestamp ->
                ThinkingAnalyticsSDK.calibrateTime(calibratedTimestamp)
                Log.i(ws.TAG, "WSNtpTimeCalibrator.calibrateTime success timestamp=$calibratedTimestamp")
            } ?: Log.w(ws.TAG, "WSNtpTimeCalibrator.calibrateTime skipped")
        }, "WSNtpTimeCalibrator").apply {
            // As a daemon, the thread does not keep the process alive while blocked on the socket.
            isDaemon = true
            start()
        }
    }

    /**
     * All times are Unix milliseconds; any failed check returns null so the caller moves on to the
     * next server.
     */
    internal fun calibratedTimeMillisFromPacket(
        packet: ByteArray,
        requestTimeMillis: Long,
        responseTimeMillis: Long,
        maxRoundTripMillis: Long = MAX_ROUND_TRIP_MS,
        maxOffsetMillis: Long = MAX_OFFSET_MS,
    ): Long? {
        if (packet.size < NTP_PACKET_SIZE) return null

        // Mode is the low three bits of byte 0; stratum 0 and values above 15 are rejected.
        val mode = packet[0].toInt() and 0x07
        val stratum = packet[1].toInt() and 0xFF
        if (mode != NTP_MODE_SERVER || stratum !in 1..15) return null

        val receiveTimeMillis = readNtpTimestampMillis(packet, NTP_RECEIVE_TIME_OFFSET) ?: return null
        val transmitTimeMillis = readNtpTimestampMillis(packet, NTP_TRANSMIT_TIME_OFFSET) ?: return null
        // The server must not send its reply before receiving the request.
        if (transmitTimeMillis < receiveTimeMillis) return null

        // Example: request 1000, server receive 1600, server transmit 1610, response 1210 gives a
        // round trip of 210 - 10 = 200.
        val roundTripMillis = (responseTimeMillis - requestTimeMillis) -
            (transmitTimeMillis - receiveTimeMillis)
        if (roundTripMillis < 0 || roundTripMillis > maxRoundTripMillis) return null

        val offsetMillis =
            ((receiveTimeMillis - requestTimeMillis) + (transmitTimeMillis - responseTimeMillis)) / 2
        if (abs(offsetMillis) > maxOffsetMillis) return null

        return responseTimeMillis + offsetMillis
    }

    private fun requestCalibratedTimeMillis(servers: List<String>): Long? {
        // Servers are tried in order; a lookup failure or timeout is logged and the next server is
        // tried.
        for (server in servers) {
            try {
                val sample = requestServer(server)
                val calibratedTimestamp = calibratedTimeMillisFromPacket(
                    packet = sample.packet,
                    requestTimeMillis = sample.requestTimeMillis,
                    responseTimeMillis = sample.responseTimeMillis,
                )
                if (calibratedTimestamp != null) {
                    Log.i(
                        ws.TAG,
                        "WSNtpTimeCalibrator.accept server=$server rtt=${sample.responseTimeMillis - sample.requestTimeMillis}ms",
                    )
                    return calibratedTimestamp
                }
            } catch (throwable: Exception) {
                Log.w(ws.TAG, "WSNtpTimeCalibrator.request failed server=$server", throwable)
            }
        }
        return null
    }

    private fun requestServer(server: String): NtpSample {
        // use closes the socket whether the exchange returns or throws.
        DatagramSocket().use { socket ->
            socket.soTimeout = SOCKET_TIMEOUT_MS
            val address = InetAddress.getByName(server)
            val request = ByteArray(NTP_PACKET_SIZE)
            request[0] = NTP_CLIENT_MODE_HEADER

            val requestTimeMillis = System.currentTimeMillis()
            val requestElapsedMillis = SystemClock.elapsedRealtime()
            writeNtpTimestampMillis(request, NTP_TRANSMIT_TIME_OFFSET, requestTimeMillis)

            socket.send(DatagramPacket(request, request.size, address, NTP_PORT))

            val response = ByteArray(NTP_PACKET_SIZE)
            // A reply shorter than 48 bytes leaves zeros in the buffer, which
            // readNtpTimestampMillis treats as a missing timestamp.
            socket.receive(DatagramPacket(response, response.size))
            val responseElapsedMillis = SystemClock.elapsedRealtime()
            // The response time adds monotonic elapsed time to one wall-clock reading, so a clock
            // change during the exchange cannot distort the round trip.
            val responseTimeMillis = requestTimeMillis + (responseElapsedMillis - requestElapsedMillis)
            return NtpSample(
                packet = response,
                requestTimeMillis = requestTimeMillis,
                responseTimeMillis = responseTimeMillis,
            )
        }
    }

    /**
     * Reads 32 bits of seconds since 1900 and a 32-bit fraction; an all-zero field counts as
     * unset, and times before 1970 are rejected.
     */
    private fun readNtpTimestampMillis(packet: ByteArray, offset: Int): Long? {
        val ntpSeconds = readUnsignedInt(packet, offset)
        val ntpFraction = readUnsignedInt(packet, offset + 4)
        if (ntpSeconds == 0L && ntpFraction == 0L) return null

        val seconds = ntpSeconds - NTP_UNIX_EPOCH_OFFSET_SECONDS
        if (seconds < 0) return null

        // Adding half of 2^32 rounds to the nearest millisecond: fraction 0x80000000 gives (2^31 *
        // 1000 + 2^31) / 2^32 = 500.
        val millis = (ntpFraction * 1_000 + TWO_POW_32 / 2) / TWO_POW_32
        return seconds * 1_000 + millis
    }

    /**
     * Big-endian; each byte is masked to 0..255 and the result kept in a Long so values above 2^31
     * stay positive.
     */
    private fun readUnsignedInt(packet: ByteArray, offset: Int): Long {
        return ((packet[offset].toLong() and 0xFF) shl 24) or
            ((packet[offset + 1].toLong() and 0xFF) shl 16) or
            ((packet[offset + 2].toLong() and 0xFF) shl 8) or
            (packet[offset + 3].toLong() and 0xFF)
    }

    private fun writeNtpTimestampMillis(packet: ByteArray, offset: Int, unixMillis: Long) {
        val seconds = unixMillis / 1_000 + NTP_UNIX_EPOCH_OFFSET_SECONDS
        // Example: 1500 ms gives seconds 1 plus the epoch offset and fraction 500 * 2^32 / 1000 =
        // 2147483648.
        val fraction = ((unixMillis % 1_000) * TWO_POW_32) / 1_000
        writeUnsignedInt(packet, offset, seconds)
        writeUnsignedInt(packet, offset + 4, fraction)
    }

    /**
     * Writes the low 32 bits big-endian; toByte keeps the low 8 bits of each shifted value.
     */
    private fun writeUnsignedInt(packet: ByteArray, offset: Int, value: Long) {
        packet[offset] = (value ushr 24).toByte()
        packet[offset + 1] = (value ushr 16).toByte()
        packet[offset + 2] = (value ushr 8).toByte()
        packet[offset + 3] = value.toByte()
    }

    /**
     * One exchange: the raw reply plus the local send and receive times that
     * calibratedTimeMillisFromPacket needs.
     */
    private data class NtpSample(
        val packet: ByteArray,
        val requestTimeMillis: Long,
        val responseTimeMillis: Long,
    )
}
