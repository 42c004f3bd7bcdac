/*
 * Stand-in for the servers DomainResolver calls: the list mirrors, Cloudflare's DNS-over-HTTPS
 * JSON service and the mirror sites. One HTTPS server on 127.0.0.1:443 with the certificate in
 * stubs/keystore.p12; stubs/hosts points their names here.
 */
package top.anime10.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves ROOT/HOST/PATH for GET and HEAD: 200 with the file, 404 where the host's folder lacks
 * it, 503 where ROOT has no folder for the host (a site that is down). GET /dns-query on
 * cloudflare-dns.com answers from ROOT/dns.txt, one record a line: "NAME TYPE DATA".
 */
public class StubServer {

    public static HttpsServer start(File root) throws Exception {
        char[] password = "stubpass".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/keystore.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            URI uri = exchange.getRequestURI();
            System.out.println("stub: " + exchange.getRequestMethod() + " https://" + host + uri);
            File dir = new File(root, host);
            File file = new File(dir, uri.getPath());
            byte[] body = null;
            int code = 503;
            if (host.equals("cloudflare-dns.com") && uri.getPath().equals("/dns-query")) {
                code = 200;
                body = dns(root, uri.getQuery().replaceAll("(^|.*&)name=([^&]*).*", "$2"));
            } else if (file.isFile()) {
                code = 200;
                body = Files.readAllBytes(file.toPath());
            } else if (dir.isDirectory()) {
                code = 404;
            }
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(code, head || body == null ? -1 : body.length);
            if (!head && body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The DoH JSON answer for NAME: its records in "Answer", none where it has no records. */
    private static byte[] dns(File root, String name) throws java.io.IOException {
        StringBuilder answer = new StringBuilder();
        File records = new File(root, "dns.txt");
        for (String line : records.isFile() ? Files.readAllLines(records.toPath()) : java.util.List.<String>of()) {
            String[] record = line.split(" ", 3);
            if (!record[0].equals(name)) continue;
            answer.append(answer.length() == 0 ? "" : ",").append("{\"name\":\"").append(name)
                    .append("\",\"type\":").append(record[1]).append(",\"data\":\"\\\"")
                    .append(record.length > 2 ? record[2] : "").append("\\\"\"}");
        }
        String json = "{\"Status\":0" + (answer.length() == 0 ? "" : ",\"Answer\":[" + answer + "]") + "}";
        return json.getBytes(StandardCharsets.UTF_8);
    }
}
