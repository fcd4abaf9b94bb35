/*
 * Runs a remote rendering session over a ZeroMQ request/reply socket. The constructor reads the
 * listen port from a discovered service's attributes and connects to it. sendLogin learns a
 * per-client port, and execute then reconnects to that port, uploads the source file in chunks,
 * sends a command, relays progress, downloads the rendered file and ends with an "EXIT" SendFile.
 * Each message is a small XML document whose values sit in elements marked by a Name attribute,
 * and decodeInt reads them back. Connection state is static, so all instances share it and the
 * last constructor call sets the target.
 */
package com.mivoro.a360tube.a360tube.remoterendering;

import android.net.nsd.NsdServiceInfo;
import android.util.Log;
import android.widget.Toast;

import com.mivoro.FFmpeg;
import com.mivoro.a360tube.a360tube.ConfigContainer;
import com.mivoro.a360tube.a360tube.MainActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

import zmq.ZError;

public class TubeMessages {
    private static final String TAG = TubeMessages.class.getSimpleName();
    private static final String PORT_TAG = "Port";

    /**
     * connectToClientPort replaces the context and socket, so every use must read these fields
     * afresh rather than keep a reference.
     */
    private static ZMQ.Context m_ctx = null;
    private static ZMQ.Socket m_socket = null;
    /**
     * Upload chunk size in bytes, 5*1024*1024 = 5,242,880; sendFile allocates a buffer of this
     * size on each call.
     */
    private static int MAX_BYTES = 5*1024*1024;

    private static String m_strIP = null;
    /**
     * The listen port comes from the discovery attributes and the client port from the login
     * reply; getConnectString chooses between them by m_bLoggedIn.
     */
    private static int m_iListenPort = 0;
    private static int m_iClientPort = 0;
    private static boolean m_bLoggedIn = false;
    private static String m_strClientID = "CLIENT_ID_PLACEHOLDER";
    /**
     * Holds the last over-long progress message so execute can return it as its error text.
     */
    private static String m_strErrorMsg = null;

    /**
     * Index of the last acknowledged chunk, set by decodeAck; it is -1 until an ack carrying IDX
     * arrives. Unlike the connection fields, it is per instance.
     */
    private int m_iCurrentIDX = -1;

    /**
     * Writes the IP into the shared static field, changing the target for every instance. If an
     * earlier session left m_bLoggedIn true (no destroy), the connect string uses the old client
     * port instead of the listen port.
     */
    public TubeMessages(final String strIP, final NsdServiceInfo info) {
        m_strIP = strIP;

        String strVersion = String.format(
                "Version string: %s, Version int: %d maxMemory : %d",
                ZMQ.getVersionString(),
                ZMQ.getFullVersion(),
                MAX_BYTES
        );

        Log.e("JMQ :: Version : ", strVersion);
        Toast.makeText(MainActivity.instance(), strVersion, Toast.LENGTH_LONG).show();

        Map<String,byte[]> attr = info.getAttributes();

        // A missing attribute key yields null from the map, and the String constructor then
        // throws, aborting construction before any socket exists.
        String version = new String( attr.get("VERSION"));
        String name = new String( attr.get("Name"));
        int nrOfCores = Integer.parseInt( new String(attr.get("NrOfCores")) );
        String host = new String ( attr.get("HostName") );
        m_iListenPort = Integer.parseInt( new String(attr.get("ListenPort")) );

        String port = getConnectString();

        // One I/O thread; a REQ socket requires each send to be answered by a receive before the
        // next send, which the request/ack pattern below follows.
        m_ctx = ZMQ.context(1);
        m_socket = m_ctx.socket(ZMQ.REQ);

        m_socket.connect (port);

    }

    public String getConnectString() {

        String port = "tcp://"+m_strIP+":";

        if( m_bLoggedIn ) {
            port += Integer.toString(m_iClientPort);
        } else {
            port += Integer.toString(m_iListenPort);
        }
        return port;
    }

    /**
     * Returns null on success or an error text. Progress written along the way: 0 at start, 5
     * after reconnecting, 10 after upload, 15 after the command, 15 to 95 while rendering, 100
     * after download. It needs a successful sendLogin first, because connectToClientPort fails
     * while the client port is below 1.
     */
    public String execute(String strCommand) {
        writeToProgressFile(0);
        ConfigContainer cfg = MainActivity.instance().CONFIG;

        String strSource = cfg.getLastFile();
        String strTarget = cfg.getRenderedFile();

        Log.e(TAG, "BEFORE CONNECT to client : "+ Integer.toString(m_iClientPort));
        if( !connectToClientPort() ) {
            return "Could Not Connect to Port"+Integer.toString(m_iClientPort);
        }

        writeToProgressFile(5);
        Log.e(TAG, "BEFORE SENT to client : "+ strSource);
        if (!sendSourceFile(strSource)) {
            return "Failed to send file to server : " + strSource;
        }

        writeToProgressFile(10);
        Log.e(TAG, "BEFORE COMMAND to client : "+ strCommand);
        if (!sendCommand(strCommand)) {
            return "Failed to send command string to server.";
        }

        writeToProgressFile(15);
        // The command's reply was already read, so this ack opens the next request; the first
        // progress value arrives as the reply to it.
        sendAck();
        Log.e(TAG, "BEFORE RECEIVE progress : " );
        if (!receiveProgress()) return m_strErrorMsg;

        if (!receiveTargetFile( strTarget )) {
            Log.e(TAG, "Did not properly receive Target FILE ! "+strTarget);
            return "Failed to receive file from server : " + strTarget;
        }
        writeToProgressFile(100);
        Log.e(TAG, "Received Target File : "+strTarget);
        // Takes the reply to the ack sent after the last downloaded chunk, so the REQ socket may
        // send the EXIT request.
        receiveAck();
        Log.e( TAG, "Sending EXIT !!!");
        // new File("EXIT").length() is 0 when no such file exists, so this SendFile carries Size
        // 0; the returned index is ignored.
        sendSendFile("EXIT", true);

        try {
            // Blocks the calling thread for 5000 ms before reporting success; an interrupt only
            // shortens the wait.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return null; // null == all is good;
    }

    /**
     * These three send a Command and wait up to 5 s for its reply on the same static socket that
     * execute uses.
     */
    public void pauseExecution() {
        sendPause();
    }
    public void continueExecution() {
        sendContinue();
    }
    public void cancelExecution() {
        sendCancel();
    }

    /**
     * Returns false without touching the socket when login has not supplied a client port.
     * Otherwise it opens a fresh REQ socket to that port. setReqRelaxed lets it send a new request
     * even when an earlier reply never arrived.
     */
    public boolean connectToClientPort() {
        boolean bOK = true;

        if( m_iClientPort < 1 ) {
            return false;
        }

        String port = getConnectString();

        // The socket must close before term, because term blocks until every socket of the context
        // is closed.
        m_socket.close();
        m_ctx.term();

        m_ctx = ZMQ.context(1);
        m_socket = m_ctx.socket(ZMQ.REQ);
        m_socket.setReqRelaxed(true);
        m_socket.connect (port);


        return bOK;
    }




    /**
     * The sentinel 9999999 means the handshake failed. An IDX of 1 in the reply returns true
     * without uploading. Any other value, including -1 for a missing IDX, leads to the chunked
     * upload.
     */
    public boolean sendSourceFile(String strFile) {
        int idx = 0;
        if( (idx = sendSendFile(strFile, false)) == 9999999 ){
            return false;
        }

        if (idx == 1) {
            return true;
        }

        if (sendFile(strFile)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the reply's IDX, -1 if the tag is absent, or 9999999 if the send fails or nothing
     * arrives within 5000 ms; non-numeric IDX text throws NumberFormatException.
     */
    public int sendSendFile(String strFile, boolean bEndSession) {
        String req = getSendFileXML(strFile, bEndSession);
        if (m_socket.send(req)) {
            String rsp = receive(5000);
            Log.e(TAG, "Received :: " + rsp);
            if (rsp != null) {
                return decodeInt(rsp, "IDX");
            }
        }
        return 9999999;

    }
    /**
     * Sends the file as binary messages of up to MAX_BYTES, waiting up to 30 s for an ack after
     * each. If every read fills the buffer, a 12 MiB file goes as 5 MiB, 5 MiB, then a 2 MiB copy
     * made by Arrays.copyOf, with three acks. The loop stops when a read returns 0 or -1 or the
     * remaining count reaches 0.
     */
    private boolean sendFile(String strFile) {

        File f = new File(strFile);
        try (FileInputStream fis = new FileInputStream(f)) {
            byte[] buff = new byte[MAX_BYTES];

            // For a freshly opened local file, available() reports the bytes left to read, which
            // is taken as the total size.
            int bytesTotal = fis.available();
            int bytesRemaining = bytesTotal;
            int bytesRead = fis.available();
            int idx = 0;
            bytesRead = fis.read(buff);


            Log.e(TAG, "First Read : " + Integer.toString(bytesRead) + " of " + Integer.toString(bytesRemaining));

            try {
                while (bytesRead > 0 && bytesRemaining > 0) {
                    byte[] tmp = null;
                    bytesRemaining -= bytesRead;

                    if (bytesRemaining > 0) {
                        Log.e(TAG, "Sending size " + Integer.toString(bytesRead));
                        if (!m_socket.send(buff)) {
                            Log.e(TAG, "Sent broke !!!");
                            return false;
                        }
                    } else {
                        Log.e(TAG, "Sent Last bit of size " + Integer.toString(bytesRead));
                        tmp = Arrays.copyOf(buff, bytesRead);

                        if (!m_socket.send(tmp)) {
                            return false;
                        }
                    }
                    String ack = receive(30000);
                    // A null ack reaches getNodeList, whose getBytes call throws
                    // NullPointerException; the catch below turns that into a false return.
                    if (ack == null) {
                        Log.e(TAG, "Error did not get my vitamine Ack.");
                    }

                    if (!decodeAck(ack)) {
                        Log.e(TAG, "Error decoding ACK. " + ack);
                    } else {
                        if (idx != m_iCurrentIDX) {
                            Log.e(TAG, "Error, idx with sent IDX out-of-sync. " + Integer.toString(idx) + " vs " + Integer.toString(m_iCurrentIDX));
                        }
                    }


                    bytesRead = fis.read(buff);
                    Log.e(TAG, Integer.toString(idx) + " vs " + Integer.toString(m_iCurrentIDX) + " :: Read : " + Integer.toString(bytesRead) + " of " + Integer.toString(bytesRemaining));
                    // idx counts chunks from 0 and is compared with the server's IDX at each ack;
                    // a mismatch is only logged.
                    idx++;
                }
                Log.e(TAG, "Sent FINALIZE");
                return true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The first message, awaited up to 5 s, is the server's SendFile XML, and its Size gives the
     * total. Each binary chunk is appended and acked until the count reaches Size or no chunk
     * arrives within 30 s. A missing Size (-1) skips the loop and returns false. Size 0 gives an
     * empty file and true. The target is truncated before any chunk arrives.
     */
    public boolean receiveTargetFile(String targetPath) {
        String br = receive(5000);
        if (br == null) return false;

        int totalBytes = decodeInt(br, "Size");
        long totalReceivedBytes = 0;
        Log.e(TAG, "RECEIVED SendFile from Server : "+br);


        File f = new File(targetPath);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        boolean bOK = false;
        try {
            sendAck();
            while( totalBytes > totalReceivedBytes ) {
                byte[] buff = receiveBin(30000);
                if( buff != null ) {
                    totalReceivedBytes += buff.length;
                    fos.write( buff );
                    Log.e( TAG, "Received bytes : "+ Integer.toString(buff.length));
                    sendAck();
                } else {
                    break;
                }
            }
            // Equality is required, so receiving more bytes than Size also counts as failure.
            if( totalBytes == totalReceivedBytes  ) bOK = true;
        } catch (IOException e ) {
            e.printStackTrace();
        } finally { // just in case some exception is thrown other than IOException
            try {
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.e( TAG, " Expected : " + Integer.toString(totalBytes) + "  vs Received : " + Long.toString(totalReceivedBytes) );

        return bOK || ( totalBytes == totalReceivedBytes );
    }

    /**
     * Each reply should be a number string; each is acked so the server can send the next. Server
     * percent p maps to 15 + 0.8p overall, so 50 becomes 55. Five 2-minute timeouts in total, not
     * in a row, end it with false; reaching 100 or more ends it with true.
     */
    public boolean receiveProgress() {
        String progress = null;
        Double diff = 0.0D;
        Double prevPercentage = 0.0D;

        int retryCount = 5;
        while(retryCount > 0) {
            progress = receive(2*60*1000);
            if( progress == null ) {
                --retryCount;
                continue;
            }
            // "57.5" has 4 characters and is read as progress; a reply of 16 or more characters is
            // kept as the error text.
            if(progress.length()>15) {
                m_strErrorMsg = progress;
                Log.e(TAG, progress);
                return false;
            }
            Log.e(TAG, "Progress : " + progress + " now SENDING ACK");
            // The ack goes out before parsing, so even the 100% reply is acked; that ack's reply
            // is the SendFile header read by receiveTargetFile.
            sendAck();
            Double percentage = 0.0D;

            try {
                percentage = Double.parseDouble(progress);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                return false;
            }

            diff =  percentage - prevPercentage;
            prevPercentage = percentage;

            if( percentage >= 100.0 ) {
                break;
            }
            writeToProgressFile( 15 + (0.80*percentage) );

        }
        // The count reaches 0 only through five null receives, since the loop otherwise leaves by
        // break or return.
        if( retryCount <= 0 ) return false;
        writeToProgressFile(95);
        return true;
    }

    /**
     * Any reply within 5 s counts as success; its content is not checked.
     */
    private boolean receiveAck() {
        String rsp = receive(5000);
        Log.e(TAG, "Received :: "+rsp);
        return ( rsp != null);
    }
    /**
     * Success means any reply within 5 s; the reply's content is only logged.
     */
    public boolean sendCommand(String strCommand) {
        String req = getCommandXML(strCommand);
        if (m_socket.send(req)) {
            String rsp = receive(5000);
            Log.e(TAG, "Received :: " + rsp);
            if (rsp != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only sends; the caller's next receive takes the reply, keeping the REQ send/receive
     * alternation.
     */
    public boolean sendAck() {
        String req = getAckXML();
        if (m_socket.send(req)) {
            return true;
        }
        return false;
    }

    public boolean sendContinue() {
        return sendCommand("CONTINUE");
    }
    public boolean sendCancel() {
        return sendCommand("CANCEL");
    }
    public boolean sendPause() {
        return sendCommand("PAUSE");
    }

    /**
     * Must run on the listen-port socket the constructor opened. On success decodeLogin stores the
     * reply's Port and sets m_bLoggedIn, which switches getConnectString to the client port. It
     * waits up to 10 s.
     */
    public boolean sendLogin() {
        String req = getLoginXML();
        if (m_socket.send(req)) {
            String rsp = receive(10000);
            Log.e(TAG, "Received :: " + rsp);
            if (rsp != null) {
                return decodeLogin(rsp);
            }
        }
        return false;
    }

    /**
     * Sends without reading a reply. ZMQException and ZError.IOException both end in false.
     */
    public boolean sendLogout() {
        try {
            String req = getLogoutXML();
            return m_socket.send(req);
        } catch (ZMQException e) {
            e.printStackTrace();
            return false;
        } catch (ZError.IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Polls every 100 ms with a non-blocking recv, so the wait is rounded up to whole polls: 5000
     * gives up to 50 polls, and 150 gives 2 (150, 50, -50). A ZMQException stops polling and
     * returns null. Text is decoded with the default charset and trimmed.
     */
    public String receive(int timeout) {
        String rsp = null;
        byte[] buff = null;
        if(timeout <= 0) timeout = 1; // just to be sure...

        while( timeout > 0 ) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            timeout -= 100;
            try {
                buff = m_socket.recv(ZMQ.NOBLOCK);
            } catch (ZMQException e) {
                e.printStackTrace();
                timeout = 0;
            }
            if( buff != null ) {
                rsp = new String(buff).trim();
                timeout = 0;
            }
        }
        return rsp;
    }

    /**
     * Same polling as receive, but returns raw bytes, and exceptions from recv propagate to the
     * caller.
     */
    public byte[] receiveBin(int timeout) {
        byte[] buff = null;
        if(timeout <= 0) timeout = 1; // just to be sure...

        while( timeout > 0 ) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            timeout -= 100;
            buff = m_socket.recv(ZMQ.NOBLOCK);
            if( buff != null ) {
                timeout = 0;
            }
        }
        return buff;
    }

    public void destroy() {
        // Unsent requests (e.g. a Login nobody answered) must not block term() forever.
        m_socket.setLinger(0);
        m_socket.close();
        m_ctx.term();
        // Resetting the flag makes a later instance connect to the listen port again; the stored
        // client port is kept.
        m_bLoggedIn = false;
    }

    /**
     * Stores the IDX even when it fails. IDX 0 or more gives true; a missing IDX (-1) gives false.
     */
    public boolean decodeAck(String rsp) {
        m_iCurrentIDX = decodeInt(rsp, "IDX");
        if( m_iCurrentIDX > -1 ) return true;
        return false;
    }

    /**
     * A Port of 0, or a missing one (-1), leaves the session logged out.
     */
    public boolean decodeLogin(String rsp) {
        m_iClientPort = decodeInt(rsp, PORT_TAG);
        m_bLoggedIn = ( m_iClientPort > 0 );

        return m_bLoggedIn;
    }

    /**
     * Scans only the root's direct children and takes the first element that has any attribute
     * whose value equals the tag; the attribute's name is not checked. With tag "Size",
     * <Unsignedlong Name="Size">1024</Unsignedlong> gives 1024. It returns -1 when parsing fails
     * or no element matches. Text that is non-numeric or outside int range throws
     * NumberFormatException.
     */
    public int decodeInt(String rsp, String strTag) {
        NodeList root = getNodeList(rsp);
        if( root == null ) return -1;

        for( int idx = 0 ; idx < root.getLength() ; ++idx ) {
            Node nd = root.item(idx);
            if( nd.getNodeType() == Node.ELEMENT_NODE ) {
                Element el = (Element) nd;
                NamedNodeMap map = el.getAttributes();
                for( int aIdx = 0 ; aIdx < map.getLength() ; ++aIdx ) {
                    if( map.item(aIdx).getNodeValue().equals(strTag) ) {
                            String val = el.getTextContent();
                            if( val == null ) {
                                return 0; // default value
                            }
                            return Integer.parseInt(val);
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns the text of the first descendant element with the given tag name, or "" when there
     * is none.
     */
    public String getValue(Element item, String str) {
        NodeList n = item.getElementsByTagName(str);
        return this.getTextNodeValue(n.item(0));
    }

    /**
     * Only direct text children count, so an element holding only child elements yields "".
     */
    private final String getTextNodeValue(Node node ) {
        if ( node != null ) {
            if ( node.hasChildNodes() ) {
                Node child = node.getFirstChild();
                while( child != null ) {
                    if (child.getNodeType() == Node.TEXT_NODE  ) {
                        return child.getNodeValue();
                    }
                    child = child.getNextSibling();
                }
            }
        }
        return "";
    }

    /**
     * Parses the string as UTF-8 and returns the root's child nodes, including whitespace text
     * nodes, which decodeInt skips by node type. It returns null on parse errors; a null string
     * throws from getBytes.
     */
    public NodeList getNodeList(String xml) {
        DocumentBuilder docBuilder;

        InputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        Document doc = null;
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // Refuse DOCTYPE declarations where the parser supports it
        try {
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        try {
            docBuilder = docBuilderFactory.newDocumentBuilder();
            InputSource is = new InputSource(inputStream);
            doc = docBuilder.parse(is);
        } catch (ParserConfigurationException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        } catch (SAXException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        }

        Element root = doc.getDocumentElement();
        return root.getChildNodes();
    }

    private String getLogoutXML() {

        // The Port carries the client port, 0 before any login.
        final String xml = "<?xml version=\"1.0\"?>\n"
                + "<Logout>\n"
                + "  <Unsignedlong Name=\"Port\">"+m_iClientPort+"</Unsignedlong>\n"
                + "</Logout>\n";

        return xml;
    }

    private String getCommandXML(final String command ) {
        // SessionID is 0 in every message built by this class.
        final String xml = "<?xml version=\"1.0\"?>\n"
                + "<Command>\n"
                + "  <Unsignedlong Name=\"SessionID\">0</Unsignedlong>\n"
                + "  <String Name=\"Command\">"+command+"</String>\n"
                + "</Command>\n";

        return xml;
    }

    /**
     * Hashes the file in 64 KiB reads and renders each digest byte as two lowercase hex digits:
     * 0x0A becomes "0a" and -1 becomes "ff", giving 32 characters.
     */
    public static final String md5(final File file) {
        try (InputStream is = new FileInputStream(file)) {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            final byte[] buff = new byte[64 * 1024];
            int n;
            while ((n = is.read(buff)) > 0) {
                digest.update(buff, 0, n);
            }
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (byte aByte : bytes) {
                String s = Integer.toHexString(aByte & 0xFF);
                while (s.length() < 2) {
                    s = "0" + s;
                }
                sb.append(s);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            // files that cannot be read (e.g. "EXIT") get an empty hash
            return "";
        }
    }

    /**
     * Appends the platform line separator after every line, so content without a final newline
     * gains one. It returns null when the file cannot be opened or read.
     */
    public static String readFileContent(File file)  {

        String strLine, strFile = null;
        try {
            InputStream is = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();

            while((strLine = br.readLine()) != null)  {
                sb.append(strLine+System.getProperty("line.separator"));
            }
            is.close();
            strFile = sb.toString();
            br.close();
        } catch (FileNotFoundException e) {
            Log.d(TAG, e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
        }
        return strFile;

    }

    private String getSendFileXML(final String strFile, boolean bEndSession ) {
        File f = new File(strFile);

        // the hash of the file's bytes, as they are sent
        String md5 = md5( f );

        long len = f.length();
        // "/sdcard/out/a.mp4" yields "a.mp4"; a path without '/' makes lastIndexOf return -1, so
        // substring(0) keeps the whole string.
        String strFileName = strFile.substring(strFile.lastIndexOf('/') + 1);

        final String xml = "<?xml version=\"1.0\"?>\n"
                + "<SendFile>\n"
                + "  <Unsignedlong Name=\"SessionID\">0</Unsignedlong>\n"
                + "  <Unsignedint Name=\"Oper\">0</Unsignedint>\n"
                + "  <String Name=\"Name\">"+strFileName+"</String>\n"
                + "  <Unsignedlong Name=\"Size\">"+Long.toString(len)+"</Unsignedlong>\n"
                + "  <String Name=\"MD5\">"+md5+"</String>\n"
                + "</SendFile>\n";

        return xml;
    }




    /**
     * Appends one line such as "progress : 55.0 : 100.0" to the shared progress file. Lines
     * accumulate across calls, and write errors are ignored.
     */
    private void writeToProgressFile( double dPercentage ) {
        StringBuilder progress = new StringBuilder();
        StringBuilder percentage = new StringBuilder();
        percentage.append("progress : ");
        percentage.append(Double.toString(dPercentage));

        progress.append( percentage.toString());
        progress.append( " : 100.0");

        try {
            FileWriter writer = new FileWriter(FFmpeg.getProgressFile(), true);
            BufferedWriter buffer = new BufferedWriter(writer);
            PrintWriter outFile = new PrintWriter(buffer);
            outFile.println(progress.toString());

            outFile.close();
        } catch (IOException e1) {
        }

    }

    private String getAckXML() {
        final String xml = "<?xml version=\"1.0\"?>\n"
                + "<Ack>\n"
                + "  <Unsignedlong Name=\"SessionID\">0</Unsignedlong>\n"
                + "</Ack>\n";

        return xml;
    }

    /**
     * Sends a fixed Port of 3200 and a SessionTimeout of 300; the client port used later comes
     * from the reply's Port, not from this value.
     */
    private String getLoginXML() {
        final String xml = "<?xml version=\"1.0\"?>\n"
                + "<Login>\n"
                + "  <Unsignedlong Name=\"SessionID\">0</Unsignedlong>\n"
                + "  <String Name=\"Name\"/>\n"
                + "  <String Name=\"Status\"/>\n"
                + "  <Int Name=\"Port\">3200</Int>\n"
                + "  <Unsignedlong Name=\"SessionTimeout\">300</Unsignedlong>\n"
                + "  <String Name=\"UserName\">TestUser</String>\n"
                + "  <String Name=\"Password\">PASSWORD_PLACEHOLDER</String>\n"
                + "</Login>\n";

        return xml;
    }

}
