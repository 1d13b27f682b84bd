// Stand-in (stubs/): the podcast host and live-stream server, on 127.0.0.1 for tests and the start.
package com.JalreTec.mohadaratislamia2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the podcast host and the live stream's server, which the track data
 * (res/values/tracks.xml) names at http://127.0.0.1:8765/. A plain HTTP/1.0 server on the
 * loopback address, for the tests and for running the app on a device or emulator.
 * <p>
 * Paths: /podcast.xml (an RSS 2.0 feed of three episodes), /episodes/N.mp3 for N = 1..3 (a few
 * silent MPEG audio frames), /live (the live stream: some frames, then the connection closes),
 * /7.html (the stream's SHOUTcast status line), /page.html (an HTML page where audio was
 * expected); anything else is 404.
 * <p>
 * Port: system property feed.port, default 8765.
 */
public class FeedServer {
    public static final int DEFAULT_PORT = 8765;
    private static final int EPISODES = 3;
    // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, no padding: 417 bytes a frame.
    private static final int FRAME_LENGTH = 417;
    private static FeedServer instance;

    private final ServerSocket serverSocket;
    private final int port;
    private final Map<String, AtomicInteger> requestCounts = new ConcurrentHashMap<>();
    private volatile long delayMillis;

    private FeedServer(int port) throws IOException {
        this.port = port;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "FeedServer");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /**
     * Start the server, or return the one already running.
     */
    public static synchronized FeedServer start() {
        if (instance == null) {
            int port = Integer.parseInt(System.getProperty("feed.port", String.valueOf(DEFAULT_PORT)));
            try {
                instance = new FeedServer(port);
            } catch (IOException ex) {
                throw new IllegalStateException("FeedServer cannot listen on 127.0.0.1:" + port, ex);
            }
        }
        return instance;
    }

    /**
     * Stop listening. A later start() makes a new server with fresh request counts.
     */
    public void stop() {
        synchronized (FeedServer.class) {
            if (instance == this) {
                instance = null;
            }
        }
        try {
            serverSocket.close();
        } catch (IOException ex) {
            // Already closed.
        }
    }

    /**
     * @param path a path such as "/podcast.xml", without a query
     * @return how many times the path was requested from this server
     */
    public int requests(String path) {
        AtomicInteger count = requestCounts.get(path);
        return count == null ? 0 : count.get();
    }

    /**
     * Wait this long before answering each request, so a test can cancel a fetch or a download
     * while it is under way.
     */
    public void setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    public int getPort() {
        return port;
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handle(socket);
                    }
                }, "FeedServer connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException ex) {
                // The socket was closed by stop().
            }
        }
    }

    private void handle(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            String requestLine = reader.readLine();
            if (requestLine == null) {
                return;
            }
            // The headers are read and ignored.
            String line;
            while ((line = reader.readLine()) != null && line.length() > 0) {
            }
            String[] parts = requestLine.split(" ");
            String path = parts.length > 1 ? parts[1] : "/";
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            requestCounts.putIfAbsent(path, new AtomicInteger());
            requestCounts.get(path).incrementAndGet();
            if (delayMillis > 0) {
                Thread.sleep(delayMillis);
            }
            answer(socket.getOutputStream(), path);
        } catch (IOException ex) {
            // The client went away.
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } finally {
            try {
                socket.close();
            } catch (IOException ex) {
                // Nothing left to do.
            }
        }
    }

    private void answer(OutputStream out, String path) throws IOException {
        if ("/podcast.xml".equals(path)) {
            send(out, "200 OK", "application/rss+xml; charset=utf-8", feed().getBytes("UTF-8"));
        } else if (episodeNumber(path) > 0) {
            send(out, "200 OK", "audio/mpeg", silentFrames(10));
        } else if ("/live".equals(path)) {
            // A live stream has no length. This one sends a few frames and ends.
            String header = "HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: FeedServer live\r\n\r\n";
            out.write(header.getBytes("ISO-8859-1"));
            out.write(silentFrames(20));
            out.flush();
        } else if ("/7.html".equals(path)) {
            // CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE
            String status = "<html><body>3,1,7,100,5,128,FeedServer live song</body></html>";
            send(out, "200 OK", "text/html", status.getBytes("UTF-8"));
        } else if ("/page.html".equals(path)) {
            String page = "<html><head><title>Not audio</title></head><body><p>This is a web page.</p></body></html>";
            send(out, "200 OK", "text/html; charset=utf-8", page.getBytes("UTF-8"));
        } else {
            send(out, "404 Not Found", "text/plain", "Not found\n".getBytes("UTF-8"));
        }
    }

    private static void send(OutputStream out, String status, String contentType, byte[] body) throws IOException {
        String header = "HTTP/1.0 " + status + "\r\nContent-Type: " + contentType + "\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(header.getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    /**
     * @return N for "/episodes/N.mp3" with N in 1..EPISODES, else 0.
     */
    private static int episodeNumber(String path) {
        if (path.startsWith("/episodes/") && path.endsWith(".mp3")) {
            try {
                int n = Integer.parseInt(path.substring("/episodes/".length(), path.length() - ".mp3".length()));
                return n >= 1 && n <= EPISODES ? n : 0;
            } catch (NumberFormatException ex) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Frames with a header and all-zero side info and data, which decode to silence.
     */
    private static byte[] silentFrames(int count) {
        byte[] bytes = new byte[FRAME_LENGTH * count];
        for (int i = 0; i < count; i++) {
            int at = i * FRAME_LENGTH;
            bytes[at] = (byte) 0xFF;
            bytes[at + 1] = (byte) 0xFB;
            bytes[at + 2] = (byte) 0x90;
            bytes[at + 3] = (byte) 0x64;
        }
        return bytes;
    }

    private String feed() {
        String base = "http://127.0.0.1:" + port;
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<rss version=\"2.0\">\n<channel>\n");
        xml.append("<title>FeedServer Podcast</title>\n");
        xml.append("<link>").append(base).append("/</link>\n");
        xml.append("<description>The test podcast of the stand-in feed server.</description>\n");
        String[] dates = {"Mon, 06 Jan 2025 08:00:00 +0000", "Mon, 13 Jan 2025 08:00:00 +0000",
                "Mon, 20 Jan 2025 08:00:00 +0000"};
        for (int n = EPISODES; n >= 1; n--) {
            xml.append("<item>\n");
            xml.append("<title>Episode ").append(n).append("</title>\n");
            xml.append("<description>Description of episode ").append(n).append(".</description>\n");
            xml.append("<pubDate>").append(dates[n - 1]).append("</pubDate>\n");
            xml.append("<author>Host ").append(n).append("</author>\n");
            xml.append("<enclosure url=\"").append(base).append("/episodes/").append(n)
                    .append(".mp3\" length=\"").append(FRAME_LENGTH * 10).append("\" type=\"audio/mpeg\"/>\n");
            xml.append("<guid>").append(base).append("/episodes/").append(n).append(".mp3</guid>\n");
            xml.append("</item>\n");
        }
        xml.append("</channel>\n</rss>\n");
        return xml.toString();
    }
}
