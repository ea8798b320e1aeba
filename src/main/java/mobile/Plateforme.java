package mobile;

/** Services fournis par la plateforme hôte. */
public interface Plateforme {
    /** Ouvre l'interface TUN. */
    long ouvrirTun(String adresse, String routes, String dns);

    /** Ferme l'interface TUN. */
    void fermerTun();

    /** Ouvre une URL dans le navigateur de la plateforme. */
    void ouvrirNavigateur(String url);
}
