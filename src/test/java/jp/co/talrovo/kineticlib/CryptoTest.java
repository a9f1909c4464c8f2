/*
 * Tests the engine's Java-side helpers for AES, Base64, gzip, URL encoding, SHA and HMAC digests
 * and MD5 sessions. Each result is compared with the JDK's own ciphers and streams or with fixed
 * expected strings. Every test launches the app and takes the KineticJavaInterface held by the
 * engine's native interface.
 */
package jp.co.talrovo.kineticlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The encoding and crypto jobs, through the engine of the launched start. */
@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
    /**
     * Sixteen ASCII bytes, so every cipher here runs as AES-128.
     */
    private static final String KEY = "0123456789abcdef";
    private static final byte[] TEXT = "kinetic engine".getBytes(StandardCharsets.UTF_8);
    private KineticJavaInterface java;

    @Before
    public void setUp() throws Exception {
        // Launch.launch returns only once the engine's nativeInterface is set, so m_java_interface
        // can be read at once.
        java = Launch.engine(Launch.launch().get()).nativeInterface.m_java_interface;
    }

    @After
    public void tearDown() {
        Launch.stopServer();
    }

    @Test
    public void aesEncryptsAndDecryptsWithTheIvInFront() throws Exception {
        SecretKeySpec key = new SecretKeySpec(KEY.getBytes(), "AES");
        Cipher ecb = Cipher.getInstance("AES/ECB/PKCS5Padding");
        ecb.init(Cipher.ENCRYPT_MODE, key);
        // ECB uses no IV, so the same key and text always give the same bytes, and the output can
        // be compared exactly.
        assertArrayEquals(ecb.doFinal(TEXT), java.aes_encrypt(KEY, TEXT, "AES/ECB/PKCS5Padding"));

        // Builds the layout aes_decrypt expects: the 16 IV bytes, then the CBC ciphertext.
        byte[] iv = "fedcba9876543210".getBytes();
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cbc.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] body = cbc.doFinal(TEXT);
        byte[] input = new byte[16 + body.length];
        System.arraycopy(iv, 0, input, 0, 16);
        System.arraycopy(body, 0, input, 16, body.length);
        assertArrayEquals(TEXT, java.aes_decrypt(KEY, input, "AES/CBC/PKCS5Padding"));
        // CBC encryption is checked only as a round trip, so this holds whatever IV aes_encrypt
        // puts in front.
        assertArrayEquals(TEXT, java.aes_decrypt(KEY, java.aes_encrypt(KEY, TEXT, "AES/CBC/PKCS5Padding"), "AES/CBC/PKCS5Padding"));

        // A wrong key length and a body that is no whole block give an empty result.
        assertEquals(0, java.aes_encrypt("short", TEXT, "AES/ECB/PKCS5Padding").length);
        // TEXT is 14 bytes and pads to one 16-byte block, so input is 32 bytes; cutting it to 20
        // leaves a 4-byte body after the IV.
        assertEquals(0, java.aes_decrypt(KEY, Arrays.copyOf(input, 20), "AES/CBC/PKCS5Padding").length);
        // Input shorter than the IV throws, as written.
        assertThrows(IllegalArgumentException.class, () -> java.aes_decrypt(KEY, new byte[8], "AES/CBC/PKCS5Padding"));
    }

    @Test
    public void base64GzipAndUrlRoundTrip() throws Exception {
        // The expected encoding ends in a newline, and decoding works without it.
        assertEquals("a2luZXRpYyBlbmdpbmU=\n", java.base_64_encode(TEXT));
        assertArrayEquals(TEXT, java.base_64_decode("a2luZXRpYyBlbmdpbmU="));

        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Closing the stream writes the gzip trailer, so toByteArray below sees a complete stream.
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write(TEXT);
        }
        assertArrayEquals(TEXT, java.gzip_expand(zipped.toByteArray()));
        assertArrayEquals(TEXT, java.gzip_expand(java.gzip_compress(TEXT)));
        // Input that is not gzip gives an empty array rather than an exception.
        assertEquals(0, java.gzip_expand(TEXT).length);

        // Space becomes %20 rather than +, the asterisk is escaped, and the Japanese character
        // becomes its three UTF-8 bytes.
        assertEquals("a%20b%2A%2B%E3%81%82", java.url_encode("a b*+あ"));
        // Decoding turns + into a space, although encoding never produces it.
        assertEquals("a b*+あ", java.url_decode("a+b%2A%2B%E3%81%82"));
    }

    @Test
    public void digestsAndMacsGiveHex() {
        // Digests come back as lower-case hex, and the String and byte[] overloads must agree.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", java.sha_1_encode("abc"));
        assertEquals(java.sha_1_encode("abc"), java.sha_1_encode("abc".getBytes()));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", java.sha_256_encode("abc"));
        assertEquals(java.sha_256_encode("abc"), java.sha_256_encode("abc".getBytes()));
        // The HMAC helpers take the data first and the key second.
        assertEquals("de7c9b85b8b78aa6bc8a7a36f70a90701c9db4d9",
                java.hmac_sha_1_encode("The quick brown fox jumps over the lazy dog".getBytes(), "key"));
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
                java.hmac_sha_256_encode("The quick brown fox jumps over the lazy dog".getBytes(), "key"));
    }

    @Test
    public void md5SessionsAreKeptApartByTheirIds() {
        // Each md5_init opens a separate session identified by the int it returns.
        int first = java.md5_init();
        int second = java.md5_init();
        assertNotEquals(first, second);
        java.md5_append(first, "a".getBytes());
        // Appends accumulate, so "a" then "bc" gives the digest of "abc", in upper-case hex.
        java.md5_append(first, "bc".getBytes());
        assertEquals("900150983CD24FB0D6963F7D28E17F72", java.md5_to_hex_string(first));
        // A session with nothing appended gives the digest of empty input.
        assertEquals("D41D8CD98F00B204E9800998ECF8427E", java.md5_to_hex_string(second));
        java.md5_free(first);
        // A freed or unknown id answers nothing, and its id is handed out again.
        assertEquals("", java.md5_to_hex_string(first));
        assertEquals("", java.md5_to_hex_string(12345));
        assertEquals(first, java.md5_init());
    }
}
