/*
 * Launches the activity, then serves TLS on a free loopback port with the key in relay.p12 from
 * the test resources. For each connection the relay completes the handshake, reads one line,
 * answers "echo:" plus that line and closes, so a client reading to end of stream sees the whole
 * reply. The tests call TlsBridge.open with a comma-separated list of hex key pins and check its
 * result: a descriptor on success, -2 when the server's key is not pinned, -1 when no connection
 * is made.
 */
package com.elvifen.schoolwar.ep7;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 9 against a TLS relay on the loopback address that answers one line, then closes. */
@RunWith(RobolectricTestRunner.class)
public class TlsBridgeTest {
    private ActivityController<Ep7Activity> app;
    private SSLServerSocket relay;
    private byte[] keyHash;

    @Before
    public void startRelay() throws Exception {
        app = Engine.launch();
        char[] password = "relaypass".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/relay.p12")) {
            store.load(in, password);
        }
        // The pin is the SHA-256 of the certificate's encoded public key, the same 32 bytes open
        // writes to keyOut.
        keyHash = MessageDigest.getInstance("SHA-256")
                .digest(store.getCertificate("relay").getPublicKey().getEncoded());
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        // Port 0 picks a free port, with a backlog of 4, bound to the loopback address only.
        relay = (SSLServerSocket) tls.getServerSocketFactory()
                .createServerSocket(0, 4, InetAddress.getLoopbackAddress());
        Thread serve = new Thread(() -> {
            while (!relay.isClosed()) {
                // Try-with-resources closes each connection after one reply, which is what ends
                // the client's read loop.
                try (Socket s = relay.accept()) {
                    ((SSLSocket) s).startHandshake();
                    String line = new BufferedReader(
                            new InputStreamReader(s.getInputStream(), US_ASCII)).readLine();
                    s.getOutputStream().write(("echo:" + line + "\n").getBytes(US_ASCII));
                } catch (IOException refusedOrClosed) {
                    // a client that rejected the key, or the relay shut down
                }
            }
        });
        // A daemon, so the loop never holds the JVM open; closing the relay in stopRelay makes
        // accept throw and ends it.
        serve.setDaemon(true);
        serve.start();
    }

    @After
    public void stopRelay() throws IOException {
        relay.close();
        Engine.close(app);
    }

    /**
     * Two uppercase hex digits per byte, masked to 0 to 255 so a byte of -1 gives "FF".
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    @Test
    public void aPinnedKeyGivesADescriptorThatRelaysBothWaysUntilTheServerCloses()
            throws Exception {
        byte[] keyOut = new byte[32];
        // The first pin does not match and the second is the relay's, so a match with any pin in
        // the list is enough.
        int fd = TlsBridge.open("localhost", relay.getLocalPort(), 5000,
                "00ff," + hex(keyHash), keyOut);
        assertTrue(fd >= 0);
        assertArrayEquals(keyHash, keyOut);
        // The last engine line records the descriptor number and the port the bridge now watches.
        String watched = Engine.lines().get(Engine.lines().size() - 1);
        assertTrue(watched, watched.matches("watch fd=\\d+ port=" + relay.getLocalPort()));

        // adoptFd takes ownership of the descriptor, so the try block closes it.
        try (ParcelFileDescriptor local = ParcelFileDescriptor.adoptFd(fd)) {
            new FileOutputStream(local.getFileDescriptor()).write("ping\n".getBytes(US_ASCII));
            InputStream in = new FileInputStream(local.getFileDescriptor());
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) {
                got.write(b);
            }
            assertEquals("echo:ping\n", got.toString("US-ASCII"));
        }
    }

    @Test
    public void aKeyOutsideThePinsIsRefused() {
        // A single pin that is not the relay's key gives -2, after connecting.
        assertEquals(-2, TlsBridge.open("127.0.0.1", relay.getLocalPort(), 5000,
                "00".repeat(32), new byte[32]));
    }

    @Test
    public void aClosedPortOrAnUnknownNameGivesMinusOne() throws IOException {
        int closed;
        // Binding and then closing a server socket yields a port where nothing listens, so the
        // connection is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        assertEquals(-1, TlsBridge.open("127.0.0.1", closed, 2000, hex(keyHash), new byte[32]));
        // A name under .invalid does not resolve, which also gives -1.
        assertEquals(-1, TlsBridge.open("relay.invalid", relay.getLocalPort(), 2000,
                hex(keyHash), new byte[32]));
    }
}
