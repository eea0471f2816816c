package com.elvifen.schoolwar.ep7;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Opens a TLS connection to the relay and bridges it to a local socket pair.
 *
 * The server's certificate is accepted only if the SHA-256 of its public key is
 * one of the pins handed to open(); there is no CA trust and no hostname check.
 */
final class TlsBridge {
  private TlsBridge() {}

  static native void install();
  private static native void watch(int fd);

  /** Resolves the host on a daemon thread, giving up once the budget is spent. */
  private static InetAddress[] resolve(final String host, long budgetMs) throws IOException {
    FutureTask<InetAddress[]> lookup =
        new FutureTask<>(new Callable<InetAddress[]>() {
          @Override public InetAddress[] call() throws Exception {
            return InetAddress.getAllByName(host);
          }
        });
    start("tls-dns", lookup);
    try {
      // At least 1 ms, so a zero or negative budget still waits briefly; on timeout the lookup
      // thread is left running.
      return lookup.get(Math.max(1, budgetMs), TimeUnit.MILLISECONDS);
    } catch (InterruptedException | ExecutionException | TimeoutException e) {
      throw new IOException("the server name could not be resolved");
    }
  }

  /** Returned when the server presented a key that matches no pin. */
  private static final int KEY_REFUSED = -2;

  static int open(String host, int port, int budgetMs, String pins, byte[] keyOut) {
    // The widening to long matters: 5000 ms is 5_000_000_000 ns, beyond int range.
    long deadline = System.nanoTime() + budgetMs * 1_000_000L;
    Socket raw = null;
    SSLSocket tls = null;
    Pinned pinned = null;
    boolean driven = false;
    try {
      InetAddress[] addresses = resolve(host, budgetMs);
      for (InetAddress a : addresses) {
        int left = (int) ((deadline - System.nanoTime()) / 1_000_000L);
        if (left <= 0) break;
        try {
          raw = new Socket();
          // Each attempt is capped at 4 s so one unreachable address cannot spend the whole
          // budget; with 10000 ms left, the first try gets at most 4000.
          raw.connect(new InetSocketAddress(a, port), Math.min(left, 4000));
          break;
        } catch (IOException ignored) { raw.close(); raw = null; }
      }
      // Also reached when resolution returned no address or the budget ran out before any attempt.
      if (raw == null) return -1;

      raw.setTcpNoDelay(true);
      raw.setKeepAlive(true);
      // hand the socket's descriptor to native code
      try (ParcelFileDescriptor guard = ParcelFileDescriptor.fromSocket(raw)) {
        watch(guard.getFd());
      }

      pinned = new Pinned(pins);
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(null, new TrustManager[]{pinned}, null); // the pinning manager only

      tls = (SSLSocket) ctx.getSocketFactory().createSocket(raw, host, port, true);
      // only TLS 1.2 and 1.3
      List<String> modern = new ArrayList<>();
      for (String p : tls.getSupportedProtocols())
        if (p.equals("TLSv1.2") || p.equals("TLSv1.3")) modern.add(p);
      tls.setEnabledProtocols(modern.toArray(new String[0]));
      // At least 1 ms, because 0 would mean no timeout at all once the deadline has passed.
      tls.setSoTimeout(Math.max(1, (int) ((deadline - System.nanoTime()) / 1_000_000L)));
      tls.startHandshake();      // bounded by what is left of the deadline
      tls.setSoTimeout(0);       // no timeout once the pump takes over

      // A handshake that finished without the pin check recording a key is treated as failure.
      if (pinned.key == null) return -1;
      // keyOut must hold at least 32 bytes; it receives the SHA-256 that matched a pin.
      System.arraycopy(pinned.key, 0, keyOut, 0, 32);

      ParcelFileDescriptor[] pair = ParcelFileDescriptor.createSocketPair();
      // From here pump owns tls and pair[1] and closes them when the copies end, so driven keeps
      // the finally block from closing tls under it.
      pump(tls, pair[1]); // owns tls + pair[1] from here, however this ends
      driven = true;
      // Ownership of pair[0]'s descriptor passes to the caller; detaching stops the
      // ParcelFileDescriptor from closing it.
      return pair[0].detachFd();
    } catch (IOException | GeneralSecurityException | RuntimeException e) {
      // KEY_REFUSED only when the pin check saw a non-matching key; every other failure, including
      // timeouts, gives -1.
      return (pinned != null && pinned.refused) ? KEY_REFUSED : -1;
    } finally {
      // tls was created with autoClose true, so closing it also closes raw; raw is closed directly
      // only if tls was never made.
      if (!driven) {
        if (tls != null) closeQuietly(tls);
        else if (raw != null) try { raw.close(); } catch (IOException x) {}
      }
    }
  }

  /** Copies between the socket pair and TLS in both directions. When either
   *  direction ends, the local end is shut down and TLS is closed, so both
   *  directions go down together; the local descriptor is closed once both
   *  copies have finished. */
  private static void pump(final SSLSocket tls, final ParcelFileDescriptor local) throws IOException {
    final InputStream fill = tls.getInputStream();
    final OutputStream drain = tls.getOutputStream();
    // Counts the two copy threads; local is closed only after both have stopped using its
    // descriptor.
    final AtomicInteger lives = new AtomicInteger(2);
    final Runnable closeBoth = new Runnable() {
      @Override public void run() {
        try {
          // Shutting down local unblocks the other thread's read on it; closing tls unblocks a
          // read on TLS.
          Os.shutdown(local.getFileDescriptor(), OsConstants.SHUT_RDWR);
        } catch (ErrnoException ignored) {}
        closeQuietly(tls);
        // the last of the two copy threads closes the local end
        if (lives.decrementAndGet() == 0) {
          try { local.close(); } catch (IOException ignored) {}
        }
      }
    };
    start("tls-down", new Runnable() { @Override public void run() {
      copy(fill, new FileOutputStream(local.getFileDescriptor()), 16384);
      closeBoth.run();
    }});
    start("tls-up", new Runnable() { @Override public void run() {
      copy(new FileInputStream(local.getFileDescriptor()), drain, 4096);
      closeBoth.run();
    }});
  }

  private static void copy(InputStream in, OutputStream out, int chunk) {
    byte[] buf = new byte[chunk];
    try {
      for (;;) {
        int n = in.read(buf);
        if (n < 0) return;
        out.write(buf, 0, n);
        out.flush();
        Arrays.fill(buf, 0, n, (byte) 0); // wipe the data just passed on
      }
    } catch (IOException ignored) {
    } finally {
      Arrays.fill(buf, (byte) 0);
    }
  }

  private static void start(String name, Runnable r) {
    Thread t = new Thread(r, name);
    t.setDaemon(true);
    t.start();
  }

  private static void closeQuietly(SSLSocket s) { try { s.close(); } catch (IOException ignored) {} }

  private static final class Pinned implements X509TrustManager {
    private final String pins; // comma-separated hex SHA-256 of accepted public keys, lowercase
    byte[] key;
    boolean refused;           // set when the server's key matched no pin

    /**
     * Lowercased so pins given in uppercase hex match the lowercase digest built below.
     */
    Pinned(String pins) { this.pins = pins.toLowerCase(Locale.ROOT); }

    @Override public void checkClientTrusted(X509Certificate[] c, String a) throws CertificateException {
      throw new CertificateException("no client certificates");
    }
    @Override public void checkServerTrusted(X509Certificate[] chain, String a) throws CertificateException {
      if (chain == null || chain.length == 0) throw new CertificateException("no certificate");
      byte[] digest;
      try {
        // Only the leaf certificate's encoded public key is hashed; the rest of the chain is not
        // examined.
        digest = MessageDigest.getInstance("SHA-256").digest(chain[0].getPublicKey().getEncoded());
      } catch (NoSuchAlgorithmException e) { throw new CertificateException(e); }
      StringBuilder sb = new StringBuilder(64);
      for (byte b : digest) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
      // Pins must match exactly, so a space after a comma makes that pin never match.
      for (String pin : pins.split(",")) if (pin.equals(sb.toString())) { key = digest; return; }
      refused = true;
      throw new CertificateException("the server's key is not one of this app's keys");
    }
    @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
  }
}
