package fr.quaterio.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import service.ServiceQuateRio
import java.net.URL

/**
 * Ce que fait l'hôte autour de l'appli, pour les tests : le service distant (stand-in), l'écran de
 * consentement VPN, le navigateur et le démarrage du service VPN. Chaque test part d'un dossier
 * neuf, donc d'un coeur neuf.
 */
@RunWith(AndroidJUnit4::class)
abstract class Hote {
    @get:Rule
    val ecran = createEmptyComposeRule()
    val service = ServiceQuateRio()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>
    var vpn: ServiceController<QuateRioVpn>? = null

    @After
    fun fermer() {
        vpn?.destroy()
        service.arreter()
    }

    fun lancer() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Laisse passer les relectures d'état (une par seconde) jusqu'à ce que le texte soit là, ou parti. */
    fun attendre(texte: String, present: Boolean = true) = ecran.waitUntil(15_000) {
        ecran.mainClock.advanceTimeBy(1000)
        ecran.onAllNodes(hasText(texte, substring = true))
            .fetchSemanticsNodes().isNotEmpty() == present
    }

    fun interrupteur() = ecran.onNodeWithContentDescription("QuateRio")

    fun configurer(adresse: String = service.adresse()) {
        attendre("Bienvenue")
        ecran.onNode(hasSetTextAction()).performTextInput(adresse)
        ecran.onNodeWithText("Continuer").performClick()
    }

    fun consentir(accord: Boolean) = scenario.onActivity {
        val demande = shadowOf(it).nextStartedActivityForResult
        if (accord) ShadowVpnService.setPrepareResult(null)
        shadowOf(it).receiveResult(demande.intent, if (accord) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    /** Crée le service que l'appli a demandé, comme le système. */
    fun demarrerVpn(): QuateRioVpn {
        val demande: Intent = shadowOf(app).nextStartedService
        vpn = Robolectric.buildService(QuateRioVpn::class.java, demande).create().startCommand(0, 1)
        return vpn!!.get()
    }

    /** La page que le coeur a fait ouvrir au navigateur : l'ouvrir connecte. */
    fun ouvrirNavigateur(): Intent {
        var vue: Intent? = null
        ecran.waitUntil(15_000) { vue = shadowOf(app).nextStartedActivity; vue?.action == Intent.ACTION_VIEW }
        URL(vue!!.dataString).readText()
        return vue!!
    }

    /** Attend que l'appli ait arrêté le service VPN. */
    fun attendreArret() = ecran.waitUntil(5_000) {
        ecran.waitForIdle()
        shadowOf(app).nextStoppedService?.component?.className == QuateRioVpn::class.java.name
    }

    fun activer() {
        configurer()
        attendre("Désactivé")
        interrupteur().performClick()
        consentir(true)
        demarrerVpn()
        ouvrirNavigateur()
        attendre("Activé")
    }
}
