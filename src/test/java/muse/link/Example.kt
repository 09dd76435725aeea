package muse.link

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandInReader
import java.io.File

/**
 * El arranque de la biblioteca: hace la parte de quien la usa, con el sustituto del lector.
 * mvn -B test -Dtest=Example -Dphoto=ruta/a/foto.jpg
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val photo = File(System.getProperty("photo")).readBytes()
        val folder = File("target/reader")
        // Clearing the folder first means the listing printed at the end shows only this run's
        // files.
        folder.deleteRecursively()
        val app = RuntimeEnvironment.getApplication()
        // The first call starts the link so the phone can announce itself; its result is ignored
        // because no reader is connected yet.
        MuseLink.startAndCheckConnected(app)
        val reader = StandInReader(folder).findPhone()
        while (!MuseLink.startAndCheckConnected(app)) Thread.sleep(200)
        println("enlace: lector conectado")

        fun post(instruction: String, distance: String, road: String, type: String, modifier: String, bearing: Double) {
            MuseLink.postNavigation(photo, instruction, distance, road, type, modifier, bearing)
            // A send is complete once its 'J' photo frame arrives, so earlier icon and text frames
            // are skipped here.
            do { val frame = reader.receive() ?: error("el lector se desconectó") } while (frame.first != 'J')
            Thread.sleep(100) // un envío que llega mientras sale el anterior se descarta
        }
        post("Sigue recto", "300 m", "Av. Corrientes", "continue", "straight", 12.0)
        post("Gira a la derecha", "120 m", "Calle Florida", "turn", "right", 95.0)
        post("En la rotonda, sal a la izquierda", "80 m", "Plaza de Mayo", "roundabout", "left", -170.0)
        post("Has llegado", "0 m", "Calle Florida 100", "arrive", "", 270.0)

        reader.sendYaw(87.5f)
        // Yaw arrives asynchronously, so this polls until the link reports the exact value sent.
        while (MuseLink.currentYaw() != 87.5f) Thread.sleep(20)
        println("enlace: orientación del lector ${MuseLink.currentYaw()}")

        MuseLink.endNavigation()
        // Drains frames until the link closes the connection, so every file is written before the
        // folder is listed.
        while (reader.receive() != null) continue
        println("enlace: navegación terminada; el lector guardó ${folder.list()!!.sorted()} en $folder")
    }
}
