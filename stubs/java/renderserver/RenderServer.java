package renderserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.zeromq.ZMQ;

/**
 * Stand-in for the network render server that TubeMessages talks to; the real server is not part
 * of this project. It listens on 127.0.0.1 at the port named on its command line, answers a Login
 * with the client Port it then serves, takes the source file, follows a render Command with
 * progress replies up to 100 and, in place of rendering, sends the received file back as the
 * result; an empty source gets an error reply instead of progress. It does not announce itself
 * on the network (no NSD registration).
 *
 * Usage: RenderServer PORT
 */
public class RenderServer {
    private static final int CHUNK = 1024 * 1024;
    private static final int[] PROGRESS = { 25, 50, 75, 100 };

    private enum State { IDLE, UPLOAD, PROGRESS, RESULT_HEADER, RESULT }

    private State m_state = State.IDLE;
    private ByteArrayOutputStream m_file = new ByteArrayOutputStream();
    private long m_lSize = 0;
    private int m_iIdx = 0;
    private int m_iSent = 0;

    public static void main(String[] args) {
        new RenderServer().run(Integer.parseInt(args[0]));
    }

    public void run(int port) {
        ZMQ.Context ctx = ZMQ.context(1);
        ZMQ.Socket listen = ctx.socket(ZMQ.REP);
        listen.bind("tcp://127.0.0.1:" + port);
        ZMQ.Socket client = ctx.socket(ZMQ.REP);
        int clientPort = client.bindToRandomPort("tcp://127.0.0.1");
        System.out.println("RenderServer listening on 127.0.0.1:" + port + ", client port " + clientPort);

        ZMQ.Poller poller = ctx.poller(2);
        poller.register(listen, ZMQ.Poller.POLLIN);
        poller.register(client, ZMQ.Poller.POLLIN);
        while (!Thread.currentThread().isInterrupted()) {
            poller.poll(1000);
            if (poller.pollin(0)) {
                Element req = parse(listen.recv(0));
                if (req != null && req.getTagName().equals("Login")) {
                    reset();
                    listen.send(xml("Login", "Int", "Port", clientPort));
                } else {
                    listen.send(xml("Ack", "Int", "IDX", 0));
                }
            }
            if (poller.pollin(1)) {
                client.send(answer(client.recv(0)));
            }
        }
    }

    private byte[] answer(byte[] msg) {
        if (m_state == State.UPLOAD) {
            m_file.write(msg, 0, msg.length);
            int idx = m_iIdx++;
            if (m_file.size() >= m_lSize) m_state = State.IDLE;
            return xml("Ack", "Int", "IDX", idx);
        }
        Element req = parse(msg);
        String tag = (req == null) ? "" : req.getTagName();
        if (tag.equals("SendFile")) {
            if (!value(req, "Name").equals("EXIT")) {
                reset();
                m_lSize = Long.parseLong(value(req, "Size"));
                if (m_lSize > 0) m_state = State.UPLOAD;
            }
            return xml("SendFile", "Int", "IDX", 0);
        }
        if (tag.equals("Command")) {
            String cmd = value(req, "Command");
            if (!cmd.equals("PAUSE") && !cmd.equals("CONTINUE") && !cmd.equals("CANCEL")) {
                m_state = State.PROGRESS;
                m_iIdx = 0;
            }
            return xml("Command", "String", "Status", "OK");
        }
        // An Ack: its reply depends on how far the render has come.
        switch (m_state) {
            case PROGRESS:
                if (m_file.size() == 0) {
                    // Nothing to render: like a server whose render fails, it answers with an error.
                    m_state = State.IDLE;
                    return "ERROR: empty source file".getBytes();
                }
                int p = PROGRESS[m_iIdx++];
                if (p >= 100) m_state = State.RESULT_HEADER;
                return Integer.toString(p).getBytes();
            case RESULT_HEADER:
                m_state = State.RESULT;
                m_iSent = 0;
                return xml("SendFile", "Unsignedlong", "Size", m_file.size());
            case RESULT:
                if (m_iSent < m_file.size()) {
                    int end = Math.min(m_file.size(), m_iSent + CHUNK);
                    byte[] chunk = Arrays.copyOfRange(m_file.toByteArray(), m_iSent, end);
                    m_iSent = end;
                    return chunk;
                }
                m_state = State.IDLE;
                return xml("Ack", "Int", "IDX", 0);
            default:
                return xml("Ack", "Int", "IDX", 0);
        }
    }

    private void reset() {
        m_state = State.IDLE;
        m_file.reset();
        m_lSize = 0;
        m_iIdx = 0;
    }

    private static byte[] xml(String root, String type, String name, Object value) {
        return ("<?xml version=\"1.0\"?>\n<" + root + ">\n  <" + type + " Name=\"" + name + "\">" + value
                + "</" + type + ">\n</" + root + ">\n").getBytes();
    }

    private static Element parse(byte[] msg) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(msg)).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    private static String value(Element root, String name) {
        NodeList nodes = root.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getAttribute("Name").equals(name)) {
                return nodes.item(i).getTextContent();
            }
        }
        return "";
    }
}
