/*
 * Sustituto del lector (el dispositivo): hace su lado del enlace tal como lo define
 * MuseLink.kt, para el ejemplo y las pruebas. Espera el anuncio UDP, se conecta y saluda,
 * envía la orientación y guarda en una carpeta lo que le llega.
 */
package stubs

import java.io.DataInputStream
import java.io.File
import java.io.EOFException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64

class StandInReader(private val folder: File) {
    lateinit var socket: Socket
    private lateinit var input: DataInputStream
    private val icon = arrayOfNulls<ByteArray>(4)
    private var icons = 0
    private var frames = 0

    /** Espera el anuncio `MUSEPHONE1 <puerto>` en UDP 7789 y se conecta a quien lo envió. */
    fun findPhone(timeoutMs: Int = 10_000): StandInReader {
        val packet = DatagramPacket(ByteArray(64), 64)
        DatagramSocket(null).use { udp ->
            udp.reuseAddress = true
            udp.soTimeout = timeoutMs
            udp.bind(InetSocketAddress(7789))
            udp.receive(packet)
        }
        val (magic, port) = String(packet.data, 0, packet.length).split(" ")
        check(magic == "MUSEPHONE1") { "anuncio desconocido: $magic" }
        return connect(packet.address, port.toInt())
    }

    fun connect(host: InetAddress, port: Int, greeting: String = "MUSEMAP1\n"): StandInReader {
        folder.mkdirs()
        socket = Socket(host, port).apply { soTimeout = 10_000 }
        input = DataInputStream(socket.getInputStream())
        socket.getOutputStream().write(greeting.toByteArray())
        return this
    }

    /** Paquete: etiqueta, longitud en 4 bytes little-endian y el contenido. */
    fun send(tag: Char, payload: ByteArray) {
        val header = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put(tag.code.toByte()).putInt(payload.size)
        socket.getOutputStream().write(header.array() + payload)
    }

    fun sendYaw(degrees: Float) = send('Y', ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(degrees).array())

    /** Lee una trama y la guarda en la carpeta; `null` cuando la conexión termina. */
    fun receive(): Pair<Char, ByteArray>? {
        val header = ByteArray(5)
        val payload: ByteArray
        try {
            input.readFully(header)
            payload = ByteArray(ByteBuffer.wrap(header, 1, 4).order(ByteOrder.LITTLE_ENDIAN).int)
            input.readFully(payload)
        } catch (exception: EOFException) {
            return null
        }

        val tag = header[0].toInt().toChar()
        if (tag == 'J') {
            File(folder, "frame${++frames}.jpg").writeBytes(payload)
        } else {
            val line = String(payload)
            println("lector: $line")
            File(folder, "log.txt").appendText(line + "\n")
            if (line.startsWith("nav.icon=")) {
                val (index, chunk) = line.removePrefix("nav.icon=").split(":", limit = 2)
                icon[index.toInt()] = Base64.getDecoder().decode(chunk)
                if (index == "3") {
                    // P4: los bits ya son filas de 96 píxeles, el más significativo primero.
                    File(folder, "icon${++icons}.pbm").writeBytes("P4\n96 96\n".toByteArray() + icon.reduce { a, b -> a!! + b!! }!!)
                }
            }
        }
        return tag to payload
    }
}
