/*
 * These tests cover rendering on a discovered server. A real RenderServer runs on a daemon thread
 * at a free port, and NSD discovery is faked by calling ShadowNsdManager's registered listeners.
 * The screen's "where" spinner lists this device at position 0 and each distinct server after it;
 * choosing a server connects, and choosing 0 drops the connection, read through the private static
 * m_msg. The tests check the returned file, the progress mapping, failed logins, server errors, an
 * unwritable target and TubeMessages' XML decoding.
 */
package com.mivoro.a360tube.a360tube.remoterendering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Spinner;

import com.mivoro.FFmpeg;
import com.mivoro.a360tube.a360tube.MainActivity;
import com.mivoro.a360tube.a360tube.R;
import com.mivoro.a360tube.a360tube.StartRenderActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import renderserver.RenderServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteRenderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The system picks a free port when binding to 0; the socket is closed again before the port
     * is returned. Used both for the server and for ports where nothing listens.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /**
     * Returns at once, without waiting for the server to accept connections. The daemon thread
     * does not keep the JVM alive after the tests.
     */
    static int startServer() throws Exception {
        final int port = freePort();
        Thread t = new Thread(() -> RenderServer.main(new String[] { Integer.toString(port) }));
        t.setDaemon(true);
        t.start();
        return port;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * tmp.newFile throws if clip.mp4 already exists, so this is called once per test.
     */
    StartRenderActivity startRender(byte[] source) throws Exception {
        File f = tmp.newFile("clip.mp4");
        Files.write(f.toPath(), source);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.CONFIG.setLastFile(f.getPath());
        return Robolectric.buildActivity(StartRenderActivity.class).setup().get();
    }

    /** Plays the network: the service is found, then resolved at the loopback host. */
    static void report(int listenPort) {
        // Reports the server at the loopback address.
        report(listenPort, InetAddress.getLoopbackAddress());
    }

    /**
     * First calls onServiceFound on every discovery listener for the service type. Then every
     * resolve listener waiting on that found service gets the resolved host, port and the five
     * attributes that TubeMessages reads. A final idle lets the spinner update.
     */
    static void report(int listenPort, InetAddress host) {
        ShadowNsdManager nsd = shadowOf((NsdManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("render");
        found.setServiceType(ServiceDiscovery.SERVICE_TYPE);
        for (NsdManager.DiscoveryListener l : nsd.getDiscoveryListeners(ServiceDiscovery.SERVICE_TYPE))
            l.onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("render");
        resolved.setServiceType(ServiceDiscovery.SERVICE_TYPE);
        resolved.setHost(host);
        resolved.setPort(listenPort);
        resolved.setAttribute("VERSION", "1.0");
        resolved.setAttribute("Name", "render");
        resolved.setAttribute("NrOfCores", "4");
        resolved.setAttribute("HostName", "renderhost");
        resolved.setAttribute("ListenPort", Integer.toString(listenPort));
        for (NsdManager.ResolveListener l : nsd.getResolveListeners(found))
            l.onServiceResolved(resolved);
        idle();
    }

    /** Starts the render and waits for the dialog onPostRender shows. */
    static AlertDialog render(StartRenderActivity a) throws Exception {
        a.findViewById(R.id.sr_btn_start_render).performClick();
        for (int i = 0; i < 600 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Reads the screen's private static m_msg; null means no server connection is held.
     */
    static Object connection() throws Exception {
        java.lang.reflect.Field f = StartRenderActivity.class.getDeclaredField("m_msg");
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void renderOnDiscoveredServer() throws Exception {
        // A little over 2 MiB of pseudo-random bytes from seed 1, so the copy check below is the
        // same on every run.
        byte[] source = new byte[2 * 1024 * 1024 + 17];
        new Random(1).nextBytes(source);
        StartRenderActivity a = startRender(source);
        int port = startServer();
        report(port);
        report(port);
        Spinner where = a.findViewById(R.id.spin_where);
        // Reporting the same server twice still adds only one entry, shown by its host address.
        assertEquals(2, where.getCount());
        assertEquals(InetAddress.getLoopbackAddress().getHostAddress(), where.getItemAtPosition(1).toString());

        where.setSelection(1);
        idle();
        // another server found meanwhile leaves the chosen one selected and connected
        report(freePort(), InetAddress.getByName("127.0.0.2"));
        assertEquals(3, where.getCount());
        assertEquals(1, where.getSelectedItemPosition());
        AlertDialog done = render(a);
        assertEquals("Rendering Complete", shadowOf(done).getTitle().toString());
        String rendered = shadowOf(done).getMessage().toString();
        assertTrue(rendered, rendered.contains(MainActivity.CONFIG.getRenderedFile()));
        // The file returned by the server matches the source byte for byte.
        assertArrayEquals(source, Files.readAllBytes(new File(MainActivity.CONFIG.getRenderedFile()).toPath()));
        // progress replies 25 and 50 map onto 15 + 0.8 * p
        String progress = new String(Files.readAllBytes(new File(FFmpeg.getProgressFile()).toPath()));
        // Server progress 25 and 50 become 15 + 0.8 * 25 = 35 and 15 + 0.8 * 50 = 55.
        assertTrue(progress, progress.contains("progress : 35.0 : 100.0") && progress.contains("progress : 55.0 : 100.0"));

        where.setSelection(0);
        idle();
        // Going back to this device drops the server connection.
        assertNull(connection());
    }

    @Test
    public void loginWithoutAnswerFallsBackToThisDevice() throws Exception {
        StartRenderActivity a = startRender(new byte[10]);
        // Nothing listens at this port, so the login gets no answer.
        report(freePort());
        Spinner where = a.findViewById(R.id.spin_where);
        where.setSelection(1);
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.str_cannot_connect_to_server)));
        // The failed connection puts the spinner back on this device and keeps no connection.
        assertEquals(0, where.getSelectedItemPosition());
        assertNull(connection());
    }

    @Test
    public void longProgressReplyIsTheServerError() throws Exception {
        // An empty source makes the server reply with its error text, which the screen shows in
        // the error dialog.
        StartRenderActivity a = startRender(new byte[0]);
        report(startServer());
        Spinner where = a.findViewById(R.id.spin_where);
        where.setSelection(1);
        idle();
        AlertDialog failed = render(a);
        assertEquals("Render Error", shadowOf(failed).getTitle().toString());
        assertTrue(shadowOf(failed).getMessage().toString().contains("ERROR: empty source file"));
        where.setSelection(0);
        idle();
    }

    @Test
    public void unwritableTargetIsAnError() throws Exception {
        StartRenderActivity a = startRender(new byte[100]);
        // A directory at the rendered path keeps the result from being written as a file.
        assertTrue(new File(MainActivity.CONFIG.getRenderedFile()).mkdir());
        report(startServer());
        Spinner where = a.findViewById(R.id.spin_where);
        where.setSelection(1);
        idle();
        assertEquals("Render Error", shadowOf(render(a)).getTitle().toString());
        where.setSelection(0);
        idle();
    }

    @Test
    public void decodeServerXml() throws Exception {
        // Only sets up the app; the returned screen is not used.
        startRender(new byte[0]);
        NsdServiceInfo info = new NsdServiceInfo();
        // Every attribute is "1", so the connect string ends in ":1" until a login supplies a
        // port.
        for (String k : new String[] { "VERSION", "Name", "NrOfCores", "HostName", "ListenPort" })
            info.setAttribute(k, "1");
        TubeMessages m = new TubeMessages(InetAddress.getLoopbackAddress().getHostAddress(), info);
        String xml = "<?xml version=\"1.0\"?><R><Int Name=\"IDX\">7</Int><Int Name=\"Port\">4100</Int></R>";
        // decodeInt finds an Int element by its Name attribute and returns -1 when there is none.
        assertEquals(7, m.decodeInt(xml, "IDX"));
        assertEquals(-1, m.decodeInt(xml, "Size"));
        assertTrue(m.decodeAck(xml));
        // An Ack whose SessionID is 0 is refused.
        assertFalse(m.decodeAck("<Ack><Int Name=\"SessionID\">0</Int></Ack>"));
        assertTrue(m.decodeLogin(xml));
        // A successful login takes its port from the reply, 4100 here.
        assertTrue(m.getConnectString().endsWith(":4100"));
        // A failed login returns false and leaves the connect string on the attribute's port 1.
        assertFalse(m.decodeLogin("<Login><String Name=\"Status\">busy</String></Login>"));
        assertTrue(m.getConnectString().endsWith(":1"));

        // the SendFile hash is that of the file's bytes
        byte[] bin = { 'a', '\r', '\n', (byte) 0xff, 0 };
        File f = tmp.newFile("bin.mp4");
        Files.write(f.toPath(), bin);
        // getSendFileXML is private, so it is called through reflection.
        Method sendFile = TubeMessages.class.getDeclaredMethod("getSendFileXML", String.class, boolean.class);
        sendFile.setAccessible(true);
        // The bytes include CR, LF, 0xff and 0, so the hash must be taken over the raw file; %032x
        // keeps leading zeros to 32 hex digits.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bin)));
        assertTrue(((String) sendFile.invoke(m, f.getPath(), false)).contains(">" + md5 + "<"));
        m.destroy();
    }
}
