/*
 * Stand-in du service QuateRio distant (connexion, sessions, sites), qui n'est pas reconstruit : un
 * petit serveur HTTP sur 127.0.0.1, port libre, qui sert service.json posé à côté de lui. Ouvrir la
 * page de connexion connecte le jeton donné ; la connexion elle-même n'est pas refaite.
 */
package service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServiceQuateRio {
    private final HttpServer serveur;
    /** Jetons dont la page de connexion a été ouverte. */
    private final Set<String> connectes = ConcurrentHashMap.newKeySet();

    public ServiceQuateRio() throws Exception {
        JSONObject donnees = new JSONObject(new String(
                Files.readAllBytes(Paths.get("stubs/service/service.json")), StandardCharsets.UTF_8));
        String apparence = donnees.getJSONObject("apparence").toString();
        String session = donnees.getJSONObject("session").toString();
        serveur = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serveur.createContext("/apparence", e -> repondre(e, 200, apparence));
        serveur.createContext("/connexion", e -> {
            connectes.add(parametre(e, "jeton"));
            repondre(e, 200, "<p>" + parametre(e, "appareil") + " est connecté : revenez à l'appli.</p>");
        });
        serveur.createContext("/session", e -> {
            if (connectes.contains(parametre(e, "jeton"))) repondre(e, 200, session);
            else repondre(e, 401, "{}");
        });
        serveur.start();
    }

    public String adresse() {
        return "http://127.0.0.1:" + serveur.getAddress().getPort();
    }

    public void arreter() {
        serveur.stop(0);
    }

    private static String parametre(HttpExchange e, String nom) {
        String requete = e.getRequestURI().getRawQuery();
        Matcher m = Pattern.compile("(?:^|&)" + nom + "=([^&]*)").matcher(requete == null ? "" : requete);
        return m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : "";
    }

    private static void repondre(HttpExchange e, int code, String corps) throws IOException {
        byte[] octets = corps.getBytes(StandardCharsets.UTF_8);
        e.sendResponseHeaders(code, octets.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(octets);
        }
    }
}
