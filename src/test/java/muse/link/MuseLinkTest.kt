package muse.link

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import stubs.StandInReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class MuseLinkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val folder = File("target/test-reader")
    private val readers = mutableListOf<StandInReader>()

    @After
    fun disconnect() {
        MuseLink.disconnect()
        // runCatching covers sockets that are already closed and readers whose lateinit socket was
        // never set because connecting failed.
        readers.forEach { runCatching { it.socket.close() } }
    }

    private fun photo(width: Int, height: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * Polls every 20 ms on wall-clock time and fails with IllegalStateException after 10 s, so a
     * missing event fails the test instead of hanging it.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "no llegó a tiempo" }
            Thread.sleep(20)
        }
    }

    /** Se conecta en cuanto el servidor escucha. */
    private fun reader(greeting: String = "MUSEMAP1\n"): StandInReader {
        var reader: StandInReader? = null
        // Connecting throws until the link's server is listening, so the attempt is retried inside
        // await.
        await { runCatching { reader = StandInReader(folder).connect(InetAddress.getLoopbackAddress(), 7788, greeting) }.isSuccess }
        return reader!!.also { readers += it }
    }

    private fun connectedReader(): StandInReader {
        MuseLink.startAndCheckConnected(app)
        // The first start call brings the server up, the reader connects, and the test waits until
        // the link itself reports the reader as connected.
        return reader().also { await { MuseLink.startAndCheckConnected(app) } }
    }

    /** Tramas de un envío, hasta la foto; el enlace suelta el envío justo después. */
    private fun StandInReader.untilJpeg(): List<Pair<Char, ByteArray>> {
        val frames = mutableListOf(receive()!!)
        while (frames.last().first != 'J') frames += receive()!!
        // Pausing keeps the test's next post from landing inside the send that just finished.
        Thread.sleep(100)
        return frames
    }

    private fun post(instruction: String, distance: String, road: String, type: String, modifier: String, bearing: Double) =
        MuseLink.postNavigation(photo(80, 60), instruction, distance, road, type, modifier, bearing)

    private fun icon(type: String, modifier: String) =
        MuseLink.renderTurnIcons(type, modifier).map { Base64.getDecoder().decode(it) }.reduce(ByteArray::plus)

    @Test
    fun startsOnceAndTellsWhetherAReaderIsConnected() {
        assertFalse(MuseLink.startAndCheckConnected(app))
        reader()
        await { MuseLink.startAndCheckConnected(app) }
        // Repeated start calls must not spawn duplicate workers: exactly one server thread and one
        // beacon thread exist.
        assertEquals(1, Thread.getAllStackTraces().keys.count { it.name == "muse-server" })
        assertEquals(1, Thread.getAllStackTraces().keys.count { it.name == "muse-beacon" })
    }

    @Test
    fun acceptsOnlyTheGreetingAndANewerReaderReplacesTheOlder() {
        MuseLink.startAndCheckConnected(app)
        // A wrong greeting makes the link close the connection, so the first receive sees end of
        // stream.
        assertNull(reader("MUSEMAP2\n").receive())

        val older = connectedReader()
        post("Gira", "10 m", "Florida", "turn", "left", 0.0)
        // Seven frames arrive in the order checked further down: the icon chunks, the nav line,
        // the north line and the 'J' photo.
        assertEquals(7, older.untilJpeg().size)

        val newer = reader()
        // Accepting the newer reader closes the older one, which now reads end of stream.
        assertNull(older.receive())
        await { MuseLink.startAndCheckConnected(app) }
        post("Gira", "10 m", "Florida", "turn", "left", 0.0)
        assertEquals(7, newer.untilJpeg().size)
    }

    @Test
    fun announcesThePhoneOnlyWhileNoReaderIsConnectedAndTheWindowIsOpen() {
        MuseLink.startAndCheckConnected(app)
        readers += StandInReader(folder).findPhone()
        await { MuseLink.startAndCheckConnected(app) }
        // With a reader connected, no announcement is sent, so findPhone times out after 2.5 s.
        assertThrows(SocketTimeoutException::class.java) { StandInReader(folder).findPhone(2_500) }

        MuseLink.disconnect()
        // After disconnecting, the clock is moved 1 ms past 10 s so the announcement window has
        // closed and findPhone times out again.
        ShadowSystemClock.advanceBy(Duration.ofMillis(10_001))
        assertThrows(SocketTimeoutException::class.java) { StandInReader(folder).findPhone(2_500) }
    }

    @Test
    fun sendsIconsOnlyForANewManeuverThenTheCleanTextNorthAndPhoto() {
        val reader = connectedReader()
        post("Gira\ta la\nderecha", "\u0007 120 m ", "x".repeat(200), "turn", "right", -30.0)
        post("Sigue", "50 m", "Florida", "continue", "straight", 0.0) // llega durante el envío: se descarta
        val frames = reader.untilJpeg()
        // Expected cleaning: tab and newline become spaces, the control character and edges are
        // trimmed to "120 m", and the 200-char road is cut to 150. The bearing -30 becomes north
        // 330.0, that is -30 + 360.
        assertEquals(
            MuseLink.renderTurnIcons("turn", "right").mapIndexed { index, chunk -> "nav.icon=$index:$chunk" } +
                listOf("nav=120 m\u001FGira a la derecha\u001F${"x".repeat(150)}\u001FEntreCuadras", "nav.north=330.0"),
            frames.dropLast(1).map { String(it.second) },
        )
        assertArrayEquals(MuseLink.toJpeg(photo(80, 60)), frames.last().second)

        // Same maneuver as before, so no icon frames are expected. The bearing 725 reduces to 5.0,
        // that is 725 - 720.
        post("Gira", "60 m", "Florida", "turn", "right", 725.0)
        assertEquals(
            listOf("nav=60 m\u001FGira\u001FFlorida\u001FEntreCuadras", "nav.north=5.0"),
            reader.untilJpeg().dropLast(1).map { String(it.second) },
        )
    }

    @Test
    fun sendsNothingWithoutAReaderAndDropsTheReaderWhenASendFails() {
        post("Sin lector", "1 m", "Florida", "turn", "left", 0.0)
        val reader = connectedReader()
        post("Con lector", "2 m", "Florida", "turn", "left", 0.0)
        // Frame 4 is the nav line after the four icon chunks; its "2 m" shows the earlier
        // readerless post was never queued.
        assertTrue(String(reader.untilJpeg()[4].second).startsWith("nav=2 m"))

        MuseLink.postNavigation(ByteArray(4), "Gira", "3 m", "Florida", "turn", "left", 0.0) // no es una imagen
        // Four bytes that are not an image make the send fail, and the link is expected to drop
        // the reader.
        await { !MuseLink.startAndCheckConnected(app) }
    }

    @Test
    fun drawsMirroredTurnsAndADistinctShapeForEachManeuver() {
        // Each 96-pixel row is 12 bytes. The mirror takes the byte at the opposite position in the
        // same row and reverses its bits, for example index 13 reads from 12 + 11 - 1 = 22.
        fun mirror(bits: ByteArray) = ByteArray(bits.size) { index ->
            val source = index / 12 * 12 + 11 - index % 12
            (Integer.reverse(bits[source].toInt()) ushr 24).toByte()
        }
        assertArrayEquals(mirror(icon("turn", "left")), icon("turn", "right"))
        assertArrayEquals(mirror(icon("turn", "slight left")), icon("turn", "slight right"))

        val shapes = listOf(
            "arrive" to "", "roundabout" to "right", "turn" to "uturn", "turn" to "slight right",
            "turn" to "sharp right", "turn" to "right", "continue" to "straight",
        ).map { (type, modifier) -> icon(type, modifier).toList() }
        assertTrue(shapes.all { shape -> shape.size == 1152 && shape.any { it != 0.toByte() } })
        assertEquals(shapes.size, shapes.toSet().size)
    }

    @Test
    fun bringsAnyPhotoTo464WithThePositionArrow() {
        for (size in listOf(80, 464)) {
            // Inputs 80×100 and 464×292 both come out as 464×464 JPEG, starting with the FF D8
            // marker.
            val jpeg = MuseLink.toJpeg(photo(size, 60 + size / 2))
            assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
            val frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
            assertEquals(464 to 464, frame.width to frame.height)
            // The samples expect a red pixel below the centre column and a green-dominant pixel
            // beside it, while the dark grey photo stays non-red at (232, 200).
            assertTrue(Color.red(frame.getPixel(232, 336)) > 220)
            val edge = frame.getPixel(222, 341)
            assertTrue(Color.green(edge) > Color.red(edge) + 40)
            assertTrue(Color.red(frame.getPixel(232, 200)) < 100)
        }
    }

    @Test
    fun takesYawFromFourByteYPacketsForHalfASecond() {
        val reader = connectedReader()
        reader.sendYaw(42.5f)
        await { MuseLink.currentYaw() == 42.5f }
        // A yaw lives 500 ms: still present at 499 ms and null at exactly 500.
        ShadowSystemClock.advanceBy(Duration.ofMillis(499))
        assertEquals(42.5f, MuseLink.currentYaw())
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        assertNull(MuseLink.currentYaw())

        // An unknown tag and an 8-byte 'Y' are expected to be ignored, but the 65-byte 'Y' ends
        // the connection, so the later yaw 7 never registers.
        reader.send('X', ByteArray(4))
        reader.send('Y', ByteArray(8))
        reader.send('Y', ByteArray(65)) // demasiado largo: deja de leer y suelta al lector
        runCatching { reader.sendYaw(7f) } // la conexión puede estar ya cerrada
        Thread.sleep(500)
        assertNull(MuseLink.currentYaw())
        await { !MuseLink.startAndCheckConnected(app) }
    }

    @Test
    fun endsTheNavigationAndClosesTheConnection() {
        val reader = connectedReader()
        MuseLink.endNavigation()
        // endNavigation sends a single "nav.end" frame and then closes, so the next read is end of
        // stream.
        assertEquals("nav.end", String(reader.receive()!!.second))
        assertNull(reader.receive())
    }

    @Test
    fun dropsTheReaderAndTakesTheNext() {
        val reader = connectedReader()
        MuseLink.disconnect()
        assertNull(reader.receive())
        assertFalse(MuseLink.startAndCheckConnected(app))
        // Connecting directly still works after disconnect; once that reader closes its socket,
        // the phone announces again and findPhone succeeds.
        connectedReader().socket.close() // el lector se va: el teléfono vuelve a anunciarse
        readers += StandInReader(folder).findPhone()
        await { MuseLink.startAndCheckConnected(app) }
    }

    @Test
    fun writesAFrameOnlyToAConnectedReader() {
        // Without a reader, writeFrame throws IOException "sin conexión"; with one, the tag and
        // payload arrive unchanged.
        assertEquals("sin conexión", assertThrows(IOException::class.java) { MuseLink.writeFrame('C', byteArrayOf()) }.message)
        val reader = connectedReader()
        MuseLink.writeFrame('C', "hola".toByteArray())
        assertEquals('C' to "hola", reader.receive()!!.let { (tag, payload) -> tag to String(payload) })
    }
}
