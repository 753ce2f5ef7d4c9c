/*
 * Stand-in for the internet radio station and the podcast host that the app's playlist points at
 * (http://127.0.0.1:8765/...). Used by the tests and by the start; it is not part of the app.
 *
 * GET|HEAD /<name>  serves that file from the folder (404 when missing).
 * GET /stream       the station's live stream: the folder's "station*" files in name order, looping,
 *                   sent at the stream's bitrate until the client goes away; counts listeners.
 * GET /7.html       the station's status page:
 *                   <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>
 *
 * The station plays on its own clock from start(), with or without listeners; the song shown is the
 * one the clock is in. Run by hand: java com.calneNor.stubs.StandInServer [port] [folder]
 */
package com.calneNor.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class StandInServer {
    /** Most listeners the station takes at once (MAX on the status page). */
    public static final int MAX_LISTENERS = 32;
    /** Most connections handled at once, streams included. */
    private static final int MAX_CONNECTIONS = 64;
    /** Bitrate used when the station's first song is not a WAV file. */
    private static final int DEFAULT_KBPS = 128;
    private static final long TICK_MS = 100;
    private static final int MAX_HEADER_BYTES = 8192;

    private final File folder;
    private final ServerSocket serverSocket;
    private final Thread acceptThread;
    private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<Socket>());
    private final Semaphore slots = new Semaphore(MAX_CONNECTIONS);
    private volatile boolean running = true;

    /* the station */
    private final List<String> songTitles = new ArrayList<String>();
    private final List<byte[]> songs = new ArrayList<byte[]>();
    private final long cycleBytes;
    private final int bytesPerSecond;
    private final String streamType;
    private final long startMillis = System.currentTimeMillis();

    /* listener counters, guarded by this */
    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<String>();

    private StandInServer(int port, File folder) throws IOException {
        this.folder = folder;
        File[] files = folder.listFiles();
        if (files == null) {
            throw new IOException("not a folder: " + folder);
        }
        Arrays.sort(files);
        long total = 0;
        for (File f : files) {
            if (f.isFile() && f.getName().startsWith("station")) {
                byte[] data = readAll(f);
                if (data.length == 0) {
                    continue;
                }
                String name = f.getName();
                int dot = name.lastIndexOf('.');
                songTitles.add(dot > 0 ? name.substring(0, dot) : name);
                songs.add(data);
                total += data.length;
            }
        }
        cycleBytes = total;
        int rate = songs.isEmpty() ? 0 : wavByteRate(songs.get(0));
        bytesPerSecond = rate > 0 ? rate : DEFAULT_KBPS * 1000 / 8;
        streamType = rate > 0 ? "audio/wav" : "audio/mpeg";

        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "stand-in-accept");
        acceptThread.setDaemon(true);
    }

    /** Binds 127.0.0.1:port (0 = any free port) and serves the files in folder. */
    public static StandInServer start(int port, File folder) throws IOException {
        StandInServer server = new StandInServer(port, folder);
        server.acceptThread.start();
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Closes the listening socket and every open connection. */
    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        Socket[] open;
        synchronized (sockets) {
            open = sockets.toArray(new Socket[0]);
        }
        for (Socket s : open) {
            closeQuietly(s);
        }
        try {
            acceptThread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "stubs/media");
        StandInServer server = start(port, folder);
        System.out.println("Stand-in station and podcast host on http://127.0.0.1:" + server.getPort()
                + "/ serving " + folder.getAbsolutePath());
        server.acceptThread.join();
    }

    private void acceptLoop() {
        while (running) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                break; // closed by stop()
            }
            if (!slots.tryAcquire()) {
                try {
                    sendSimple(socket.getOutputStream(), 503, "Service Unavailable", false);
                } catch (IOException ignored) {
                }
                closeQuietly(socket);
                continue;
            }
            sockets.add(socket);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        handle(socket);
                    } catch (IOException ignored) {
                        // client went away
                    } finally {
                        sockets.remove(socket);
                        closeQuietly(socket);
                        slots.release();
                    }
                }
            }, "stand-in-connection");
            t.setDaemon(true);
            t.start();
        }
    }

    private void handle(Socket socket) throws IOException {
        socket.setSoTimeout(10000);
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        List<String> lines = readHeader(in);
        if (lines.isEmpty()) {
            return;
        }
        String[] request = lines.get(0).split(" ");
        if (request.length < 2) {
            sendSimple(out, 400, "Bad Request", false);
            return;
        }
        String method = request[0];
        boolean head = "HEAD".equals(method);
        if (!head && !"GET".equals(method)) {
            sendSimple(out, 405, "Method Not Allowed", false);
            return;
        }
        String path = request[1];
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        String userAgent = "";
        for (String line : lines) {
            if (line.toLowerCase().startsWith("user-agent:")) {
                userAgent = line.substring("user-agent:".length()).trim();
            }
        }

        if ("/stream".equals(path)) {
            // The stream is a plain HTTP/1.1 response with only a Content-Type header, with no ICY
            // status line, no icy-* headers and no metadata inside the stream, unlike a SHOUTCAST
            // v1 server, which answers "ICY 200 OK"; the song title is available only from
            // /7.html.
            stream(socket, out, head, userAgent);
        } else if ("/7.html".equals(path)) {
            byte[] body = statusPage().getBytes(StandardCharsets.ISO_8859_1);
            sendHeader(out, 200, "OK", "text/html", body.length);
            if (!head) {
                out.write(body);
            }
            out.flush();
        } else {
            String name = path.startsWith("/") ? path.substring(1) : path;
            File file = new File(folder, name);
            if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")
                    || !file.isFile()) {
                sendSimple(out, 404, "Not Found", head);
                return;
            }
            // A Range header is ignored: the whole file always comes with 200 and its full length,
            // where a usual podcast host answers a range with 206 Partial Content.
            byte[] body = readAll(file);
            sendHeader(out, 200, "OK", contentType(name), body.length);
            if (!head) {
                out.write(body);
            }
            out.flush();
        }
    }

    /** Sends the station from where its clock is now, paced to the bitrate, until the client goes. */
    private void stream(Socket socket, OutputStream out, boolean head, String userAgent) throws IOException {
        if (songs.isEmpty()) {
            sendSimple(out, 404, "Not Found", head);
            return;
        }
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                sendSimple(out, 503, "Service Unavailable", head);
                return;
            }
            if (head) {
                sendHeader(out, 200, "OK", streamType, -1);
                out.flush();
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(socket.getInetAddress().getHostAddress() + "|" + userAgent);
        }
        try {
            sendHeader(out, 200, "OK", streamType, -1);
            long position = clockBytes();
            while (running) {
                // one second ahead of the clock, so a player can start at once
                long target = clockBytes() + bytesPerSecond;
                while (position < target) {
                    int chunk = (int) Math.min(target - position, bytesPerSecond / 10 + 1);
                    chunk = writeFromCycle(out, position, chunk);
                    position += chunk;
                }
                out.flush();
                try {
                    Thread.sleep(TICK_MS);
                } catch (InterruptedException e) {
                    break;
                }
            }
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /** Writes up to length bytes of the looping station from position, stopping at a song's end. */
    private int writeFromCycle(OutputStream out, long position, int length) throws IOException {
        long offset = position % cycleBytes;
        for (byte[] song : songs) {
            if (offset < song.length) {
                int n = (int) Math.min(length, song.length - offset);
                out.write(song, (int) offset, n);
                return n;
            }
            offset -= song.length;
        }
        return 0; // not reached: offset < cycleBytes
    }

    /** Bytes the station has played since start. */
    private long clockBytes() {
        return (System.currentTimeMillis() - startMillis) * bytesPerSecond / 1000;
    }

    /** Title of the song the station's clock is in now, "" when it has none. */
    private String currentSong() {
        if (songs.isEmpty()) {
            return "";
        }
        long offset = clockBytes() % cycleBytes;
        for (int i = 0; i < songs.size(); i++) {
            if (offset < songs.get(i).length) {
                return songTitles.get(i);
            }
            offset -= songs.get(i).length;
        }
        return songTitles.get(songTitles.size() - 1);
    }

    private synchronized String statusPage() {
        // STATUS is 1 whenever the folder held station files, because there is no source
        // connection that could drop; a SHOUTCAST server reports 0 once its source disconnects.
        int status = songs.isEmpty() ? 0 : 1;
        int kbps = bytesPerSecond * 8 / 1000;
        return "<html><body>" + currentListeners + "," + status + "," + peakListeners + "," + MAX_LISTENERS
                + "," + uniqueListeners.size() + "," + kbps + "," + currentSong() + "</body></html>";
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".wav")) {
            return "audio/wav";
        } else if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".xml")) {
            return "application/rss+xml";
        } else if (lower.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    /** The byte rate in a WAV header (RIFF....WAVE, fmt chunk first), 0 when it is not one. */
    private static int wavByteRate(byte[] data) {
        if (data.length < 32 || data[0] != 'R' || data[1] != 'I' || data[2] != 'F' || data[3] != 'F'
                || data[8] != 'W' || data[9] != 'A' || data[10] != 'V' || data[11] != 'E') {
            return 0;
        }
        return (data[28] & 0xff) | (data[29] & 0xff) << 8 | (data[30] & 0xff) << 16 | (data[31] & 0xff) << 24;
    }

    /** Request line and header lines, up to the empty line; empty when the client sent nothing. */
    private static List<String> readHeader(InputStream in) throws IOException {
        List<String> lines = new ArrayList<String>();
        StringBuilder line = new StringBuilder();
        int total = 0;
        int c;
        while ((c = in.read()) != -1 && ++total <= MAX_HEADER_BYTES) {
            if (c == '\n') {
                if (line.length() == 0) {
                    break;
                }
                lines.add(line.toString());
                line.setLength(0);
            } else if (c != '\r') {
                line.append((char) c);
            }
        }
        return lines;
    }

    private static void sendHeader(OutputStream out, int code, String reason, String type, long length)
            throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(code).append(' ').append(reason).append("\r\n");
        sb.append("Content-Type: ").append(type).append("\r\n");
        if (length >= 0) {
            sb.append("Content-Length: ").append(length).append("\r\n");
        }
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void sendSimple(OutputStream out, int code, String reason, boolean head) throws IOException {
        byte[] body = (code + " " + reason + "\n").getBytes(StandardCharsets.ISO_8859_1);
        sendHeader(out, code, reason, "text/plain", body.length);
        if (!head) {
            out.write(body);
        }
        out.flush();
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
