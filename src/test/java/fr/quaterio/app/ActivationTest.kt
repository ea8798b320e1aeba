/*
 * Exercises activation from start to finish through the Hote helpers. Each test launches
 * MainActivity, sets the local service address, toggles the switch, answers the VPN consent and
 * starts the VPN service from the intent the app sent. Fetching the login page then marks the
 * token as connected on the service. The order matters: demarrerVpn takes the next started
 * service, and until ouvrirNavigateur fetches the page, /session answers 401 and Mobile.connecter
 * keeps polling.
 */
package fr.quaterio.app

import android.app.Notification
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import appareil.OmbreConstructeurVpn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ActivationTest : Hote() {
    @Test
    fun consentement_refuse_le_dit() {
        lancer()
        configurer()
        attendre("Désactivé")
        interrupteur().performClick()
        // Returns RESULT_CANCELED without calling setPrepareResult(null), so the app must report
        // the refusal.
        consentir(false)
        attendre("Autorisation VPN refusée")
    }

    @Test
    fun activer_demarre_le_service_fait_se_connecter_puis_monte_l_interface() {
        lancer()
        configurer()
        attendre("Désactivé")
        interrupteur().performClick()
        consentir(true)
        // The service is built from the intent the app started, so its foreground notification
        // must already be posted.
        val notification = shadowOf(demarrerVpn()).lastForegroundNotification
        assertEquals("Accès distant actif", notification.extras.getString(Notification.EXTRA_TEXT))
        // Expected while the page is still unopened, because Mobile sets its state to "attente"
        // before asking for the browser.
        attendre("Authentification…")
        val vue = ouvrirNavigateur()
        // Only the prefix is checked, since the token is a random UUID followed by an encoded
        // appareil parameter.
        assertTrue(vue.dataString!!.startsWith(service.adresse() + "/connexion?jeton="))
        assertTrue(vue.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        attendre("Activé")
        // montee is the builder shadow whose establish() ran last, and its lists hold what
        // ouvrirTun added, as "address/prefix" strings.
        val tun = OmbreConstructeurVpn.montee
        assertEquals(listOf("100.64.0.7/32"), tun.adresses)
        assertEquals(listOf("100.64.0.0/10", "100.100.0.0/16"), tun.routes)
        assertEquals(listOf("100.64.0.1"), tun.dns)
        // The app's own package is kept out of the tunnel.
        assertEquals(listOf("fr.quaterio.app"), tun.exclues)
    }

    @Test
    fun ecran_connecte_montre_la_session_et_les_sites() {
        lancer()
        activer()
        ecran.onNodeWithText("Marie Dupont").assertExists()
        ecran.onNodeWithText("100.64.0.7").assertExists()
        ecran.onNodeWithText("Jusqu'à").assertExists()
        // The expiry is now plus the session duration, so only its shape is matched: a lowercase
        // day, a dot, a space and hh:mm, for example "mar. 09:05".
        ecran.onNode(SemanticsMatcher("heure") { n ->
            n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { Regex("[a-z]+\\. \\d\\d:\\d\\d").matches(it.text) }
        }).assertExists()
        ecran.onNodeWithText("Siège Lyon").assertExists()
        ecran.onNodeWithText("● direct").assertExists()
        ecran.onNodeWithText("● relais").assertExists()
    }

    @Test
    fun changer_de_client_montre_ses_sites() {
        lancer()
        activer()
        // hasClickAction keeps only the selectable client entry among nodes with this text, and
        // scrolling is needed because the entry can sit below the fold.
        ecran.onNode(hasText("Dupont Atelier") and hasClickAction()).performScrollTo().performClick()
        // basculer calls choisir, which replaces liens with the sites of the chosen client.
        attendre("Atelier Villeurbanne")
        ecran.onNodeWithText("● échec").assertExists()
        ecran.onNodeWithText("● en cours…").assertExists()
        // The current client is disabled and the other client stays selectable.
        ecran.onNode(hasText("Dupont Atelier") and hasClickAction()).assertIsNotEnabled()
        ecran.onNode(hasText("Dupont Siège") and hasClickAction()).assertIsEnabled()
        attendre("Siège Lyon", present = false)
    }

    @Test
    fun desactiver_deconnecte_et_arrete_le_service() {
        lancer()
        activer()
        // Switching off leads to deconnecter, which clears the session, the client and the links.
        interrupteur().performClick()
        attendre("SESSION", present = false)
        ecran.onNodeWithText("Désactivé").assertExists()
        attendreArret()
    }

    @Test
    fun oublier_le_profil_apres_confirmation_seulement() {
        lancer()
        activer()
        // Cancelling the dialog must leave the session active.
        ecran.onNodeWithText("Se déconnecter du profil").performScrollTo().performClick()
        ecran.onNodeWithText("Annuler").performClick()
        attendre("Déconnexion du profil", present = false)
        ecran.onNodeWithText("Activé").assertExists()
        // A long press on the switch opens the same confirmation, and the ancestor matcher picks
        // the dialog's button rather than the screen entry with the same text.
        interrupteur().performScrollTo().performTouchInput { longClick() }
        ecran.onNode(hasText("Se déconnecter du profil") and hasAnyAncestor(isDialog())).performClick()
        attendre("Profil :", present = false)
        attendreArret()
        // La prochaine activation repasse par la page de connexion.
        interrupteur().performClick()
        // oublierProfil removed the token, so connecter has nothing to look up and asks for a page
        // with a fresh one.
        assertNotNull(ouvrirNavigateur())
    }
}
