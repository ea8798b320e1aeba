package fr.quaterio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Le démarrage de l'appli, comme son hôte : Robolectric lance MainActivity (coeur et périphérique VPN
 * en stand-in), rien d'autre n'est touché, et ce que montre l'écran est écrit en target/ecran.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class Lancement {
    @Test
    fun lancer() {
        val activite = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Laisse le premier état du coeur arriver à l'écran.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        val vue = activite.window.decorView
        val image = Bitmap.createBitmap(vue.width, vue.height, Bitmap.Config.ARGB_8888)
        vue.draw(Canvas(image))
        File("target/ecran.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Écran écrit en target/ecran.png")
    }
}
