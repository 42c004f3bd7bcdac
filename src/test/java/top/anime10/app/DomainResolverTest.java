/*
 * Tests DomainResolver through Robolectric against the local HTTPS server, which is started on a
 * fresh temporary folder before each test and stopped after it. Each test writes files with put(),
 * so a host answers while the folder holds a directory for it. Tests seed or read the domain_prefs
 * preferences and then call resolve(). Lists are signed with a key pair made for each test
 * instance, and resolver() puts that key's public half into the resolver by reflection so those
 * lists verify.
 */
package top.anime10.app;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Base64;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.KeyPairGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.anime10.stubs.StubServer;

/**
 * The app's jobs and the rules they rest on, against the stand-in serving a folder each test fills.
 * mirror1..3.example are up while the folder has theirs; other names don't resolve.
 */
@RunWith(RobolectricTestRunner.class)
public class DomainResolverTest {

    private static final String RAW = "raw.githubusercontent.com/example-owner/example-repo/main/a10.json";
    private static final String CDN = "cdn.jsdelivr.net/gh/example-owner/example-repo@main/a10.json";
    private static final String GITLAB = "gitlab.com/example-owner/example-repo/-/raw/main/a10.json";

    @Rule public TemporaryFolder root = new TemporaryFolder();
    /**
     * Each test gets a new key, so a list signed by any other generated pair fails verification,
     * as CDN's does below.
     */
    private final KeyPair key = new KeyPairGenerator().generateKeyPair();
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("domain_prefs", 0);
    private HttpsServer server;

    @Before public void start() throws Exception {
        server = StubServer.start(root.getRoot());
    }

    @After public void stop() {
        server.stop(0);
    }

    @Test public void openingTheAppShowsTheResolvedDomain() throws Exception {
        prefs.edit().putString("last_domain", "mirror1.example").commit();
        put("mirror1.example/robots.txt", "");
        assertEquals("mirror1.example", AppLauncher.open());
    }

    @Test public void savedDomainIsReusedOnlyWhileAlive() throws Exception {
        prefs.edit().putString("last_domain", "mirror2.example").commit();
        put("mirror2.example/robots.txt", "");
        put("mirror1.example/robots.txt", "");
        put(RAW, list(key, "a10", "mirror1.example"));
        assertEquals("mirror2.example", resolver().resolve());
        // The file goes first because File.delete fails on a non-empty folder. With the folder
        // gone, mirror2 answers 503 instead of 404, and the RAW list's mirror1 takes over.
        new File(root.getRoot(), "mirror2.example/robots.txt").delete();
        new File(root.getRoot(), "mirror2.example").delete();
        assertEquals("mirror1.example", resolver().resolve());
    }

    // RAW answers 503, CDN's signature is by another key; GITLAB's list: mirror3 answers 503,
    // nowhere.example doesn't resolve, mirror1 answers 404 (alive), mirror2 200.
    @Test public void firstVerifiedSourceGivesItsFirstAliveDomainAndSavesIt() throws Exception {
        put(CDN, list(new KeyPairGenerator().generateKeyPair(), "a10", "mirror2.example"));
        put(GITLAB, list(key, "a10", "mirror3.example", "nowhere.example", "mirror1.example", "mirror2.example"));
        // index.html creates mirror1's folder without robots.txt, so a request for robots.txt
        // answers 404, which this test expects to count as alive.
        put("mirror1.example/index.html", "");
        put("mirror2.example/robots.txt", "");
        assertEquals("mirror1.example", resolver().resolve());
        assertEquals("mirror1.example", prefs.getString("last_domain", null));
    }

    // An answer of another type, one with empty data and one for another app code are skipped.
    @Test public void txtRecordGivesTheDomainWhenNoSourceVerifies() throws Exception {
        // The trailing space ends NAME, so each line splits into NAME, TYPE and DATA as the
        // server's split(" ", 3) expects.
        String name = "updates.mirror-registry.example ";
        // Traced: the type 5 record, the data-less type 16 and the a11 record are skipped, so the
        // fourth line's mirror1 is chosen.
        put("dns.txt", name + "5 " + signed(key, "a10", "mirror2.example") + "\n" + name + "16\n"
                + name + "16 " + signed(key, "a11", "mirror3.example") + "\n"
                + name + "16 " + signed(key, "a10", "mirror1.example") + "\n");
        for (int i = 1; i <= 3; i++) put("mirror" + i + ".example/robots.txt", "");
        assertEquals("mirror1.example", resolver().resolve());
    }

    @Test public void builtInDomainIsReturnedAndSavedWhenNothingVerifiesOrNothingIsAlive() throws Exception {
        put(RAW, list(key, "a10", "mirror1.example"));
        put("mirror1.example/robots.txt", "");
        // Without the key swap, lists signed by this test's key don't verify, so the built-in
        // domain comes back even though mirror1 is up.
        assertEquals("mirror-site.example", new DomainResolver(RuntimeEnvironment.getApplication()).resolve());
        put(RAW, list(key, "a10", "mirror2.example"));
        // Now the list verifies, but mirror2 has no folder and answers 503, so no domain is alive.
        assertEquals("mirror-site.example", resolver().resolve());
        assertEquals("mirror-site.example", prefs.getString("last_domain", null));
    }

    /** A resolver that verifies lists with this test's key. */
    private DomainResolver resolver() throws Exception {
        DomainResolver resolver = new DomainResolver(RuntimeEnvironment.getApplication());
        // This relies on a private field named publicKey; if it is renamed, getDeclaredField
        // throws NoSuchFieldException.
        Field publicKey = DomainResolver.class.getDeclaredField("publicKey");
        publicKey.setAccessible(true);
        publicKey.set(resolver, key.getPublic());
        return resolver;
    }

    private static String list(KeyPair signer, String app, String... domains) throws Exception {
        // Unpadded base64url never contains '.', so the split always yields exactly payload and
        // signature.
        String[] parts = signed(signer, app, domains).split("\\.");
        return "{\"p\":\"" + parts[0] + "\",\"s\":\"" + parts[1] + "\"}";
    }

    /** "payload.signature", the signature over the base64url text of the payload. */
    private static String signed(KeyPair signer, String app, String... domains) throws Exception {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        // For example, app a10 with m1 and m2 gives {"app":"a10","domains":["m1","m2"]} before
        // encoding; domains are not escaped.
        String payload = base64.encodeToString(("{\"app\":\"" + app + "\",\"domains\":[\""
                + String.join("\",\"", domains) + "\"]}").getBytes(StandardCharsets.UTF_8));
        EdDSAEngine engine = new EdDSAEngine(MessageDigest.getInstance("SHA-512"));
        engine.initSign(signer.getPrivate());
        // The signature covers the ASCII of the base64url text, not the decoded JSON.
        engine.update(payload.getBytes(StandardCharsets.UTF_8));
        return payload + "." + base64.encodeToString(engine.sign());
    }

    private void put(String path, String text) throws Exception {
        File file = new File(root.getRoot(), path);
        // Creating the parent directory is what makes that host count as up.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
