/*
 * Hosts a Compose screen that reads the Go core's JSON state every second and draws it; user
 * actions come back through callbacks into the activity. The activity runs each Mobile call on a
 * plain thread and starts or stops QuateRioVpn on the UI thread. VpnService.prepare must report
 * consent before the service is started: when consent is missing, the system dialog is launched
 * through demandeVpn, and connecting goes on in lancer only after RESULT_OK. Errors from the
 * activity are kept in message, which Ecran shows in place of the core's own message.
 */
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
import android.graphics.Color as AndroidColor
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

class MainActivity : ComponentActivity() {

    /**
     * Compose state, so writes made inside runOnUiThread recompose the screen. An empty string
     * means no activity-side error, which lets Ecran fall back to the core's "message" field.
     */
    private var message by mutableStateOf("")

    /**
     * Declared as a property so that registration happens before the activity starts, as the
     * Activity Result API requires. When consent is granted, lancer starts the service and
     * connects; when it is refused, only an error is shown and nothing is started.
     */
    private val demandeVpn = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == Activity.RESULT_OK) lancer() else message = "Autorisation VPN refusée"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Coeur.demarrer hands the files directory and the Plateforme callbacks to the core, and
        // it must run before the Mobile calls made by the poll loop and the callbacks. If it
        // throws, its text is shown and the screen is still set up.
        try { Coeur.demarrer(this) } catch (e: Exception) { message = e.message ?: "Démarrage impossible" }
        // Ecran receives the current message value on each recomposition, and the private methods
        // are passed to it as function references.
        setContent { Ecran(message, ::basculer, ::definirServeur, ::oublierProfil, ::changerDeClient) }
    }

    /** Relance le service uniquement si on veut vraiment être connecté. */
    override fun onResume() {
        super.onResume()
        // Mobile.etat is read off the main thread. A state of "connecte" or "attente" means the
        // core expects a tunnel, so the service is started again, because the service is
        // START_NOT_STICKY and is not restarted by Android on its own. Any read or parse failure
        // gives "", and then nothing is started.
        Thread {
            val etat = try { JSONObject(Mobile.etat()).optString("etat") } catch (e: Exception) { "" }
            if (etat == "connecte" || etat == "attente") {
                runOnUiThread { demarrerService() }
                Mobile.reveiller()
            }
        }.start()
    }

    /**
     * Starts the service only when prepare returns null, meaning consent is already held.
     * Otherwise it does nothing, for example when onResume runs after the user has revoked the VPN
     * permission.
     */
    private fun demarrerService() {
        if (VpnService.prepare(this) == null) {
            ContextCompat.startForegroundService(this, Intent(this, QuateRioVpn::class.java))
        }
    }

    /**
     * connecte is the real state at the moment of the click, as Ecran passes etatReel ==
     * "connecte". When it is true, the core disconnects first and the service is stopped after
     * that. When it is false, consent is checked before connecting.
     */
    private fun basculer(connecte: Boolean) {
        message = ""
        if (connecte) {
            Thread {
                Mobile.deconnecter()
                runOnUiThread { stopService(Intent(this, QuateRioVpn::class.java)) }
            }.start()
            return
        }
        // prepare returns an Intent when the user has not yet agreed to this app being the VPN,
        // and returns null once consent is held.
        val autorisation = VpnService.prepare(this)
        if (autorisation != null) demandeVpn.launch(autorisation) else lancer()
    }

    /**
     * The service start is requested before connecting, so the core's later ouvrirTun call can
     * find Coeur.service. If the service has not been created by then, Coeur.ouvrirTun returns -1.
     */
    private fun lancer() {
        demarrerService()
        Thread {
            try { Mobile.connecter() } catch (e: Exception) { runOnUiThread { message = e.message ?: "Connexion impossible" } }
        }.start()
    }

    /**
     * Asks the core to drop the stored profile and then stops the service, in that order, on a
     * background thread.
     */
    private fun oublierProfil() {
        message = ""
        Thread {
            Mobile.oublierProfil()
            runOnUiThread { stopService(Intent(this, QuateRioVpn::class.java)) }
        }.start()
    }

    /**
     * Sends the address typed on the welcome screen to the core. A rejection from the core is
     * shown as an error, with "Adresse refusée" used when the exception has no text.
     */
    private fun definirServeur(adresse: String) {
        message = ""
        Thread {
            try { Mobile.definirServeur(adresse) } catch (e: Exception) { runOnUiThread { message = e.message ?: "Adresse refusée" } }
        }.start()
    }

    /**
     * Asks the core to switch to the client with this id. Ecran only calls this for a row other
     * than the current client.
     */
    private fun changerDeClient(id: Long) {
        message = ""
        Thread {
            try { Mobile.basculer(id) } catch (e: Exception) { runOnUiThread { message = e.message ?: "Changement de client impossible" } }
        }.start()
    }
}


// ─── Palettes ───

private val Sombre = Palette(
    fond = Color(0xFF050608),
    surface = Color(0xFF0B0E14),
    bord = Color(0x14FFFFFF),
    texte = Color(0xFFF2F4F8),
    doux = Color(0x94E6EBF5),
    rail = Color(0xFF232833),
    erreur = Color(0xFFF87171),
    ok = Color(0xFF34D399),
    alerte = Color(0xFFFBBF24),
)

/**
 * Used when the system is not in dark theme, and it has the same fields as Sombre.
 */
private val Clair = Palette(
    fond = Color(0xFFF6F8FB),
    surface = Color(0xFFFFFFFF),
    bord = Color(0xFFE5E9F0),
    texte = Color(0xFF0B1220),
    doux = Color(0xFF5B6779),
    rail = Color(0xFFDCE1EA),
    erreur = Color(0xFFDC2626),
    ok = Color(0xFF059669),
    alerte = Color(0xFFB45309),
)

/** Couleur de marque par défaut. */
private val BleuQuateRio = Color(0xFF2563EB)

/**
 * Formats a French short weekday with 24-hour time, so an instant at 14:05 local time on a Tuesday
 * gives "mar. 14:05".
 */
private val formatHeure = DateTimeFormatter.ofPattern("EEE HH:mm", Locale.FRENCH)

/**
 * Turns the core's branding colour into a Color. A null or blank value gives BleuQuateRio. A
 * string that parseColor cannot read throws IllegalArgumentException, which is caught and also
 * gives BleuQuateRio.
 */
private fun couleur(hex: String?): Color = try {
    if (hex.isNullOrBlank()) BleuQuateRio else Color(AndroidColor.parseColor(hex))
} catch (_: IllegalArgumentException) {
    BleuQuateRio
}

/**
 * Converts an ISO-8601 instant to the device's time zone. Any parse failure, including the empty
 * string that optString returns for a missing key, gives "", and the caller then hides the row.
 */
private fun heure(iso: String): String = try {
    Instant.parse(iso).atZone(ZoneId.systemDefault()).format(formatHeure)
} catch (_: Exception) {
    ""
}

/** État courant du coeur, en JSON (lu hors du thread principal). */
private fun lireEtat(): String = Mobile.etat()

// ─── Écran principal ────────────────────────────────────────────────────────

@Composable
fun Ecran(
    erreur: String,
    surActivation: (estConnecte: Boolean) -> Unit,
    surAdresse: (adresse: String) -> Unit,
    surOubli: () -> Unit,
    surClient: (id: Long) -> Unit,
) {
    // Follows the system dark-mode setting on every recomposition.
    val palette = if (isSystemInDarkTheme()) Sombre else Clair

    // Starts as an empty object, so before the first poll every optString default applies and the
    // screen shows the disconnected state.
    var etat by remember { mutableStateOf(JSONObject("{}")) }
    // Confirmation de déconnexion du profil.
    var confirmerOubli by remember { mutableStateOf(false) }
    // État « visé » : base de l'animation. Pose au clic, lâché au prochain état réel.
    var vise by remember { mutableStateOf<String?>(null) }
    // attendus holds the real states that count as reaching the target chosen at the last click.
    var attendus by remember { mutableStateOf<List<String>>(emptyList()) }
    // limite is a wall-clock deadline in milliseconds, set to the click time plus 20 000.
    var limite by remember { mutableStateOf(0L) }

    // Relit l'état chaque seconde.
    LaunchedEffect(Unit) {
        // The loop lasts as long as Ecran stays in composition. LaunchedEffect cancels it on exit,
        // and the cancellation takes effect at withContext or delay.
        while (true) {
            val courant = try {
                // Mobile.etat is a blocking call into the core, so it runs on the IO dispatcher. A
                // thrown error or invalid JSON gives an empty object, which is then displayed as
                // disconnected.
                JSONObject(withContext(Dispatchers.IO) { lireEtat() })
            } catch (_: Exception) {
                JSONObject("{}")
            }
            // A missing "etat" key counts as "deconnecte". Trace: after a click from the
            // disconnected state, attendus is ["attente", "connecte"]. A poll reading "deconnecte"
            // gives false, and one reading "attente" gives true.
            val avance = courant.optString("etat", "deconnecte") in attendus
            // Lâcher l'attente à la première lecture significative :
            // - l'état demandé est atteint ;
            // - un message est signalé ;
            // - garde-fou de 20 s.
            val message = courant.optString("message", "")
            // vise is released on a non-matching read only when the core reports a message or the
            // deadline has passed. Otherwise the switch keeps showing the target, so a poll at 5 s
            // that still reads "deconnecte" leaves it in the middle.
            if (vise != null && !avance && (message.isNotBlank() || System.currentTimeMillis() > limite)) {
                vise = null
            } else if (avance) {
                vise = null
            }
            // etat is written after vise, so the target and the new real state are applied
            // together in the next frame.
            etat = courant
            delay(1000)
        }
    }

    val apparence = etat.optJSONObject("apparence")
    // The branding object from the core sets the accent colour used by the switch, cards, badges
    // and background glow.
    val marque = couleur(apparence?.optString("couleur"))
    val nom = apparence?.optString("nom")?.takeIf { it.isNotBlank() } ?: "QuateRio"

    val etatReel = etat.optString("etat", "deconnecte")
    // A pending target takes precedence over the real state for everything drawn below.
    val etatAffiche = vise ?: etatReel
    val connecte = etatAffiche == "connecte"
    val attente = etatAffiche == "attente"
    // An activity-side error hides the core's message; the core's message is shown only while
    // erreur is blank.
    val messageErreur = erreur.ifBlank { etat.optString("message", "") }
    val profil = etat.optString("profil", "")
    // Opened by a long press on the switch or by the footer button. Confirming closes the dialog
    // and then calls surOubli.
    if (confirmerOubli) {
        AlertDialog(
            onDismissRequest = { confirmerOubli = false },
            confirmButton = {
                TextButton(onClick = { confirmerOubli = false; surOubli() }) {
                    Text("Se déconnecter du profil")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmerOubli = false }) { Text("Annuler") }
            },
            title = { Text("Déconnexion du profil") },
            text = {
                Text(
                    text = "$profil ne sera plus mémorisé sur ce téléphone. La " +
                            "prochaine activation demandera de se reconnecter, éventuellement " +
                            "avec un autre compte.",
                )
            },
        )
    }

    // The background is painted in two layers: first the solid palette background, then a radial
    // gradient from the accent colour at 22% alpha fading to transparent.
    Box(
        Modifier
            .fillMaxSize()
            .background(palette.fond)
            .background(
                Brush.radialGradient(
                    colors = listOf(marque.copy(alpha = 0.22f), Color.Transparent),
                    center = Offset(540f, 0f),
                    radius = 900f,
                ),
                alpha = 1f,
            ),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Content is capped at 480dp wide, centred, and scrolls vertically, while
        // systemBarsPadding keeps it clear of the bars drawn over because of edge-to-edge.
        Column(
            Modifier
                .systemBarsPadding()
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // ── En-tête ──
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // No content description is given, because the brand name text beside it already
                // carries the meaning.
                Image(
                    painter = painterResource(R.drawable.logo),
                    contentDescription = null,
                    modifier = Modifier
                        .size(30.dp)
                        .clip(RoundedCornerShape(8.dp)),
                )
                Text(
                    text = nom,
                    color = palette.texte,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            // While the core says the app still needs configuring, the welcome form replaces the
            // switch and its label.
            if (etat.optBoolean("a_configurer", false)) {
                Accueil(palette, marque, surAdresse)
            } else {
                // ── Bouton interrupteur ──
                Interrupteur(
                    palette = palette,
                    teinte = marque,
                    actif = connecte,
                    enAttente = attente,
                    onClick = {
                        if (vise == null) {
                            // The choice uses the real state, not the displayed one. From
                            // "attente" a click asks to connect again, and the next poll releases
                            // vise at once, since "attente" is expected.
                            // Déconnecté → connecting ; déjà connecté → disconnecting.
                            vise = if (etatReel != "connecte") "attente" else "deconnecte"
                            attendus = if (etatReel != "connecte") listOf("attente", "connecte")
                            else listOf("deconnecte")
                            // Taps are ignored while a target is pending, because of the vise ==
                            // null guard. The poll loop uses this deadline to give up waiting
                            // after 20 s.
                            limite = System.currentTimeMillis() + 20_000
                            // The real connected flag is passed on, and MainActivity.basculer
                            // disconnects when it is true and connects when it is false.
                            surActivation(etatReel == "connecte")
                        }
                    },
                    onLongClick = { if (profil.isNotBlank()) confirmerOubli = true },
                )

                // ── Libellé d'état sous l'interrupteur ──
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // The title follows the displayed state, so just after a click from the
                    // disconnected state it already reads "Authentification…".
                    val titre = when {
                        connecte -> "Activé"
                        attente -> "Authentification…"
                        else -> "Désactivé"
                    }
                    Text(
                        text = titre,
                        color = palette.texte,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    val detail = when {
                        // When connected, the detail line shows the current client's name, or
                        // nothing if the core gives no client object.
                        connecte -> etat.optJSONObject("client")?.optString("nom") ?: ""
                        attente -> "Terminez la connexion dans le navigateur"
                        else -> apparence?.optString("texte_connecter")
                            ?.takeIf { it.isNotBlank() } ?: "Activer"
                    }
                    Text(
                        text = detail,
                        color = palette.doux,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }

            // ── Message d'information / d'erreur ──
            if (messageErreur.isNotBlank()) {
                // Drawn in the error colour on a faint background of the same colour, for activity
                // errors and core messages alike.
                Text(
                    text = messageErreur,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(palette.erreur.copy(alpha = 0.12f))
                        .padding(12.dp),
                    color = palette.erreur,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }

            // ── Cartes (connecté uniquement) ──
            if (connecte) {
                Carte(palette, "Session") {
                    Ligne(palette, "Identité", etat.optString("identite"))
                    // A "/32" suffix is dropped for display, while any other prefix length is
                    // shown as received.
                    Ligne(palette, "Adresse", etat.optString("adresse").removeSuffix("/32"), mono = true)
                    // The expiry row appears only when heure can parse "expire_le".
                    heure(etat.optString("expire_le")).takeIf { it.isNotBlank() }?.let {
                        Ligne(palette, "Jusqu'à", it)
                    }
                }

                // Each site gets one row with its connection mode shown as a Badge; the card is
                // hidden when the array is missing or empty.
                val liens = etat.optJSONArray("liens")
                if (liens != null && liens.length() > 0) {
                    Carte(palette, "Sites") {
                        for (i in 0 until liens.length()) {
                            val lien = liens.getJSONObject(i)
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    text = lien.optString("site"),
                                    color = palette.texte,
                                    fontSize = 14.sp,
                                    modifier = Modifier.weight(1f),
                                )
                                Badge(palette, lien.optString("mode"), marque)
                            }
                        }
                    }
                }

                val clients = etat.optJSONArray("clients")
                // A choice of client is offered only when there are at least two. When there is no
                // current client, actuel is -1, so no row is marked and every row is clickable.
                if (clients != null && clients.length() > 1) {
                    val actuel = etat.optJSONObject("client")?.optLong("id") ?: -1
                    Carte(palette, "Client") {
                        for (i in 0 until clients.length()) {
                            val c = clients.getJSONObject(i)
                            val id = c.optLong("id")
                            val actif = id == actuel
                            // The current client's row is not clickable, so choosing it again
                            // sends nothing to the core.
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(10.dp))
                                    .clickable(enabled = !actif) { surClient(id) }
                                    .padding(horizontal = 4.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                // Radio-style marker: the ring uses the accent colour and a filled
                                // dot for the current client, and the border colour otherwise.
                                Box(
                                    Modifier
                                        .size(18.dp)
                                        .clip(CircleShape)
                                        .border(2.dp, if (actif) marque else palette.bord, CircleShape),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    if (actif) {
                                        Box(Modifier.size(8.dp).clip(CircleShape).background(marque))
                                    }
                                }
                                Text(c.optString("nom"), color = palette.texte, fontSize = 14.sp)
                            }
                        }
                    }
                }
            }

            // Pied : profil et déconnexion du profil
            // (masqué sur l'écran d'accueil, encore rien à déconnecter).
            if (profil.isNotBlank() && !etat.optBoolean("a_configurer", false)) {
                // Hidden when no profile is stored, and on the welcome screen.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Rappelle le compte mémorisé et propose la déconnexion du profil.
                    Text(
                        text = "Profil : $profil" +
                            if (etat.optBoolean("memorise", false)) " · appareil mémorisé" else "",
                        color = palette.doux,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                    // Does not forget the profile directly: it opens the same confirmation dialog
                    // as a long press on the switch.
                    TextButton(onClick = { confirmerOubli = true }) {
                        Text("Se déconnecter du profil", color = palette.erreur, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

// ─── Interrupteur ───────────────────────────────────────────────────────────

@Composable
private fun Interrupteur(
    palette: Palette,
    teinte: Color,
    actif: Boolean,
    enAttente: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // The knob sits at 6dp when off, at 60dp when on, and at 33dp, the midpoint, while waiting. A
    // damping ratio below 1 lets it overshoot slightly before it settles.
    val x by animateDpAsState(
        targetValue = if (actif) 60.dp else if (enAttente) 33.dp else 6.dp,
        // Spring amorti : la poignée glisse avec un « clic » physique.
        animationSpec = spring(dampingRatio = 0.62f, stiffness = 400f),
        label = "position",
    )
    // The rail takes the full accent colour when on, the accent at 45% alpha while waiting, and
    // the palette rail colour when off, with a 300 ms transition between them.
    val couleurRail by animateColorAsState(
        targetValue = when {
            actif -> teinte
            enAttente -> teinte.copy(alpha = 0.45f)
            else -> palette.rail
        },
        animationSpec = tween(300),
        label = "rail",
    )
    // The power glyph is grey only when the switch is off and not waiting.
    val couleurSymbole by animateColorAsState(
        targetValue = if (actif || enAttente) teinte else Color(0xFF8A94A6),
        animationSpec = tween(300),
        label = "symbole",
    )
    // Halo, dessiné pendant l'attente.
    val t = rememberInfiniteTransition(label = "pulsation")
    // anneau rises from 0 to 1 every 1600 ms and restarts. The transition runs all the time, but
    // it is only drawn while waiting.
    val anneau by t.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1600), RepeatMode.Restart),
        label = "halo",
    )

    // The glow shadow is drawn only when active. The semantics make accessibility services
    // announce a switch with its state, and combinedClickable gives it both a tap action and a
    // long-press action.
    Box(
        Modifier
            .padding(top = 12.dp)
            .size(width = 122.dp, height = 66.dp)
            .shadow(
                elevation = if (actif) 22.dp else 0.dp,
                shape = CircleShape,
                ambientColor = teinte,
                spotColor = teinte,
            )
            .clip(CircleShape)
            .background(couleurRail)
            .border(1.dp, palette.bord, CircleShape)
            .semantics {
                role = Role.Switch
                contentDescription = "QuateRio"
                stateDescription = when {
                    actif -> "Activé"
                    enAttente -> "Authentification en cours"
                    else -> "Désactivé"
                }
            }
            .combinedClickable(onLongClick = onLongClick, onClick = onClick),
    ) {
        // The white knob is offset horizontally by the animated x value and 6dp from the top.
        Box(
            Modifier
                .offset(x = x, y = 6.dp)
                .size(54.dp)
                .shadow(6.dp, CircleShape)
                .clip(CircleShape)
                .background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            // Onde qui gonfle et s'efface pendant l'attente.
            if (enAttente) {
                // The ring fades while it grows. At anneau 0.5, alpha is 0.5 × 0.35 = 0.175, and
                // the radius is 0.85 of half of 54dp, about 23dp.
                Canvas(Modifier.size(54.dp)) {
                    drawCircle(
                        color = teinte.copy(alpha = (1f - anneau) * 0.35f),
                        radius = size.minDimension / 2 * (anneau * 0.3f + 0.7f),
                        style = Stroke(width = 4.dp.toPx()),
                    )
                }
            }
            // Glyphe « power » dessiné.
            Canvas(Modifier.size(22.dp)) {
                // The stroke width is 12% of the 22dp canvas, about 2.6dp. The arc starts at -60°
                // and sweeps 300° clockwise, which leaves a 60° gap at the top, and the vertical
                // line fills that gap down to 45% of the height.
                val largeur = size.minDimension * 0.12f
                drawArc(
                    color = couleurSymbole,
                    startAngle = -60f,
                    sweepAngle = 300f,
                    useCenter = false,
                    style = Stroke(width = largeur, cap = StrokeCap.Round),
                )
                drawLine(
                    color = couleurSymbole,
                    start = Offset(size.width / 2f, 0f),
                    end = Offset(size.width / 2f, size.height * 0.45f),
                    strokeWidth = largeur,
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}

/** Saisie de l'adresse du service QuateRio. */
@Composable
private fun Accueil(palette: Palette, teinte: Color, surAdresse: (String) -> Unit) {
    // The address typed in the field stays local to this form until the button is pressed.
    var adresse by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxWidth().padding(top = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "Bienvenue",
            color = palette.texte,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Text(
            "Adresse de votre service QuateRio, fournie par votre support informatique.",
            color = palette.doux,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = adresse,
            onValueChange = { adresse = it },
            placeholder = { Text("https://quaterio.example") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = palette.texte,
                unfocusedTextColor = palette.texte,
                focusedContainerColor = palette.surface,
                unfocusedContainerColor = palette.surface,
                cursorColor = teinte,
                focusedBorderColor = teinte,
                unfocusedBorderColor = palette.bord,
            ),
        )
        // The trimmed text goes to definirServeur, where the core checks it. A rejection shows up
        // as an error message, and the form stays on screen while a_configurer remains true.
        Button(
            onClick = { surAdresse(adresse.trim()) },
            colors = ButtonDefaults.buttonColors(containerColor = teinte),
            shape = CircleShape,
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) {
            Text("Continuer")
        }
    }
}

// ─── Composants ─────────────────────────────────────────────────────────────

@Composable
private fun Carte(palette: Palette, titre: String, contenu: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(palette.surface)
            .border(1.dp, palette.bord, RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Uppercasing uses Locale.ROOT, so the title does not depend on the device language's case
        // rules.
        Text(
            text = titre.uppercase(Locale.ROOT),
            color = palette.doux,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.4.sp,
        )
        Spacer(Modifier.height(6.dp))
        contenu()
    }
}

/**
 * The label takes all remaining width through weight, which pushes the value to the right edge.
 */
@Composable
private fun Ligne(palette: Palette, libelle: String, valeur: String, mono: Boolean = false) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(libelle, color = palette.doux, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(
            text = valeur,
            color = palette.texte,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default,
            textAlign = TextAlign.End,
        )
    }
}

/**
 * Maps the core's link mode to a label and a colour. Any other value, including the empty string
 * for a missing key, shows "en cours…" in the accent colour.
 */
@Composable
private fun Badge(palette: Palette, statut: String, teinte: Color) {
    val (libelle, couleur) = when (statut) {
        "direct" -> "direct" to palette.ok
        "relais" -> "relais" to palette.alerte
        "echec" -> "échec" to palette.erreur
        else -> "en cours…" to teinte
    }
    // A 999dp corner radius is larger than any half-height here, so the badge is drawn as a pill.
    Text(
        text = "● $libelle",
        color = couleur,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(couleur.copy(alpha = 0.13f))
            .padding(horizontal = 9.dp, vertical = 2.dp),
    )
}
