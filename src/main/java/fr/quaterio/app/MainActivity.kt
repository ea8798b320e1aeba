package fr.quaterio.app

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import mobile.Mobile
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    private var message by mutableStateOf("")

    /**
     * Registered as a field so it exists before the activity starts. A refusal only shows a
     * message.
     */
    private val demandeVpn = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == Activity.RESULT_OK) lancer() else message = "Autorisation VPN refusée"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // A failed start does not stop the activity; the error is shown on screen instead.
        try { Coeur.demarrer(this) } catch (e: Exception) { message = e.message ?: "Démarrage impossible" }
        setContent { Ecran(message, ::basculer, ::definirServeur, ::oublierProfil, ::changerDeClient) }
    }

    /** Relance le service uniquement si on veut vraiment être connecté. */
    override fun onResume() {
        super.onResume()
        Thread {
            // Mobile.etat runs off the main thread. A state that cannot be read counts as
            // disconnected, so nothing is relaunched.
            val etat = try { JSONObject(Mobile.etat()).optString("etat") } catch (e: Exception) { "" }
            if (etat == "connecte" || etat == "attente") {
                runOnUiThread { demarrerService() }
                Mobile.reveiller()
            }
        }.start()
    }

    private fun demarrerService() {
        // prepare returns null only when VPN consent is already granted. Without consent nothing
        // starts here.
        if (VpnService.prepare(this) == null) {
            ContextCompat.startForegroundService(this, Intent(this, QuateRioVpn::class.java))
        }
    }

    private fun basculer(connecte: Boolean) {
        message = ""
        // connecte is the current state, so true means disconnect.
        if (connecte) {
            Thread {
                // The core disconnects before the service stops.
                Mobile.deconnecter()
                runOnUiThread { stopService(Intent(this, QuateRioVpn::class.java)) }
            }.start()
            return
        }
        val autorisation = VpnService.prepare(this)
        // When consent is needed, lancer runs later from the demandeVpn result.
        if (autorisation != null) demandeVpn.launch(autorisation) else lancer()
    }

    private fun lancer() {
        // The service starts first so Coeur has a service to open the interface. Until its
        // onCreate runs, Coeur.ouvrirTun returns -1.
        demarrerService()
        Thread {
            try { Mobile.connecter() } catch (e: Exception) { runOnUiThread { message = e.message ?: "Connexion impossible" } }
        }.start()
    }

    private fun oublierProfil() {
        message = ""
        Thread {
            Mobile.oublierProfil()
            runOnUiThread { stopService(Intent(this, QuateRioVpn::class.java)) }
        }.start()
    }

    private fun definirServeur(adresse: String) {
        message = ""
        Thread {
            try { Mobile.definirServeur(adresse) } catch (e: Exception) { runOnUiThread { message = e.message ?: "Adresse refusée" } }
        }.start()
    }

    private fun changerDeClient(id: Long) {
        message = ""
        Thread {
            try { Mobile.basculer(id) } catch (e: Exception) { runOnUiThread { message = e.message ?: "Changement de client impossible" } }
        }.start()
    }
}
