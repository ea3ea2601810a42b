// Stand-in for the site's post pages (the real site can't be reached here): an HTTPS server on
// loopback that serves what a folder holds. For the start (StartApp) and the tests only.
//   GET /p/<id>/      a page whose meta tags give og:image (<id>.jpg), og:video (<id>.mp4) and
//                     og:description (the text of <id>.txt), each only when that file exists;
//                     404 when there is neither <id>.jpg nor <id>.mp4
//   GET /media/<file> the file's bytes; 404 when missing
// Its certificate, for www.instagram.com and localhost, is made at start with the JDK's keytool,
// and this JVM's HTTPS clients are made to trust it, as a device does with an installed one.
package postserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class PostPageServer {
    private static final char[] PASSWORD = "stand-in".toCharArray();

    private final File folder;
    private final HttpsServer server;

    public PostPageServer(File folder) throws Exception {
        this.folder = folder;
        SSLContext ssl = makeSslContext();
        SSLContext.setDefault(ssl);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/p/", this::page);
        server.createContext("/media/", this::media);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String postUrl(String id) {
        return "https://www.instagram.com:" + port() + "/p/" + id + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void page(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().replaceAll("^/p/|/$", "");
        String media = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/media/" + id;
        File image = new File(folder, id + ".jpg"), video = new File(folder, id + ".mp4"), text = new File(folder, id + ".txt");
        if (!image.exists() && !video.exists()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        StringBuilder html = new StringBuilder("<html><head>");
        if (image.exists()) html.append(meta("og:image", media + ".jpg"));
        if (video.exists()) html.append(meta("og:video", media + ".mp4"));
        if (text.exists()) html.append(meta("og:description", new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8)));
        html.append("</head><body></body></html>");
        send(exchange, 200, html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void media(HttpExchange exchange) throws IOException {
        File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
        send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
    }

    private static String meta(String property, String content) {
        return "<meta property=\"" + property + "\" content=\"" + content.replace("&", "&amp;").replace("\"", "&quot;") + "\">";
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // A self-signed key made by keytool, used both as the server's key and as the clients' trust
    private static SSLContext makeSslContext() throws Exception {
        File keyStoreFile = File.createTempFile("post-stand-in", ".p12");
        keyStoreFile.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=www.instagram.com", "-ext", "SAN=dns:www.instagram.com,dns:localhost",
                "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD);
        }
        keyStoreFile.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return ssl;
    }
}
