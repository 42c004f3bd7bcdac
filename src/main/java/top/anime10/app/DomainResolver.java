/*
 * Picks the host the app should use by trying a cached host, then a signed host list fetched over
 * HTTPS, then a fixed fallback. resolve drives the flow: it probes the cached value with
 * isDomainAlive, and otherwise fetchDomainList walks SOURCES in order and then the DNS TXT path,
 * with every fetched list passing through parseAndVerify. The first host that passes the probe is
 * stored in SharedPreferences, so the next call tries it first. All I/O runs synchronously on the
 * caller's thread, so on Android resolve belongs on a background thread.
 */
package top.anime10.app;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPublicKey;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveSpec;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable;
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Domain resolution system.
 *
 * Fetches a signed JSON domain list from multiple sources, verifies the
 * Ed25519 signature, and returns the first alive domain.
 * The last working domain is cached and tried first.
 */
public class DomainResolver {

    private static final String TAG = "DomainResolver";
    private static final String PREFS_NAME = "domain_prefs";
    private static final String KEY_LAST_DOMAIN = "last_domain";
    private static final String FALLBACK_DOMAIN = "mirror-site.example";

    // Ed25519 public key (32 bytes, base64-encoded)
    private static final String PUBLIC_KEY_B64 = "0ymgWysp0paSvpADzgqECOvQVlRAM24c0USPpEDvmgI=";
    /**
     * A list with a valid signature is still rejected unless its payload's "app" field equals this
     * value.
     */
    private static final String APP_CODE = "a10";

    // JSON sources
    private static final String[] SOURCES = {
        "https://raw.githubusercontent.com/example-owner/example-repo/main/a10.json",
        "https://cdn.jsdelivr.net/gh/example-owner/example-repo@main/a10.json",
        "https://gitlab.com/example-owner/example-repo/-/raw/main/a10.json"
    };

    private final Context context;
    private final EdDSAPublicKey publicKey;

    public DomainResolver(Context context) {
        this.context = context;
        // Init Ed25519 public key
        EdDSANamedCurveSpec spec = EdDSANamedCurveTable.getByName("Ed25519");
        // The key uses the standard base64 alphabet, while signatures and payloads go through
        // base64UrlDecode.
        byte[] keyBytes = Base64.decode(PUBLIC_KEY_B64, Base64.DEFAULT);
        EdDSAPublicKeySpec keySpec = new EdDSAPublicKeySpec(keyBytes, spec);
        this.publicKey = new EdDSAPublicKey(keySpec);
    }

    /**
     * Main resolve method. Performs network I/O on the calling thread.
     * Returns a domain string.
     * Always succeeds (falls back to the built-in fallback domain).
     */
    public String resolve() {
        // 1. Try cached domain first
        String cached = getLastDomain();
        // A stale cached host costs one failed probe, which can take up to a 5-second connect plus
        // a 5-second read timeout, before the network path starts. A live cached host skips all
        // list fetching.
        if (cached != null && isDomainAlive(cached)) {
            return cached;
        }

        // 2. Fetch domains from network
        List<String> domains = fetchDomainList();
        // Null means every source and the TXT path failed. An empty list can come from a correctly
        // signed payload whose "domains" array is empty. In both cases only the fallback gets
        // probed.
        if (domains == null || domains.isEmpty()) {
            domains = new ArrayList<>();
            domains.add(FALLBACK_DOMAIN);
        }

        // 3. Check each domain, return first alive
        for (String domain : domains) {
            if (isDomainAlive(domain)) {
                saveLastDomain(domain);
                return domain;
            }
        }

        // 4. Fallback
        saveLastDomain(FALLBACK_DOMAIN);
        // This point is reached when no host passed the probe. The fallback was cached anyway, so
        // the next call starts by probing it.
        return FALLBACK_DOMAIN;
    }

    private List<String> fetchDomainList() {
        // Sources are tried in array order, and the first list that parses and verifies wins. A
        // bad signature, a wrong app code or a non-200 reply moves on to the next source rather
        // than stopping.
        for (String url : SOURCES) {
            try {
                String json = httpGet(url, 5000);
                if (json != null) {
                    List<String> domains = parseAndVerify(json);
                    if (domains != null) return domains;
                }
            } catch (Exception e) {
                Log.w(TAG, "Source failed: " + url, e);
            }
        }

        // All JSON sources failed, try DNS TXT record via Cloudflare DoH
        return fetchFromTxt();
    }

    /**
     * Fallback: read the signed domain list from a TXT record via Cloudflare DNS-over-HTTPS.
     * TXT record format is "payload.signature".
     */
    private List<String> fetchFromTxt() {
        try {
            // Query Cloudflare DoH for TXT record
            String dnsUrl = "https://cloudflare-dns.com/dns-query?name=updates.mirror-registry.example&type=TXT";
            // This Accept value selects Cloudflare's JSON answer format, which the parsing below
            // depends on.
            String response = httpGetWithHeader(dnsUrl, "Accept", "application/dns-json", 5000);
            if (response == null) return null;

            JSONObject dns = new JSONObject(response);
            JSONArray answers = dns.optJSONArray("Answer");
            if (answers == null) return null;

            for (int i = 0; i < answers.length(); i++) {
                JSONObject ans = answers.getJSONObject(i);
                // Record type 16 is TXT in DNS, so other answer types such as CNAME are skipped.
                if (ans.optInt("type") != 16) continue; // TXT only
                // The JSON answer returns TXT data wrapped in double quotes, and those quotes are
                // removed before splitting.
                String data = ans.optString("data", "").replace("\"", "");
                if (data.isEmpty()) continue;

                // Split "payload.signature" and verify it as signed JSON
                int dot = data.indexOf('.');
                // The record is split at its first dot, because base64url text never contains one.
                // For example, "PPPP.SSSS" gives payload "PPPP" and signature "SSSS". Records with
                // no dot are skipped.
                if (dot >= 0) {
                    String payload = data.substring(0, dot);
                    String signature = data.substring(dot + 1);
                    // The parts are rewrapped into the same {"p","s"} shape, so the web and DNS
                    // paths share one verifier. Any record that fails is skipped, and the loop
                    // tries the next answer.
                    List<String> result = parseAndVerify("{\"p\":\"" + payload
                            + "\",\"s\":\"" + signature + "\"}");
                    if (result != null) return result;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "TXT fetch failed", e);
        }
        return null;
    }

    /**
     * Parse JSON, verify Ed25519 signature, extract domain list.
     * JSON format: {"p":"<base64url payload>","s":"<base64url signature>"}
     * Domains are decoded from the "p" (payload) field after signature verification.
     */
    private List<String> parseAndVerify(String json) {
        try {
            JSONObject root = new JSONObject(json);
            String payloadB64 = root.getString("p");
            String sigB64 = root.getString("s");

            // The signature covers the payload's base64url text exactly as received, not its
            // decoded bytes, so the signer must sign that encoded string.
            byte[] payloadRaw = payloadB64.getBytes("UTF-8");
            byte[] sigRaw = base64UrlDecode(sigB64);

            // Verify Ed25519 signature
            EdDSAEngine engine = new EdDSAEngine(MessageDigest.getInstance("SHA-512"));
            engine.initVerify(publicKey);
            engine.update(payloadRaw);
            if (!engine.verify(sigRaw)) {
                Log.w(TAG, "Signature verification failed");
                return null;
            }

            // Decode payload to get domains (only after sig verification)
            byte[] decoded = base64UrlDecode(payloadB64);
            JSONObject payload = new JSONObject(new String(decoded, "UTF-8"));

            String app = payload.optString("app");
            // optString yields an empty string when "app" is missing, so a payload without it is
            // also rejected.
            if (!APP_CODE.equals(app)) {
                Log.w(TAG, "Wrong app code");
                return null;
            }

            JSONArray domainsArr = payload.getJSONArray("domains");
            List<String> domains = new ArrayList<>();
            for (int i = 0; i < domainsArr.length(); i++) {
                // Entries are used as they are, with no host-format check here. Each one goes
                // straight into the probe URL.
                domains.add(domainsArr.getString(i));
            }
            return domains;

        } catch (Exception e) {
            Log.w(TAG, "Parse/verify failed", e);
            return null;
        }
    }

    private boolean isDomainAlive(String domain) {
        try {
            URL url = new URL("https://" + domain + "/robots.txt");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("HEAD");
            conn.setInstanceFollowRedirects(false);
            int code = conn.getResponseCode();
            conn.disconnect();
            // Redirects are not followed, so a 301 passes. A 404 (no robots.txt) also passes
            // because the host still answered. A 503 counts as dead.
            return code >= 200 && code < 500;
        } catch (Exception e) {
            return false;
        }
    }

    // --- SharedPreferences ---

    private String getLastDomain() {
        // Returns null when nothing has been cached yet, which sends resolve straight to the
        // network.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                      .getString(KEY_LAST_DOMAIN, null);
    }

    private void saveLastDomain(String domain) {
        // apply writes to disk asynchronously, but the in-memory value is visible to getLastDomain
        // right away.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
               .edit()
               .putString(KEY_LAST_DOMAIN, domain)
               .apply();
    }

    // --- HTTP helpers ---

    private static String httpGet(String urlStr, int timeoutMs) throws Exception {
        return httpGetWithHeader(urlStr, null, null, timeoutMs);
    }

    private static String httpGetWithHeader(String urlStr, String headerName,
            String headerVal, int timeoutMs) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        if (headerName != null) conn.setRequestProperty(headerName, headerVal);
        try {
            // Any status other than 200 returns null instead of throwing, so fetchDomainList
            // treats it the same way as a failed source.
            if (conn.getResponseCode() != 200) return null;
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            return bos.toString("UTF-8");
        } finally {
            // The connection is released in finally, whether the read succeeds or throws.
            conn.disconnect();
        }
    }

    private static byte[] base64UrlDecode(String input) {
        // URL_SAFE with NO_PADDING accepts the "-" and "_" alphabet without trailing "="
        // characters, matching the format of the p and s fields.
        return Base64.decode(input, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
