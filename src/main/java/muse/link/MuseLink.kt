/*
 * Runs a TCP server for one reader at a time and a UDP beacon, and pushes navigation frames to the
 * connected reader. A reader must open with a magic header, and only then does it replace the
 * previous connection. postNavigation hands each update to a single handler thread, which writes
 * config frames (turn icons, text fields, north heading) and then a JPEG with a position arrow. A
 * per-connection daemon thread reads the reader's packets and stores its yaw with a timestamp for
 * currentYaw. Every frame in either direction is a tag byte, a 4-byte little-endian length and a
 * payload. startAndCheckConnected (through ensureStarted) must run before any thread exists.
 */
package muse.link

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import util.fail
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

/**
 * Enlace con el lector Muse. Escucha el puerto 7788, se anuncia por UDP mientras
 * nadie está conectado y envía la guía de navegación junto con la foto, sobre la
 * que dibuja la flecha localmente.
 */
object MuseLink {
    /**
     * The server binds this port on all addresses, and the beacon body advertises it.
     */
    private const val PORT = 7788
    private const val BEACON_PORT = 7789
    /**
     * Applies only while the magic header is read; afterwards the timeout is set to 0 so the yaw
     * reader can block indefinitely.
     */
    private const val HEADER_TIMEOUT_MS = 3_000
    /** Tamaño máximo de un paquete entrante del lector. */
    private const val MAX_INCOMING = 64
    /** Calidad JPEG de cada fotograma dibujado. */
    private const val JPEG_QUALITY = 62

    /**
     * Compared as a 9-character string, trailing newline included, against the first bytes of each
     * connection.
     */
    private const val TCP_MAGIC = "MUSEMAP1\n"
    private const val BEACON_MAGIC = "MUSEPHONE1"

    private const val TAG = "MuseLink"

    /** Máxima antigüedad de una orientación para que todavía se considere válida. */
    private const val YAW_FRESH_MS = 500L

    /**
     * With a sleep before each round, a 10 s window gives about five broadcast rounds.
     */
    private const val BEACON_INTERVAL_MS = 2_000L
    private const val BEACON_WINDOW_MS = 10_000L

    /**
     * 'C' frames carry key=value text and 'J' frames carry a JPEG; FIELD (unit separator) joins
     * the text fields of the nav frame.
     */
    private const val TAG_CFG = 'C'
    private const val TAG_JPG = 'J'
    private const val FIELD = "\u001F"

    /** Lado, en píxeles, de la imagen que se envía al lector. */
    private const val TARGET = 464

    /**
     * A single looper thread serializes frame writes and the posted acceptClient and disconnect
     * calls.
     */
    private val handlerThread = HandlerThread("muse-link").apply { start() }
    private val handler = Handler(handlerThread.looper)

    /**
     * Compared by identity in readYaw, so a stale reader thread ending cannot drop a newer
     * connection.
     */
    private var client: Socket? = null

    /** Lado de escritura de la conexión; `null` si no hay lector conectado. */
    @Volatile private var output: OutputStream? = null

    /** Último par tipo|modificador cuyos iconos ya se enviaron. */
    private var lastRoute: String? = null

    /** Orientación recibida del lector, en grados, y cuándo llegó. */
    @Volatile private var yaw: Float = 0f
    /**
     * Starts at 0, so currentYaw normally yields null until the first Y packet is stored.
     */
    @Volatile private var yawTimestamp: Long = 0L

    /** Hasta cuándo se anuncia el teléfono por UDP. */
    @Volatile private var beaconWindowEnd: Long = 0L

    /**
     * Guarded by the object's monitor; runServer clears it on exit, so a later ensureStarted
     * starts the server and a beacon thread again.
     */
    private var serverThread: Thread? = null
    private var beaconThread: Thread? = null

    /**
     * Set on the caller's thread and cleared in sendNavigation's finally, so at most one update
     * waits in or runs on the handler.
     */
    @Volatile
    private var sending = false

    /**
     * Used by toJpeg, which fills the arrow white and then outlines it with strokePaint.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0x10, 0xB9, 0x81)
        style = Paint.Style.STROKE
        strokeWidth = 5f
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * Arranca los hilos de red, reabre el anuncio UDP durante un rato y devuelve
     * si ya hay un lector conectado.
     */
    fun startAndCheckConnected(context: Context): Boolean {
        ensureStarted(context)
        // Reopens the broadcast window; runBeacon notices it after its current 2 s sleep.
        beaconWindowEnd = SystemClock.elapsedRealtime() + BEACON_WINDOW_MS
        // acceptClient is posted, so a reader whose header just matched may not count yet.
        return output != null
    }

    fun postNavigation(
        image: ByteArray, instruction: String, distance: String, roadName: String,
        maneuverType: String, maneuverModifier: String, bearing: Double,
    ) {
        // When updates arrive faster than encoding and sending, the extra ones are dropped instead
        // of queued.
        if (sending) return // hay un envío en curso: este se descarta

        sending = true
        handler.post { sendNavigation(maneuverType, maneuverModifier, distance, instruction, roadName, bearing, image) }
    }

    private fun sendNavigation(
        maneuverType: String, maneuverModifier: String, distance: String, instruction: String,
        roadName: String, bearing: Double, image: ByteArray,
    ) {
        try {
            // Returning here still runs finally, which clears sending.
            if (output == null) return

            // Los iconos solo se reenvían cuando cambia la maniobra.
            val route = "$maneuverType|$maneuverModifier"

            // acceptClient resets lastRoute, so each new reader receives the icons once.
            if (route != lastRoute) {
                // Produces four frames with payloads "nav.icon=0:<base64>" through
                // "nav.icon=3:<base64>".
                renderTurnIcons(maneuverType, maneuverModifier).forEachIndexed { index, chunk ->
                    writeFrame(TAG_CFG, "nav.icon=$index:$chunk".toByteArray())
                }
                // Stored only after all four writes succeed, so a failed write makes the icons go
                // out again next time.
                lastRoute = route
            }

            // The fixed field order is distance, instruction, road name, "EntreCuadras"; each
            // field is sanitized before joining.
            val cfg = "nav=" + listOf(distance, instruction, roadName, "EntreCuadras").joinToString(FIELD) { it.sanitize() }
            writeFrame(TAG_CFG, cfg.toByteArray())

            // Brings any bearing into [0, 360): -30 gives (-30 + 360) % 360 = 330, and 725 gives
            // (5 + 360) % 360 = 5.
            val north = ((bearing % 360.0) + 360.0) % 360.0
            // Locale.ROOT keeps a dot as the decimal mark, e.g. "nav.north=330.0".
            writeFrame(TAG_CFG, "nav.north=${"%.1f".format(Locale.ROOT, north)}".toByteArray())
            writeFrame(TAG_JPG, toJpeg(image))
        } catch (exception: Exception) {
            Log.w(TAG, "envío: ${exception.message}")
            disconnect()
        } finally { sending = false }
    }

    /** Sustituye la conexión actual por la del lector recién aceptado. */
    private fun acceptClient(socket: Socket) {
        // Closing the previous socket also ends its yaw thread, whose read then fails.
        disconnect()
        client = socket
        output = socket.getOutputStream()
        lastRoute = null
    }

    fun disconnect() {
        runCatching { client?.close() }
        client = null
        output = null
    }

    /** Acepta lectores que se presenten con [TCP_MAGIC]; el resto se cierra. */
    private fun runServer() {
        try {
            // reuseAddress is set before bind so the port can be rebound soon after an earlier
            // server socket closed.
            ServerSocket().use { server ->
                server.reuseAddress = true
                server.bind(InetSocketAddress(PORT))

                // Loops until accept throws; then the outer catch logs and finally clears
                // serverThread.
                while (true) {
                    val socket = server.accept()

                    try {
                        socket.tcpNoDelay = true
                        socket.soTimeout = HEADER_TIMEOUT_MS

                        val magic = ByteArray(TCP_MAGIC.length)
                        var read = 0

                        // Stops after 9 bytes or at end of stream; a short read gives a shorter
                        // string, and the socket is closed.
                        while (read < magic.size) {
                            val n = socket.getInputStream().read(magic, read, magic.size - read)
                            if (n < 0) break
                            read += n
                        }

                        if (String(magic, 0, read) != TCP_MAGIC) {
                            socket.close()
                        } else {
                            Log.i(TAG, "Muse conectado desde ${socket.inetAddress.hostAddress}")
                            socket.soTimeout = 0
                            // The yaw thread starts before acceptClient runs; its cleanup still
                            // checks client identity.
                            startYawThread(socket)

                            // Posted so that swapping client and output is ordered with the sends
                            // on the handler.
                            handler.post { acceptClient(socket) }
                        }
                    } catch (exception: Exception) {
                        runCatching { socket.close() }
                    }
                }
            }
        } catch (exception: Exception) {
            Log.w(TAG, "puerto $PORT: ${exception.message}")
        } finally { synchronized(this) { serverThread = null } }
    }

    /** Difunde el anuncio por todas las interfaces activas mientras no haya conexión y no haya vencido el plazo. */
    private fun runBeacon() {
        val body = "$BEACON_MAGIC $PORT".toByteArray()

        while (true) {
            try {
                // Sleeps first and keeps sleeping while a reader is connected or the window has
                // ended, so the first packet goes out 2 s after the window opens.
                do {
                    Thread.sleep(BEACON_INTERVAL_MS)
                } while (output != null || SystemClock.elapsedRealtime() > beaconWindowEnd)

                DatagramSocket().use { socket ->
                    socket.broadcast = true

                    for (networkInterface in NetworkInterface.getNetworkInterfaces().iterator()) {
                        if (networkInterface.isUp && !networkInterface.isLoopback) {
                            for (address in networkInterface.interfaceAddresses) {
                                // Addresses without a broadcast address, such as IPv6 ones, are
                                // skipped.
                                val broadcast = address.broadcast ?: continue
                                // A failing send on one address does not stop the others.
                                runCatching { socket.send(DatagramPacket(body, body.size, broadcast, BEACON_PORT)) }
                            }
                        }
                    }
                }
            } catch (exception: InterruptedException) { return } catch (exception: Exception) { Log.w(TAG, "anuncio: ${exception.message}") }
        }
    }

    /** Lee los paquetes del lector y guarda la orientación que llega en los de tipo `Y`. */
    private fun readYaw(socket: Socket) {
        try {
            val input = DataInputStream(socket.getInputStream())
            val header = ByteArray(5)

            while (true) {
                input.readFully(header)

                // Little-endian length: bytes 04 00 00 00 give 4, and a top byte of 0x80 or more
                // gives a negative value.
                val length = (header[1].toInt() and 0xff) or
                    ((header[2].toInt() and 0xff) shl 8) or
                    ((header[3].toInt() and 0xff) shl 16) or
                    ((header[4].toInt() and 0xff) shl 24)

                // Lengths outside 0..64 end the reader, and finally then disconnects this socket.
                if (length < 0 || length > MAX_INCOMING) return

                val payload = ByteArray(length)
                input.readFully(payload)

                // Other packets are read in full and ignored, which keeps the stream aligned on
                // headers.
                if (header[0] == 'Y'.code.toByte() && length == 4) {
                    yaw = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).float
                    yawTimestamp = SystemClock.elapsedRealtime()
                }
            }
        } catch (exception: Exception) {
            // La lectura termina cuando se cierra la conexión.
        } finally { handler.post { if (client === socket) disconnect() } }
    }

    fun startYawThread(socket: Socket): Thread =
        Thread({ readYaw(socket) }, "muse-yaw").apply {
            // A daemon thread does not keep the process alive.
            isDaemon = true
            start()
        }

    @Suppress("UNUSED_PARAMETER")
    @Synchronized
    fun ensureStarted(context: Context) {
        // Together with @Synchronized, repeated calls do nothing while the server thread exists.
        if (serverThread != null) return

        serverThread = Thread(::runServer, "muse-server").apply {
            isDaemon = true
            start()
        }

        beaconThread = Thread(::runBeacon, "muse-beacon").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Returns whether the task was queued, not whether the reader got nav.end; it runs after any
     * pending send.
     */
    fun endNavigation(): Boolean = handler.post(::sendNavEnd)

    /** Avisa al lector del fin de la navegación y cierra la conexión. */
    private fun sendNavEnd() {
        // Write failures are ignored so that disconnect always runs.
        runCatching { if (output != null) writeFrame(TAG_CFG, "nav.end".toByteArray()) }

        disconnect()
    }

    /** Trama: etiqueta, longitud en 4 bytes little-endian y el contenido. */
    @Throws(IOException::class)
    fun writeFrame(tag: Char, payload: ByteArray) {
        // Reads the volatile once, so a concurrent disconnect cannot null it between the check and
        // the writes.
        val out = output

        if (out != null) {
            val length = payload.size
            // A 300-byte payload (0x12C) gives the header tag, 0x2C, 0x01, 0x00, 0x00.
            out.write(
                byteArrayOf(
                    tag.code.toByte(), length.toByte(), (length shr 8).toByte(),
                    (length shr 16).toByte(), (length shr 24).toByte(),
                ),
            )
            out.write(payload)
            out.flush()
            return
        }

        fail("sin conexión")
    }

    /** Orientación del lector, o `null` si hace rato que no llega. */
    fun currentYaw(): Float? =
        if (SystemClock.elapsedRealtime() - yawTimestamp < YAW_FRESH_MS) yaw else null

    /**
     * The range covers FIELD and newlines, so text cannot add fields; trimming comes before the
     * cut to 150 characters.
     */
    private fun String.sanitize() = replace(Regex("[\\u0000-\\u001f]"), " ").trim().take(150)

    /**
     * Draws a triangle with its tip 18 px above the point, its base 6 px below and 34 px wide,
     * rotated clockwise by degrees about that point; 0 points up.
     */
    private fun Canvas.drawArrowHead(paint: Paint, tipX: Float, tipY: Float, degrees: Float) {
        save()
        rotate(degrees, tipX, tipY)

        val path = Path()
        path.moveTo(tipX, tipY - 18f)
        path.lineTo(tipX + 17f, tipY + 6f)
        path.lineTo(tipX - 17f, tipY + 6f)
        path.close()
        drawPath(path, paint)

        restore()
    }

    /**
     * Dibuja el icono de la maniobra en 96×96, lo reduce a un bit por píxel y lo
     * devuelve en cuatro trozos Base64 de 288 bytes cada uno.
     */
    fun renderTurnIcons(maneuverType: String, maneuverModifier: String): List<String> {
        val bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 13f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }

        val modifier = maneuverModifier.lowercase(Locale.ROOT)
        val type = maneuverType.lowercase(Locale.ROOT)
        val right = modifier.contains("right")
        // Shapes mirror around x = 48: an offset d lands at 48 + d on the right and 48 - d on the
        // left.
        val side = if (right) 1f else -1f

        // Branch order matters: "sharp left" contains "left" but takes the sharp branch, "uturn"
        // must match exactly, and a modifier like "straight" falls to the upward arrow.
        when {
            type == "arrive" -> {
                canvas.drawCircle(48f, 40f, 22f, stroke)
                canvas.drawCircle(48f, 40f, 7f, fill)
                canvas.drawLine(48f, 62f, 48f, 84f, stroke)
            }
            type.contains("roundabout") || type.contains("rotary") -> {
                canvas.drawArc(RectF(26f, 30f, 70f, 74f), 90f, 270f, false, stroke)
                canvas.drawArrowHead(fill, side * 22f + 48f, 38f, if (right) 60f else -60f)
                canvas.drawLine(48f, 74f, 48f, 92f, stroke)
            }
            modifier == "uturn" -> {
                canvas.drawLine(62f, 88f, 62f, 40f, stroke)
                canvas.drawArc(RectF(30f, 22f, 62f, 54f), 0f, -180f, false, stroke)
                canvas.drawLine(30f, 38f, 30f, 62f, stroke)
                canvas.drawArrowHead(fill, 30f, 70f, 180f)
            }
            modifier.contains("slight") -> {
                val x = 48f - 14f * side
                canvas.drawLine(x, 90f, x, 60f, stroke)
                canvas.drawLine(x, 60f, 16f * side + 48f, 26f, stroke)
                canvas.drawArrowHead(fill, side * 20f + 48f, 21f, side * 41f)
            }
            modifier.contains("sharp") -> {
                val x = 40f - 6f * side
                canvas.drawLine(x, 22f, x, 70f, stroke)
                canvas.drawLine(x, 70f, side * 26f + 48f, 70f, stroke)
                canvas.drawArrowHead(fill, side * 30f + 48f, 76f, if (right) 125f else -125f)
            }
            right || modifier.contains("left") -> {
                val x = 48f - 18f * side
                canvas.drawLine(x, 90f, x, 42f, stroke)
                canvas.drawLine(x, 42f, 22f * side + 48f, 42f, stroke)
                canvas.drawArrowHead(fill, 30f * side + 48f, 42f, side * 90f)
            }
            else -> {
                canvas.drawLine(48f, 90f, 48f, 26f, stroke)
                canvas.drawArrowHead(fill, 48f, 20f, 0f)
            }
        }

        // 96 × 96 = 9216 pixels, packed into 9216 / 8 = 1152 bytes, which is 4 × 288.
        val pixels = IntArray(9216)
        bitmap.getPixels(pixels, 0, 96, 0, 0, 96, 96)
        bitmap.recycle()

        // Un bit por píxel, el más significativo primero; se enciende con alfa >= 128.
        val bits = ByteArray(1152)
        for (index in 0 until 9216) {
            // Shifting right by 24 leaves the alpha channel, 0..255.
            if (pixels[index] ushr 24 >= 128) {
                val byteIndex = index shr 3
                // Pixel 10 lands in byte 1 with mask 128 ushr 2 = 0x20.
                bits[byteIndex] = ((128 ushr (index and 7)) or bits[byteIndex].toInt()).toByte()
            }
        }

        // Each 288-byte slice encodes to 384 Base64 characters.
        return (0 until 4).map { Base64.encodeToString(bits, it * 288, 288, Base64.NO_WRAP) }
    }

    /** Lleva la foto a 464×464, dibuja la flecha de posición y la comprime en JPEG. */
    fun toJpeg(image: ByteArray): ByteArray {
        val source = BitmapFactory.decodeByteArray(image, 0, image.size)
        var bitmap: Bitmap

        // Canvas needs a mutable bitmap, so both paths end with a mutable ARGB_8888 copy when
        // needed.
        if (source.width == TARGET && source.height == TARGET) {
            bitmap = source.copy(Bitmap.Config.ARGB_8888, true)
            source.recycle()
        } else {
            bitmap = Bitmap.createScaledBitmap(source, TARGET, TARGET, true)
            source.recycle()
            if (!bitmap.isMutable) {
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
            }
        }

        val canvas = Canvas(bitmap)
        val centerX = bitmap.width / 2f

        val path = Path()
        // Tip at y 318, base corners at 358, notch at 348; the 0.72 vertical scale about y 340
        // moves the tip to about 324.2 and the corners to about 353.
        path.moveTo(centerX, 318f)
        path.lineTo(centerX + 17f, 358f)
        path.lineTo(centerX, 348f)
        path.lineTo(centerX - 17f, 358f)
        path.close()

        canvas.save()
        canvas.scale(1f, 0.72f, centerX, 340f)
        canvas.drawPath(path, fillPaint)
        canvas.drawPath(path, strokePaint)
        canvas.restore()

        // Starts with a 48 KiB buffer, which grows if the JPEG is larger.
        val stream = ByteArrayOutputStream(49152)
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)
        bitmap.recycle()

        return stream.toByteArray()
    }
}
