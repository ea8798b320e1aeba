/*
 * Tests how the VPN service reacts to the system: returning to the app, a network change, a
 * revoked permission and the notification tap. Most tests stop the service after activation, so
 * any renegotiation that follows fails and marks every link "● échec".
 */
package fr.quaterio.app

import android.net.ConnectivityManager
import androidx.lifecycle.Lifecycle
import mobile.Mobile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

class ServiceVpnTest : Hote() {
    @Test
    fun retour_dans_l_appli_relance_le_service_et_reveille_le_coeur() {
        lancer()
        activer()
        // Le coeur réveillé renégocie ; le service distant arrêté, chaque lien passe en échec.
        service.arreter()
        // Going back to CREATED and then RESUMED acts as leaving and returning to the app.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        attendre("● échec")
        // The first start was already taken by demarrerVpn in activer, so this is a second start.
        assertEquals(QuateRioVpn::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun seul_un_nouveau_reseau_fait_renegocier() {
        lancer()
        activer()
        service.arreter()
        // single() requires exactly one registered network callback.
        val rappel = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        // Le premier réseau n'est pas un changement : le coeur ne renégocie pas (l'appel est synchrone).
        rappel.onAvailable(ShadowNetwork.newInstance(1))
        // After a failed renegotiation, every link's mode in the state JSON would read "echec".
        assertFalse(Mobile.etat().contains("echec"))
        // A second, different network counts as a change.
        rappel.onAvailable(ShadowNetwork.newInstance(2))
        attendre("● échec")
    }

    @Test
    fun autorisation_retiree_deconnecte_et_arrete_le_service() {
        lancer()
        activer()
        // This is the call the system makes when the VPN permission is withdrawn.
        vpn!!.get().onRevoke()
        attendre("SESSION", present = false)
        assertTrue(shadowOf(vpn!!.get()).isStoppedBySelf)
    }

    @Test
    fun la_notification_ouvre_l_appli() {
        // The service is built directly, with no app or session, so only its notification is
        // checked.
        vpn = Robolectric.buildService(QuateRioVpn::class.java).create().startCommand(0, 1)
        val notification = shadowOf(vpn!!.get()).lastForegroundNotification
        val ouvrir = shadowOf(notification.contentIntent)
        // Tapping the notification must start an activity aimed at MainActivity.
        assertTrue(ouvrir.isActivityIntent)
        assertEquals(MainActivity::class.java.name, ouvrir.savedIntent.component!!.className)
    }
}
