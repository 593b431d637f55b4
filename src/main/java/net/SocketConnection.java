/*
 * Line-based TCP chat transport. connect() starts a ConnectThread that opens the socket, reads
 * text lines and parses each one into a ChatMessage; it also starts a WriteThread that drains the
 * shared outgoing queue, writing each message's encoding followed by CRLF. Status changes and
 * received messages reach the listener through a Handler, so the callbacks run on the Looper
 * thread that built this object. The generation field holds the hashCode of the newest
 * ConnectThread, and each thread checks it before reporting, so a replaced thread's lines and
 * states are dropped. Reports handled while no listener is set are discarded.
 */
package net;

import android.os.Handler;
import android.os.Message;

import app.client.SessionCallbacks;
import app.client.Transport;

import message.ChatMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SocketConnection implements Transport {

    private final String host;
    private final int port;
    private ConnectThread connectThread;
    private final BlockingQueue<Object> outgoing;
    /**
     * hashCode of the only ConnectThread allowed to report; set in that thread's constructor.
     */
    private int generation;
    /**
     * Last state posted through setState; connect() reads it to refuse a second attempt.
     */
    private Status state;
    private SessionCallbacks listener;
    private final Handler handler;

    public SocketConnection(String host, int port) {
        this.host = host;
        this.port = port;
        state = Status.DISCONNECTED;
        outgoing = new LinkedBlockingQueue<Object>();

        // The no-argument Handler binds to the Looper of the thread running this constructor,
        // which must have one.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 201 carries a state, 200 a received message
                switch (msg.what) {
                    case 201:
                        if (listener != null)
                            listener.onStatusChanged((Status) msg.obj);
                        break;
                    case 200:
                        if (listener != null)
                            listener.onMessage((ChatMessage) msg.obj);
                        break;
                }
            }
        };
    }

    /**
     * The game server named by the system property veltetra.server ("host:port"), by default the
     * given host and port.
     */
    public static SocketConnection fromSetting(String host, int port) {
        // Example: host "h" and port 7000 with no property give "h:7000" and a colon at index 1,
        // so the host is "h" and the port 7000. A value without a colon throws
        // StringIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
        String server = System.getProperty("veltetra.server", host + ":" + port);
        int colon = server.lastIndexOf(':');
        return new SocketConnection(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
    }

    /**
     * Callable from any thread. It posts only on a real change, each with its own value: two quick
     * changes (CONNECTING, CONNECTED) reach the listener as two states, not as CONNECTED twice,
     * which would register twice.
     */
    private void setState(Status s) {
        if (state == s) return;
        state = s;
        handler.obtainMessage(201, s).sendToTarget();
    }

    private void stopConnectThread() {
        if (connectThread != null)
            connectThread.cancel();
        connectThread = null;
    }

    @Override
    public void send(ChatMessage message) {
        // The queue is unbounded, so put never waits. Messages queued before a connection starts
        // are cleared by the next ConnectThread constructor.
        try { outgoing.put(message); } catch (InterruptedException e) {}
    }

    @Override
    public void disconnect() {
        stopConnectThread();
        // setState skips this when cancel already posted DISCONNECTED.
        setState(Status.DISCONNECTED);
    }

    /**
     * Starts a new connection unless one is already being made or open.
     */
    @Override
    public void connect() {
        // While connecting or connected, the current state is reported again, through the handler
        // like every other report, and no second attempt starts.
        if (state == Status.CONNECTING || state == Status.CONNECTED) {
            handler.obtainMessage(201, state).sendToTarget();
            return;
        }
        // The old thread is cancelled before the new constructor takes over generation, so the old
        // one can still post its final DISCONNECTED.
        if (connectThread != null)
            connectThread.cancel();
        connectThread = new ConnectThread();
        connectThread.start();
    }

    @Override
    public void setCallbacks(SessionCallbacks listener) {
        this.listener = listener;
    }

    class ConnectThread extends Thread {

        private WriteThread writeThread = null;
        private Socket socket = null;
        private volatile boolean cancelled = false;

        public ConnectThread() {
            // Drops messages that were sent while no connection existed.
            outgoing.clear();
            generation = hashCode();
        }

        private void dispatchLine(String line) {
            ChatMessage message = ChatMessage.parse(line);
            // Lines that parse to null, or that arrive after a newer thread took over, are
            // dropped.
            if (message != null && generation == hashCode())
                handler.sendMessage(handler.obtainMessage(200, message));
        }

        public void cancel() {
            cancelled = true;
            // Read once into a local, because run's finally block may set the field to null at the
            // same time.
            WriteThread currentWriter = writeThread;
            if (currentWriter != null)
                currentWriter.cancel();
            if (generation == hashCode())
                setState(SocketConnection.Status.DISCONNECTED);
            if (socket != null) {
                Socket current = socket;
                // Closing runs on its own thread, so cancel returns at once; closing the socket
                // also ends the blocked read in run.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            current.shutdownInput();
                            current.shutdownOutput();
                            current.close();
                        } catch (IOException e) {}
                    }
                }).start();
            }
        }

        @Override
        public void run() {
            try {
                InetSocketAddress address = new InetSocketAddress(host, port);
                // A replaced thread still opens its socket but posts nothing and returns after
                // connecting.
                if (generation == hashCode())
                    setState(Status.CONNECTING);
                socket = new Socket();
                socket.setSoLinger(true, 2000);
                socket.setTcpNoDelay(true);
                socket.setKeepAlive(false);
                socket.connect(address, 5000);
                // If the server sends nothing for 30000 ms, readLine throws, and the finally block
                // posts DISCONNECTED.
                socket.setSoTimeout(30000);
                // Checked again after the blocking connect, since cancel or a newer connect may
                // have happened meanwhile; the finally block then closes the socket.
                if (cancelled || generation != hashCode())
                    return;
                Writer writer = new OutputStreamWriter(socket.getOutputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                setState(Status.CONNECTED);
                String line;
                // Stays in the writer's buffer until the first flush in writeMessage sends it.
                writer.write("\r\n");
                writeThread = new WriteThread(writer);
                writeThread.start();
                // readLine returns null when the server closes the stream, which ends the loop.
                while (!cancelled && (line = reader.readLine()) != null) {
                    // Checked again because cancel may arrive while readLine is blocked.
                    if (!cancelled)
                        dispatchLine(line);
                }
            } catch (Exception e) {
                // Connection errors end the session in the cleanup below.
            } finally {
                if (writeThread != null)
                    writeThread.cancel();
                writeThread = null;
                try {
                    if (socket != null)
                        socket.close();
                } catch (IOException e) {}
                // A cancelled thread already reported in cancel, and a replaced one must stay
                // silent.
                if (!cancelled && generation == hashCode())
                    setState(Status.DISCONNECTED);
            }
        }
    }

    class WriteThread extends Thread {

        private final Writer writer;
        private volatile boolean cancelled = false;
        private volatile boolean finished = false;

        public WriteThread(Writer writer) {
            this.writer = writer;
        }

        private void writeMessage(ChatMessage message) throws IOException {
            // Each message becomes one encoded line ending in CRLF and is flushed at once.
            writer.write(message.encode() + "\r\n");
            writer.flush();
        }

        public void cancel() {
            // Does not wake a writer blocked in take; the writer stops when the next item arrives.
            cancelled = true;
        }

        @Override
        public void run() {
            try {
                for (;;) {
                    if (cancelled)
                        return;
                    Object object = outgoing.take(); // blocking wait
                    if (cancelled) {
                        // The item goes back to the queue so it isn't lost with this writer, and a
                        // newer writer may send it.
                        outgoing.put(object);
                        return;
                    }
                    // Only ChatMessage items are written; anything else is dropped.
                    if (object instanceof ChatMessage)
                        writeMessage((ChatMessage) object);
                }
            } catch (Exception e) {} finally {
                // Runs after cancel or a failed write; closing the socket's stream also closes the
                // socket.
                try { writer.close(); } catch (IOException e) {}
            }
        }
    }
}
