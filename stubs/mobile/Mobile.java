/*
 * Stand-in du coeur (la liaison Go `mobile.Mobile`), qui ne peut pas être obtenu ici : seuls les
 * appels que fait l'appli, sur le service QuateRio à l'adresse saisie (connexion, session, sites).
 * Son état vient des appels reçus et des réponses du service, et il garde dans le dossier donné à
 * demarrer ce qu'une session suivante relit (adresse et apparence, jeton et profil, client choisi).
 */
package mobile;

import android.os.ParcelFileDescriptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Properties;
import java.util.UUID;

public final class Mobile {
    private Mobile() {}

    private static String dossier, appareil, systeme;
    private static Plateforme plateforme;
    /** Ce qui est gardé d'un lancement à l'autre : adresse, apparence, jeton, profil, client. */
    private static Properties memoire = new Properties();

    private static String etat = "deconnecte", message = "", expireLe = "";
    private static JSONObject session, client;
    private static JSONArray liens;
    private static long descripteur = -1;
    /** Augmente à chaque connexion ou déconnexion : une connexion plus ancienne s'arrête. */
    private static int tour;
    /** Réveille l'attente de la connexion dans le navigateur. */
    private static final Object reveil = new Object();

    /** Lit ce qu'un lancement précédent a gardé ; sur le même dossier, la session en cours continue. */
    public static synchronized void demarrer(String dossier, String appareil, String systeme, Plateforme plateforme)
            throws IOException {
        Mobile.appareil = appareil;
        Mobile.systeme = systeme;
        Mobile.plateforme = plateforme;
        if (dossier.equals(Mobile.dossier)) return;
        Properties lue = new Properties();
        File fichier = new File(dossier, "coeur.properties");
        if (fichier.exists()) {
            try (InputStream in = new FileInputStream(fichier)) { lue.load(in); }
        }
        arreter();
        memoire = lue;
        Mobile.dossier = dossier;
    }

    public static synchronized String etat() throws JSONException {
        JSONObject e = new JSONObject()
                .put("etat", etat)
                .put("message", message)
                .put("a_configurer", memoire.getProperty("adresse", "").isEmpty())
                .put("profil", memoire.getProperty("profil", ""))
                .put("memorise", memoire.containsKey("jeton"))
                .put("apparence", new JSONObject(memoire.getProperty("apparence", "{}")));
        if (session != null) {
            JSONArray clients = new JSONArray();
            for (int i = 0; i < session.getJSONArray("clients").length(); i++) {
                JSONObject c = session.getJSONArray("clients").getJSONObject(i);
                clients.put(new JSONObject().put("id", c.getLong("id")).put("nom", c.getString("nom")));
            }
            e.put("identite", session.optString("identite"))
                    .put("adresse", session.optString("adresse"))
                    .put("expire_le", expireLe)
                    .put("client", new JSONObject().put("id", client.getLong("id")).put("nom", client.getString("nom")))
                    .put("clients", clients)
                    .put("liens", liens);
        }
        return e.toString();
    }

    public static void definirServeur(String adresse) throws Exception {
        if (!adresse.matches("https?://[^/?#\\s]+/?")) {
            throw new Exception("Adresse invalide : saisissez l'adresse du service, par exemple https://quaterio.example");
        }
        String base = adresse.replaceAll("/$", "");
        JSONObject apparence;
        try {
            apparence = new JSONObject(lire(base + "/apparence"));
        } catch (IOException e) {
            throw new Exception("Service injoignable : " + base);
        }
        synchronized (Mobile.class) {
            memoire.setProperty("adresse", base);
            memoire.setProperty("apparence", apparence.toString());
            enregistrer();
        }
    }

    /**
     * Reprend le jeton gardé, ou fait ouvrir la page de connexion au navigateur et attend qu'elle
     * soit faite ; puis demande l'interface à la plateforme, tant que le service n'est pas là.
     */
    public static void connecter() throws Exception {
        String base, jeton;
        int t;
        synchronized (Mobile.class) {
            base = memoire.getProperty("adresse", "");
            if (base.isEmpty()) throw new Exception("Aucun service QuateRio configuré");
            t = ++tour;
            message = "";
            jeton = memoire.getProperty("jeton");
        }
        try {
            String reponse = jeton == null ? null : lire(base + "/session?jeton=" + jeton);
            if (reponse == null) {
                jeton = UUID.randomUUID().toString();
                synchronized (Mobile.class) {
                    if (t != tour) return;
                    etat = "attente";
                }
                plateforme.ouvrirNavigateur(base + "/connexion?jeton=" + jeton + "&appareil="
                        + URLEncoder.encode(appareil + " (" + systeme + ")", "UTF-8"));
                for (int i = 0; reponse == null && i < 300; i++) {
                    synchronized (reveil) { reveil.wait(1000); }
                    if (t != tour) return;
                    reponse = lire(base + "/session?jeton=" + jeton);
                }
                if (reponse == null) {
                    echec(t, "Connexion non terminée dans le navigateur");
                    return;
                }
            }
            JSONObject s = new JSONObject(reponse);
            synchronized (Mobile.class) {
                if (t != tour) return;
                memoire.setProperty("jeton", jeton);
                memoire.setProperty("profil", s.getString("profil"));
                enregistrer();
            }
            long fd = -1;
            // -1 tant que le service VPN n'est pas créé : quelques secondes pour qu'il le soit.
            for (int i = 0; fd < 0 && i < 25; i++) {
                if (i > 0) Thread.sleep(200);
                fd = plateforme.ouvrirTun(s.getString("adresse"), s.optString("routes"), s.optString("dns"));
            }
            synchronized (Mobile.class) {
                if (t != tour) {
                    fermer(fd);
                    return;
                }
                if (fd < 0) {
                    etat = "deconnecte";
                    message = "Interface VPN impossible à ouvrir";
                    return;
                }
                descripteur = fd;
                session = s;
                expireLe = Instant.now().plusSeconds(s.getLong("duree")).toString();
                choisir(Long.parseLong(memoire.getProperty("client", "-1")));
                etat = "connecte";
            }
        } catch (IOException e) {
            echec(t, "Service injoignable : " + e.getMessage());
        }
    }

    public static synchronized void deconnecter() {
        arreter();
    }

    /** Comme deconnecter, et oublie jeton, profil et client : la prochaine activation se reconnecte. */
    public static synchronized void oublierProfil() throws IOException {
        arreter();
        memoire.remove("jeton");
        memoire.remove("profil");
        memoire.remove("client");
        enregistrer();
    }

    public static synchronized void basculer(long id) throws Exception {
        JSONArray clients = session == null ? new JSONArray() : session.getJSONArray("clients");
        for (int i = 0; i < clients.length(); i++) {
            if (clients.getJSONObject(i).getLong("id") == id) {
                choisir(id);
                memoire.setProperty("client", Long.toString(id));
                enregistrer();
                return;
            }
        }
        throw new Exception("Client inconnu : " + id);
    }

    public static void changementReseau() {
        renegocier();
    }

    /** Retour dans l'appli : la connexion en attente regarde tout de suite, une session renégocie. */
    public static void reveiller() {
        synchronized (reveil) { reveil.notifyAll(); }
        renegocier();
    }

    /** Relit les sites de la session auprès du service ; injoignable, chaque lien est en échec. */
    private static void renegocier() {
        String url;
        int t;
        synchronized (Mobile.class) {
            if (!etat.equals("connecte")) return;
            url = memoire.getProperty("adresse") + "/session?jeton=" + memoire.getProperty("jeton");
            t = tour;
        }
        String reponse;
        try {
            reponse = lire(url);
        } catch (IOException e) {
            reponse = null;
        }
        synchronized (Mobile.class) {
            if (t != tour) return;
            try {
                if (reponse != null) {
                    session = new JSONObject(reponse);
                    choisir(client.getLong("id"));
                } else {
                    for (int i = 0; i < liens.length(); i++) liens.getJSONObject(i).put("mode", "echec");
                }
            } catch (JSONException e) {
                message = "Réponse du service illisible";
            }
        }
    }

    /** Le client d'identifiant donné, ou le premier, et ses sites. */
    private static void choisir(long id) throws JSONException {
        JSONArray clients = session.getJSONArray("clients");
        client = clients.getJSONObject(0);
        for (int i = 0; i < clients.length(); i++) {
            if (clients.getJSONObject(i).getLong("id") == id) client = clients.getJSONObject(i);
        }
        liens = new JSONArray(client.getJSONArray("sites").toString());
    }

    private static synchronized void echec(int t, String texte) {
        if (t != tour) return;
        etat = "deconnecte";
        message = texte;
    }

    private static void arreter() {
        tour++;
        synchronized (reveil) { reveil.notifyAll(); }
        fermer(descripteur);
        descripteur = -1;
        if (plateforme != null) plateforme.fermerTun();
        etat = "deconnecte";
        message = "";
        session = null;
        client = null;
        liens = null;
    }

    /** Le descripteur de l'interface appartient au coeur, qui le ferme. */
    private static void fermer(long fd) {
        if (fd < 0) return;
        try {
            ParcelFileDescriptor.adoptFd((int) fd).close();
        } catch (IOException e) {
            message = "Fermeture de l'interface : " + e.getMessage();
        }
    }

    private static void enregistrer() throws IOException {
        try (OutputStream out = new FileOutputStream(new File(dossier, "coeur.properties"))) {
            memoire.store(out, null);
        }
    }

    /** GET sur le service : le corps, ou null sur 401 (jeton pas encore connecté). */
    private static String lire(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        try {
            if (c.getResponseCode() == 401) return null;
            if (c.getResponseCode() != 200) throw new IOException("réponse " + c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            c.disconnect();
        }
    }
}
