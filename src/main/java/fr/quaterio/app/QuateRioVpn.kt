/*
 * Runs the device VPN as a foreground service that the core reaches through Coeur.service.
 * onCreate registers this instance and starts watching the default network, and onStartCommand
 * promotes the service to the foreground with an ongoing notification. ouvrirTun builds the tunnel
 * from the core's strings and returns its raw descriptor. onDestroy and onRevoke undo this, and a
 * revocation also disconnects the core.
 */
package fr.quaterio.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.util.Log
import mobile.Mobile

/**
 * Interface VPN Android.
 */
class QuateRioVpn : VpnService() {

    /** Appelé quand l'utilisateur retire l'autorisation VPN : on se déconnecte. */
    override fun onRevoke() {
        // onRevoke runs on the main thread, so the blocking disconnect runs on its own thread.
        Thread { Mobile.deconnecter() }.start()
        stopSelf()
    }

    /** Réseau tel que surveillé. */
    private var reseauActuel: Network? = null

    private val surveillance = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // The first callback after registration reports the network already in use, so it is
            // skipped. A repeat report for the same network is also ignored.
            val precedent = reseauActuel
            reseauActuel = network
            // Le tout premier réseau = démarrage, pas un changement.
            if (precedent != null && precedent != network) {
                Log.i("QuateRio", "nouveau reseau : renegociation")
                // Runs on the ConnectivityManager callback thread and asks the core to renegotiate
                // on the new network.
                Mobile.changementReseau()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Published before the network watch starts, so the core can open the tunnel as soon as
        // the service exists.
        Coeur.service = this
        try {
            getSystemService(ConnectivityManager::class.java)
                .registerDefaultNetworkCallback(surveillance)
        } catch (e: Exception) {
            Log.w("QuateRio", "surveillance du reseau", e)
        }
    }

    override fun onDestroy() {
        try {
            getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(surveillance)
        } catch (e: Exception) {
            Log.w("QuateRio", "fin de surveillance du reseau", e)
        }
        // The identity check avoids clearing a newer instance that has already replaced this one.
        if (Coeur.service === this) Coeur.service = null
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Creating a channel that already exists changes nothing, so doing it on every start is
        // harmless.
        val canal = NotificationChannel(CANAL, "Connexion QuateRio", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(canal)

        val ouvrir = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("QuateRio")
            .setContentText("Accès distant actif")
            .setContentIntent(ouvrir)
            .setOngoing(true)
            .build()

        // From Android 14 on, startForeground takes a service type, here special use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(1, notification)
        }
        // NOT_STICKY : si Android tue le service, il ne le relance pas tout seul.
        return START_NOT_STICKY
    }

    /** Monte l'interface VPN et renvoie son descripteur, ou -1 en cas d'échec. */
    fun ouvrirTun(adresse: String, routes: String, dns: String): Long {
        return try {
            // The MTU is 1280, and blocking mode gives the core a descriptor whose reads wait for
            // packets.
            val builder = Builder()
                .setSession("QuateRio")
                .setMtu(1280)
                .setBlocking(true)
            // adresse must look like "a/n". Without a prefix, ip[1] throws, which is caught and
            // gives -1.
            val ip = adresse.split("/")
            builder.addAddress(ip[0], ip[1].toInt())
            // Routes are comma-separated "a/n" entries, and blank entries are skipped, so an empty
            // string adds no route.
            for (r in routes.split(",").map { it.trim() }.filter { it.isNotEmpty() }) {
                val parties = r.split("/")
                builder.addRoute(parties[0], parties[1].toInt())
            }
            for (s in dns.split(",").map { it.trim() }.filter { it.isNotEmpty() }) {
                builder.addDnsServer(s)
            }
            // L'appli QuateRio elle-même reste hors du tunnel.
            builder.addDisallowedApplication(packageName)
            // establish returns null when consent is missing, which gives -1. detachFd hands the
            // descriptor to the core, which from then on is the only owner that closes it.
            builder.establish()?.detachFd()?.toLong() ?: -1L
        } catch (e: Exception) {
            Log.e("QuateRio", "interface VPN", e)
            -1L
        }
    }

    private companion object {
        const val CANAL = "connexion"
    }
}
