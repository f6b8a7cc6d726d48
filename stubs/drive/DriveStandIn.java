// Stand-in for Google Drive (API v2), Google's OAuth token server and an access-token URL service,
// for running GoogleDriveStorage where Google cannot be reached. Not Google's server: it answers
// only the calls the storage function makes, keeps the files in memory and writes each one it
// stores under a folder. Start: java stubs/drive/DriveStandIn.java <port> [folder]
package drive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveStandIn {
    private static final String UPLOAD_PATH = "/upload/drive/v2/files";
    public static final String SHEET_MIME_TYPE = "application/vnd.google-apps.spreadsheet";

    public static class StoredFile {
        public String id, title, mimeType, refreshToken;
        public byte[] content;
    }

    // a resumable upload: the file it replaces (null on insert), its metadata and the bytes received
    private static class Upload {
        StoredFile target;
        String metadata;
        boolean convert;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    /** Every file stored, in insertion order. */
    public final List<StoredFile> files = new CopyOnWriteArrayList<>();
    // access token -> the refresh token it was issued for (null from /auth)
    private final Map<String, String> tokens = new HashMap<>();
    private final List<Upload> uploads = new ArrayList<>();
    private final File folder;
    private final HttpServer server;

    public DriveStandIn(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        DriveStandIn standIn = new DriveStandIn(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "drive-files"));
        System.out.println("Drive stand-in at " + standIn.url() + ", files stored under " + standIn.folder);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
            byte[] body = read(exchange);
            String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
            if (path.equals("/token")) {
                Map<String, String> form = params(new String(body, "UTF-8"));
                if (!"refresh_token".equals(form.get("grant_type")) || form.get("refresh_token") == null)
                    reply(exchange, 400, "{\"error\":\"invalid_grant\"}");
                else
                    reply(exchange, 200, "{\"access_token\":\"" + issueToken(form.get("refresh_token")) + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
            } else if (path.equals("/auth")) {
                reply(exchange, 200, issueToken(null));
            } else if (!tokens.containsKey(token)) {
                reply(exchange, 401, "Invalid Credentials");
            } else if (path.equals("/drive/v2/files")) {
                list(exchange, query.get("q"));
            } else if (query.containsKey("upload_id")) {
                receive(exchange, uploads.get(Integer.parseInt(query.get("upload_id"))), body, tokens.get(token));
            } else if (path.startsWith(UPLOAD_PATH)) {
                begin(exchange, path.substring(UPLOAD_PATH.length()).replaceFirst("^/", ""), "true".equals(query.get("convert")), new String(body, "UTF-8"));
            } else {
                reply(exchange, 404, "Not Found");
            }
        } catch (Exception e) {
            reply(exchange, 500, e.toString());
        }
    }

    private String issueToken(String refreshToken) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, refreshToken);
        return token;
    }

    // answers title='...' and trashed=false, where the title escapes quotes and backslashes
    private void list(HttpExchange exchange, String q) throws IOException {
        String prefix = "title='", suffix = "' and trashed=false";
        // Only this single query shape is understood, and any other q gets a 400. Drive's real
        // files list accepts a full query language with many fields and operators.
        if (q == null || !q.startsWith(prefix) || !q.endsWith(suffix)) {
            reply(exchange, 400, "Invalid query: " + q);
            return;
        }
        String title = q.substring(prefix.length(), q.length() - suffix.length()).replaceAll("\\\\(.)", "$1");
        List<String> items = new ArrayList<>();
        for (StoredFile file : files)
            if (file.title.equals(title))
                items.add(json(file));
        reply(exchange, 200, "{\"items\":[" + String.join(",", items) + "]}");
    }

    // begins a resumable insert (no id) or update, and answers the session URL in Location
    private void begin(HttpExchange exchange, String id, boolean convert, String metadata) throws IOException {
        Upload upload = new Upload();
        for (StoredFile file : files)
            if (file.id.equals(id))
                upload.target = file;
        if (!id.isEmpty() && upload.target == null) {
            reply(exchange, 404, "File not found: " + id);
            return;
        }
        upload.metadata = metadata;
        upload.convert = convert;
        uploads.add(upload);
        exchange.getResponseHeaders().set("Location", url() + UPLOAD_PATH.substring(1) + "?uploadType=resumable&upload_id=" + (uploads.size() - 1));
        reply(exchange, 200, "");
    }

    // takes a chunk sent with Content-Range: bytes first-last/total, storing the file once it is whole
    private void receive(HttpExchange exchange, Upload upload, byte[] chunk, String refreshToken) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        long total = Long.parseLong(range.substring(range.lastIndexOf('/') + 1));
        upload.received.write(chunk);
        if (upload.received.size() < total) {
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.received.size() - 1));
            reply(exchange, 308, "");
            return;
        }
        StoredFile file = upload.target == null ? new StoredFile() : upload.target;
        if (file.id == null)
            file.id = "file" + (files.size() + 1);
        file.title = field(upload.metadata, "title");
        // Converting here always gives the spreadsheet type, whatever the uploaded type. Drive
        // picks the Google format that matches the source type.
        file.mimeType = upload.convert ? SHEET_MIME_TYPE : field(upload.metadata, "mimeType");
        file.content = upload.received.toByteArray();
        file.refreshToken = refreshToken;
        if (upload.target == null)
            files.add(file);
        folder.mkdirs();
        Files.write(new File(folder, file.id).toPath(), file.content);
        System.out.println("Stored " + file.id + " \"" + file.title + "\" " + file.mimeType + " " + file.content.length + " bytes");
        reply(exchange, 200, json(file));
    }

    private static byte[] read(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
            in = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, String> params(String encoded) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty())
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        return params;
    }

    private static String json(StoredFile file) {
        return "{\"id\":" + quote(file.id) + ",\"title\":" + quote(file.title) + ",\"mimeType\":" + quote(file.mimeType) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // reads one string field of a flat JSON object
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }
}
