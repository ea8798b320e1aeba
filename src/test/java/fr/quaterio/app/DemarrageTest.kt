/*
 * Covers startup: the welcome screen on first launch, a core that fails to read its saved file,
 * and the address check before the service switch appears.
 */
package fr.quaterio.app

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import java.io.File

class DemarrageTest : Hote() {
    @Test
    fun premier_lancement_montre_l_accueil() {
        lancer()
        attendre("Bienvenue")
        ecran.onNodeWithText("QuateRio").assertExists()
    }

    @Test
    fun un_coeur_qui_ne_demarre_pas_montre_son_message() {
        // Ce que le coeur a gardé ne se relit pas : son démarrage échoue.
        File(app.filesDir, "coeur.properties").mkdirs()
        // Mobile.demarrer opens coeur.properties with FileInputStream, which throws on a
        // directory, and that exception text must reach the screen.
        lancer()
        attendre("Is a directory")
    }

    @Test
    fun adresse_vide_refusee_puis_bonne_adresse_montre_l_interrupteur_du_service() {
        lancer()
        // An empty string fails definirServeur's http(s) pattern.
        configurer("")
        attendre("Adresse invalide")
        configurer()
        // These texts come from the service's /apparence answer.
        attendre("Rejoindre le réseau Dupont")
        ecran.onNodeWithText("Accès Dupont").assertExists()
    }
}
