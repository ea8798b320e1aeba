/*
 * Stand-in du périphérique VPN sous Robolectric, où VpnService.Builder n'a pas de système derrière
 * lui : une ombre des seuls appels de QuateRioVpn.ouvrirTun. Les adresses passent par les méthodes
 * réelles (InetAddress) et leurs contrôles ; l'ombre retient l'interface montée, et establish()
 * rend un vrai descripteur (un fichier temporaire) dont detachFd() donne le numéro.
 */
package appareil;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class OmbreConstructeurVpn {
    /** La dernière interface montée par establish(). */
    public static OmbreConstructeurVpn montee;

    public final List<String> adresses = new ArrayList<>(), routes = new ArrayList<>(), dns = new ArrayList<>();
    public final List<String> exclues = new ArrayList<>();

    @RealObject private VpnService.Builder reel;

    @Implementation
    protected VpnService.Builder addAddress(String adresse, int prefixe) {
        reel.addAddress(numerique(adresse), prefixe);
        adresses.add(adresse + "/" + prefixe);
        return reel;
    }

    @Implementation
    protected VpnService.Builder addRoute(String adresse, int prefixe) {
        reel.addRoute(numerique(adresse), prefixe);
        routes.add(adresse + "/" + prefixe);
        return reel;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String adresse) {
        reel.addDnsServer(numerique(adresse));
        dns.add(adresse);
        return reel;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String paquet) {
        exclues.add(paquet);
        return reel;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File f = File.createTempFile("tun", null);
        f.deleteOnExit();
        ParcelFileDescriptor fichier = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE);
        montee = this;
        return new ParcelFileDescriptor(fichier) {
            @Override
            public int detachFd() {
                return fichier.getFd();
            }
        };
    }

    /** Comme InetAddress.parseNumericAddress, absent de la JVM : un littéral IP, jamais un nom. */
    private static InetAddress numerique(String adresse) {
        try {
            if (adresse.matches("[0-9.]+|.*:.*")) return InetAddress.getByName(adresse);
        } catch (UnknownHostException e) {
            // même refus qu'un nom
        }
        throw new IllegalArgumentException("Not a numeric address: " + adresse);
    }
}
