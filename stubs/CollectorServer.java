// STAND-IN for the alliance's collector server, which can't be had here. It does that server's
// work for real on this machine: pairs with the codes given at start, takes the chunked uploads
// of CollectorApi and stores each assembled capture in a folder.
// Run: java stubs/CollectorServer.java PORT STORE_DIR CODE=ALLIANCE_ID [CODE=ALLIANCE_ID ...]
package stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CollectorServer {
    private final HttpServer server;
    private final Path store;
    /** Issued tokens are kept in the store folder, so they outlive a restart. */
    private final Path tokens;
    private final Map<String, Long> codes;
    private final Map<String, TreeMap<Integer, byte[]>> uploads = new HashMap<>();

    public CollectorServer(int port, Path store, Map<String, Long> codes) throws IOException {
        this.store = Files.createDirectories(store);
        this.tokens = store.resolve(".collector-tokens");
        this.codes = codes;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/health", exchange -> answer(exchange, 200, "{\"status\":\"ok\"}"));
        server.createContext("/api/collectors/pair", this::pair);
        server.createContext("/api/collectors/diagnostics/chunks", this::chunk);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Map<String, Long> codes = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] code = args[i].split("=", 2);
            codes.put(code[0], Long.parseLong(code[1]));
        }
        new CollectorServer(Integer.parseInt(args[0]), Path.of(args[1]), codes);
        System.out.println("collector stand-in on http://127.0.0.1:" + args[0] + "/api");
    }

    private void pair(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        Matcher code = Pattern.compile("\"pairing_code\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        Long allianceId = code.find() ? codes.get(code.group(1)) : null;
        if (allianceId == null) {
            answer(exchange, 404, "{\"message\":\"알 수 없는 페어링 코드입니다.\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        synchronized (this) {
            Files.writeString(tokens, token + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        answer(exchange, 200, "{\"alliance_id\":" + allianceId + ",\"collector_token\":\"" + token + "\"}");
    }

    private void chunk(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("x-collector-token");
        boolean known;
        synchronized (this) {
            known = token != null && Files.exists(tokens) && Files.readAllLines(tokens).contains(token);
        }
        if (!known) {
            answer(exchange, 401, "{\"message\":\"수집기 토큰이 올바르지 않습니다.\"}");
            return;
        }
        Map<String, byte[]> form = multipart(exchange);
        String uploadId = text(form, "upload_id");
        int chunkCount = Integer.parseInt(text(form, "chunk_count"));
        ByteArrayOutputStream assembled = new ByteArrayOutputStream();
        synchronized (uploads) {
            TreeMap<Integer, byte[]> chunks = uploads.computeIfAbsent(uploadId, id -> new TreeMap<>());
            chunks.put(Integer.parseInt(text(form, "chunk_index")), form.get("chunk"));
            if (chunks.size() < chunkCount) {
                answer(exchange, 200, "{\"complete\":false}");
                return;
            }
            uploads.remove(uploadId);
            for (byte[] chunk : chunks.values()) assembled.write(chunk);
        }
        byte[] bytes = assembled.toByteArray();
        if (bytes.length != Long.parseLong(text(form, "total_size"))) {
            answer(exchange, 400, "{\"message\":\"파일 크기가 일치하지 않습니다.\"}");
            return;
        }
        String name = Path.of(text(form, "file_name")).getFileName().toString();
        Files.write(store.resolve(name), bytes);
        answer(exchange, 200, "{\"complete\":true,\"uploaded_at\":\"" + Instant.now() + "\",\"name\":" + quote(name)
                + ",\"size\":" + bytes.length + ",\"sha256\":\"" + HexFormat.of().formatHex(sha256(bytes)) + "\"}");
    }

    /** The parts of a multipart/form-data body by their names. */
    private static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] delimiter = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(ISO_8859_1);
        byte[] received = exchange.getRequestBody().readAllBytes();
        // A CRLF in front lets the first delimiter be found like the others.
        byte[] body = new byte[received.length + 2];
        body[0] = '\r';
        body[1] = '\n';
        System.arraycopy(received, 0, body, 2, received.length);
        Map<String, byte[]> parts = new HashMap<>();
        Pattern name = Pattern.compile("; name=\"([^\"]*)\"");
        for (int at = indexOf(body, delimiter, 0), next; at >= 0; at = next) {
            int headers = at + delimiter.length + 2;
            next = indexOf(body, delimiter, headers);
            if (next < 0) break;
            int content = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), headers) + 4;
            Matcher found = name.matcher(new String(body, headers, content - headers, UTF_8));
            if (found.find()) parts.put(found.group(1), Arrays.copyOfRange(body, content, next));
        }
        return parts;
    }

    private static int indexOf(byte[] bytes, byte[] part, int from) {
        outer:
        for (int i = from; i <= bytes.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (bytes[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String text(Map<String, byte[]> form, String name) {
        return new String(form.get(name), UTF_8);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
