/*
 * Checks two rules: a tunnel that cannot be built gives -1, and a core error message frees the
 * switch right away.
 */
package fr.quaterio.app

import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class ReglesTest : Hote() {
    @Test
    fun une_interface_qui_ne_se_monte_pas_donne_moins_un() {
        assertEquals(-1L, Coeur.ouvrirTun("100.64.0.7/32", "", ""))
        vpn = Robolectric.buildService(QuateRioVpn::class.java).create()
        // An address without a prefix must give -1.
        assertEquals(-1L, vpn!!.get().ouvrirTun("100.64.0.7", "", ""))
        // A route that is not an IP literal must also give -1.
        assertEquals(-1L, vpn!!.get().ouvrirTun("100.64.0.7/32", "pas-une-route/8", ""))
    }

    @Test
    fun un_message_du_coeur_libere_l_interrupteur_tout_de_suite() {
        lancer()
        activer()
        interrupteur().performClick()
        attendreArret()
        // Jeton gardé mais service injoignable : le coeur répond par un message, sans passer par l'attente.
        scenario.close()
        service.arreter()
        lancer()
        attendre("Désactivé")
        interrupteur().performClick()
        // The session lookup with the saved token fails to connect, and echec then sets this
        // message along with the disconnected state.
        attendre("Service injoignable")
        attendre("Désactivé")
    }
}
