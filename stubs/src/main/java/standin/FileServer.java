package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in, not part of the SDK: a plain local file server on 127.0.0.1 in place of the download host
 * of the game update and store APKs. It serves the files under a directory that a test or run makes
 * ({@code GET /name}), honours {@code Range: bytes=a-} / {@code bytes=a-b} (206 with Content-Range,
 * 416 when out of range) and {@code If-Range} against its ETag, answers 404 for a missing file, and keeps
 * a log of the requests. A speed limit can slow transfers down, as a real link would.
 */
public class FileServer {

    /** One request as the server saw it. */
    public static final class Transfer {
        public final String path;
        /** The Range header, or null. */
        public final String range;
        public final int status;
        /** Body bytes written so far. */
        public volatile long sent;
        /** Set once the answer ended, whole or cut off by the client. */
        public volatile boolean ended;

        Transfer(String path, String range, int status) {
            this.path = path;
            this.range = range;
            this.status = status;
        }
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final int CHUNK = 4096;

    private final File root;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Transfer> transfers = new ArrayList<>();
    private volatile int bytesPerSecond;

    public FileServer(File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/", this::serve);
    }

    public FileServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The URL of a file under the root. */
    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Limits each transfer to about this many bytes a second; 0 lifts the limit. */
    public void setBytesPerSecond(int bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    public List<Transfer> transfers() {
        synchronized (transfers) {
            return new ArrayList<>(transfers);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        String path = exchange.getRequestURI().getPath();
        try {
            File file = new File(root, path).getCanonicalFile();
            // Any method other than GET, HEAD included, gets 405 here with no Allow header,
            // whereas HTTP has general-purpose servers answer HEAD like GET without a body and has
            // a 405 list the allowed methods in Allow.
            if (!"GET".equals(exchange.getRequestMethod())) {
                answer(exchange, path, range, 405, "Method Not Allowed");
                return;
            }
            if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
                answer(exchange, path, range, 404, "Not Found");
                return;
            }
            long length = file.length();
            String eTag = "\"" + Long.toHexString(length) + "-" + Long.toHexString(file.lastModified()) + "\"";
            String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
            long start = 0;
            long end = length - 1;
            boolean partial = false;
            // An If-Range holding a date never equals the ETag, so it always brings the whole file
            // with 200, and no Last-Modified is sent; HTTP lets If-Range carry a date checked
            // against Last-Modified.
            if (range != null && (ifRange == null || ifRange.equals(eTag))) {
                Matcher m = RANGE.matcher(range.trim());
                // Only a single bytes=a- or bytes=a-b range matches; a suffix range such as
                // bytes=-500 or a list of ranges is ignored and the whole file comes with 200,
                // where servers that honour suffix ranges answer 206 with the tail.
                if (m.matches()) {
                    start = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) {
                        end = Math.min(end, Long.parseLong(m.group(2)));
                    }
                    if (start >= length || start > end) {
                        exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                        answer(exchange, path, range, 416, "Range Not Satisfiable");
                        return;
                    }
                    partial = true;
                }
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            exchange.getResponseHeaders().set("ETag", eTag);
            if (partial) {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
            long count = end - start + 1;
            Transfer transfer = log(path, range, partial ? 206 : 200);
            exchange.sendResponseHeaders(partial ? 206 : 200, count == 0 ? -1 : count);
            try (RandomAccessFile in = new RandomAccessFile(file, "r");
                 OutputStream out = exchange.getResponseBody()) {
                in.seek(start);
                byte[] buffer = new byte[CHUNK];
                while (transfer.sent < count) {
                    int n = in.read(buffer, 0, (int) Math.min(CHUNK, count - transfer.sent));
                    if (n < 0) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    out.flush();
                    transfer.sent += n;
                    int limit = bytesPerSecond;
                    if (limit > 0) {
                        Thread.sleep(n * 1000L / limit);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the client went away (a paused download closes its connection)
            } finally {
                transfer.ended = true;
            }
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange, String path, String range, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        Transfer transfer = log(path, range, status);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        transfer.sent = bytes.length;
        transfer.ended = true;
    }

    private Transfer log(String path, String range, int status) {
        Transfer transfer = new Transfer(path, range, status);
        synchronized (transfers) {
            transfers.add(transfer);
        }
        return transfer;
    }
}
