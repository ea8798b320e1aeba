package fr.quaterio.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import mobile.Mobile
import mobile.Plateforme

/**
 * Pont entre le coeur Go et l'application.
 *
 * La creation de l'interface reseau reste cote Android : le service
 * l'expose au coeur Go lorsqu'il est lance (champ [service]).
 */
object Coeur : Plateforme {
    /**
     * Set on the main thread by QuateRioVpn and read by the Go core from other threads, so writes
     * must be visible across threads.
     */
    @Volatile
    var service: QuateRioVpn? = null

    private lateinit var app: Context

    fun demarrer(contexte: Context) {
        // Only the application context is kept, so this object never holds an activity. Calling
        // ouvrirNavigateur before demarrer throws because app is unset.
        app = contexte.applicationContext
        Mobile.demarrer(
            app.filesDir.absolutePath,
            "${Build.MANUFACTURER} ${Build.MODEL}",
            "Android ${Build.VERSION.RELEASE}",
            this,
        )
    }

    /**
     * With no running service this returns -1, the same failure value as QuateRioVpn.ouvrirTun.
     */
    override fun ouvrirTun(adresse: String, routes: String, dns: String): Long =
        service?.ouvrirTun(adresse, routes, dns) ?: -1L

    override fun fermerTun() {}

    override fun ouvrirNavigateur(url: String) {
        // NEW_TASK is needed because the application context is not an activity.
        app.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
