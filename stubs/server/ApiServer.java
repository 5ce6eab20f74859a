/*
 * Stand-in for the app's backend (Constant.BASE_HOST), which cannot be had here. A small working
 * replacement, JDK only: it keeps its data in memory, seeded from seed.tsv beside it, and answers
 * every endpoint the app calls under /v2.0 from that data and from what clients send (users,
 * tokens, comments, replies, praise and feedback). Pictures are solid-colour JPEGs it makes; a
 * wallpaper's zip holds <id>/<screen_id>.jpg per picture and a config file, served whole (200) or
 * by Range (206).
 *
 *   java stubs/server/ApiServer.java 8080     then run the app with -Dtrms.host=http://127.0.0.1:8080/v2.0
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ApiServer {
    static final int OK = 4001, BAD_INPUT = 4002, SERVER_ERROR = 4003, BAD_EMAIL = 4004, EMAIL_TAKEN = 4005,
            UNKNOWN_USER = 4007, NAME_TAKEN = 4009, NO_COMMENT = 4011;

    static class Screen { String id, type, name; int pictures, downloads; }
    static class Info { String id, type, name, source, summary, date; List<String> screens; int praises; }
    static class User { String uid, email, md5, name = "", gender = "", token; int logins; }
    static class Comment { String id, resourceId, resourceType, content, date; User author; Comment parent; boolean deleted; }

    final List<Screen> screens = new ArrayList<>();
    final List<Info> infos = new ArrayList<>();
    final Map<String, User> users = new HashMap<>();
    final List<Comment> comments = new ArrayList<>();
    final List<String> feedback = new ArrayList<>();
    final Map<String, byte[]> zips = new HashMap<>();
    final String base;

    ApiServer(String base, List<String> seed) {
        this.base = base;
        for (String line : seed) {
            String[] f = line.split("\t");
            if (f[0].equals("screen")) {
                Screen s = new Screen();
                s.id = f[1]; s.type = f[2]; s.name = f[3];
                s.pictures = Integer.parseInt(f[4]); s.downloads = Integer.parseInt(f[5]);
                screens.add(s);
            } else if (f[0].equals("info")) {
                Info i = new Info();
                i.id = f[1]; i.type = f[2]; i.name = f[3]; i.source = f[4];
                i.screens = Arrays.asList(f[5].split(",")); i.summary = f[6];
                i.date = "2026-12-" + String.format("%02d", 1 + Integer.parseInt(i.id) % 28) + " 10:00";
                infos.add(i);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String seedFile = Files.exists(Paths.get("stubs/server/seed.tsv")) ? "stubs/server/seed.tsv" : "seed.tsv";
        List<String> seed = Files.readAllLines(Paths.get(seedFile), StandardCharsets.UTF_8).stream()
                .filter(l -> !l.startsWith("#") && !l.trim().isEmpty()).collect(Collectors.toList());
        ApiServer api = new ApiServer("http://127.0.0.1:" + port + "/v2.0", seed);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v2.0/", api::handle);
        server.start();
        System.out.println("ApiServer listening on " + api.base);
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/v2.0".length());
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        try {
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
            } else {
                send(ex, 200, "application/json", api(path, q).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 404, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Query strings join pairs with "&&": empty pairs are skipped. "+" is a space. */
    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    String api(String path, Map<String, String> q) {
        User user = q.containsKey("token") ? users.values().stream()
                .filter(u -> q.get("token").equals(u.token)).findFirst().orElse(null) : null;
        switch (path) {
            case "/api.php/screen/screen_list":
                return page(screens, s -> s.type.equals(q.get("type")), q, 12, this::paper);
            case "/api.php/screen/search":
                return page(screens, s -> !q.getOrDefault("keyword", "").isEmpty() && s.name.contains(q.get("keyword")), q, 1000, this::paper);
            case "/api.php/screen/screen_detail": {
                Screen s = find(screens, x -> x.id.equals(q.get("id")));
                List<String> list = new ArrayList<>();
                for (String pic : pictureIds(s)) {
                    list.add(json("screen_id", pic, "pic", base + "/files/pic/" + pic + ".jpg"));
                }
                return json("id", s.id, "name", s.name, "pic_num", "" + s.pictures, "zipfile", base + "/files/zip/" + s.id + ".zip",
                        "filesize", "" + zip(s).length, "download_num", "" + s.downloads, "date", "2026-12-01")
                        .replaceFirst("}$", ",\"list\":[" + String.join(",", list) + "]}");
            }
            case "/api.php/information/information_list": {
                List<String> ids = Arrays.asList(q.getOrDefault("collection_ids", q.getOrDefault("screen_id", "")).split(","));
                Predicate<Info> match = q.getOrDefault("type", "").equals("recommend")
                        ? i -> i.screens.stream().anyMatch(ids::contains) : i -> i.type.equals(q.get("type"));
                return page(infos, match, q, Integer.parseInt(q.getOrDefault("limit", "10")), this::message);
            }
            case "/api.php/information/information_detail": {
                Info i = find(infos, x -> x.id.equals(q.get("information_id")));
                return message(i).replaceFirst("}$", ",\"content\":" + str(i.summary) + ",\"pic\":" + str(base + "/files/pic/i" + i.id + ".jpg") + "}");
            }
            case "/api.php/user/register": {
                String email = q.getOrDefault("email", "");
                if (!email.matches("[\\w.\\-]+@[\\w\\-]+(\\.[\\w\\-]+)+")) return code(BAD_EMAIL);
                if (users.containsKey(email)) return code(EMAIL_TAKEN);
                if (!q.getOrDefault("md5password", "").matches("[0-9a-f]{32}")) return code(BAD_INPUT);
                User u = new User();
                u.uid = "" + (users.size() + 1); u.email = email; u.md5 = q.get("md5password");
                users.put(email, u);
                return code(OK);
            }
            case "/api.php/user/login_by_email": {
                User u = users.get(q.getOrDefault("email", ""));
                if (u == null || !u.md5.equals(q.get("md5password"))) return code(BAD_INPUT);
                u.logins++;
                u.token = UUID.randomUUID().toString().replace("-", "");
                return json("token", u.token, "login_num", "" + u.logins, "name", u.name, "face", base + "/files/pic/u" + u.uid + ".jpg")
                        .replaceFirst("}$", ",\"code\":" + OK + "}");
            }
            case "/api.php/user/set_user_information": {
                if (user == null) return code(UNKNOWN_USER);
                String name = q.getOrDefault("name", "").trim();
                if (name.isEmpty() || !Arrays.asList("男", "女").contains(q.get("gender"))) return code(BAD_INPUT);
                if (users.values().stream().anyMatch(u -> u != user && u.name.equals(name))) return code(NAME_TAKEN);
                user.name = name; user.gender = q.get("gender");
                return code(OK);
            }
            case "/api.php/setting/feedback":
                if (q.getOrDefault("content", "").trim().isEmpty()) return code(BAD_INPUT);
                feedback.add(q.get("content") + " / " + q.getOrDefault("contact", ""));
                return code(OK);
            case "/api.php/comment/comment_list_by_resource":
                return page(comments, c -> !c.deleted && c.parent == null && c.resourceId.equals(q.get("resource_id"))
                        && c.resourceType.equals(q.get("resource_type")), q, 10, c -> comment(c, false));
            case "/api.php/comment/comment_add": {
                if (user == null) return code(UNKNOWN_USER);
                Comment c = new Comment();
                c.content = q.getOrDefault("content", "").trim();
                if (c.content.isEmpty()) return code(BAD_INPUT);
                if (q.containsKey("comment_id")) {
                    c.parent = comments.stream().filter(x -> !x.deleted && x.id.equals(q.get("comment_id"))).findFirst().orElse(null);
                    if (c.parent == null) return code(NO_COMMENT);
                    c.resourceId = c.parent.resourceId; c.resourceType = c.parent.resourceType;
                } else {
                    c.resourceId = q.get("resource_id"); c.resourceType = q.get("resource_type");
                    if (resource(c) == null) return code(BAD_INPUT);
                }
                c.id = "" + (comments.size() + 1); c.author = user;
                c.date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
                comments.add(0, c);
                return code(OK);
            }
            case "/api.php/comment/comment_list_by_user": {
                if (user == null) return "[]";
                boolean receive = "receive".equals(q.get("type"));
                Predicate<Comment> mine = c -> !c.deleted && (receive ? c.parent != null && c.parent.author == user && c.author != user : c.author == user);
                return page(comments, mine, q, 10, c -> {
                    List<String> thread = new ArrayList<>();
                    thread.add(comment(c, true));
                    for (Comment other : comments) {
                        if (!other.deleted && other != c && (receive ? other == c.parent : other.parent == c)) thread.add(comment(other, true));
                    }
                    return "{\"resource\":" + resource(c) + ",\"list\":[" + String.join(",", thread) + "]}";
                });
            }
            case "/api.php/comment/comment_delete": {
                if (user == null) return code(UNKNOWN_USER);
                Comment c = comments.stream().filter(x -> !x.deleted && x.id.equals(q.get("comment_id")) && x.author == user).findFirst().orElse(null);
                if (c == null) return code(SERVER_ERROR);
                c.deleted = true;
                return code(OK);
            }
            case "/api.php/praise/praise_add": {
                if (user == null) return code(UNKNOWN_USER);
                Info i = "1".equals(q.get("resource_type")) ? infos.stream().filter(x -> x.id.equals(q.get("resource_id"))).findFirst().orElse(null) : null;
                if (i == null) return code(BAD_INPUT);
                i.praises++;
                return code(OK);
            }
            default:
                throw new IllegalArgumentException("no such endpoint: " + path);
        }
    }

    String paper(Screen s) {
        return json("id", s.id, "name", s.name, "thumb", base + "/files/pic/t" + s.id + ".jpg", "pic_num", "" + s.pictures);
    }

    String message(Info i) {
        long count = comments.stream().filter(c -> !c.deleted && c.resourceType.equals("1") && c.resourceId.equals(i.id)).count();
        return json("information_id", i.id, "name", i.name, "summary", i.summary, "thumb", base + "/files/pic/i" + i.id + ".jpg",
                "datetime", i.date, "article_source", i.source, "praise_num", "" + i.praises, "comment_num", "" + count);
    }

    String comment(Comment c, boolean withParent) {
        String json = json("comment_id", c.id, "uid", c.author.uid, "uname", c.author.name.isEmpty() ? c.author.email : c.author.name,
                "content", c.content, "datetime", c.date, "avatar", base + "/files/pic/u" + c.author.uid + ".jpg");
        if (!withParent || c.parent == null) return json;
        User p = c.parent.author;
        return json.replaceFirst("}$", ",\"p_uid\":" + str(p.uid) + ",\"p_uname\":" + str(p.name.isEmpty() ? p.email : p.name) + "}");
    }

    /** The commented resource as a MessageBoxInfo: an article (type 1) or a wallpaper. */
    String resource(Comment c) {
        if ("1".equals(c.resourceType)) {
            Info i = infos.stream().filter(x -> x.id.equals(c.resourceId)).findFirst().orElse(null);
            return i == null ? null : json("resource_id", i.id, "resource_type", "1", "name", i.name,
                    "thumb", base + "/files/pic/i" + i.id + ".jpg", "datetime", i.date, "article_source", i.source);
        }
        Screen s = screens.stream().filter(x -> x.id.equals(c.resourceId)).findFirst().orElse(null);
        return s == null ? null : json("resource_id", s.id, "resource_type", c.resourceType, "name", s.name,
                "thumb", base + "/files/pic/t" + s.id + ".jpg", "file_size", "" + zip(s).length, "download_num", "" + s.downloads);
    }

    /** Page 0 and 1 both give the first page. */
    static <T> String page(List<T> all, Predicate<T> match, Map<String, String> q, int size, java.util.function.Function<T, String> toJson) {
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        return all.stream().filter(match).skip((long) (page - 1) * size).limit(size).map(toJson)
                .collect(Collectors.joining(",", "[", "]"));
    }

    static <T> T find(List<T> all, Predicate<T> match) {
        return all.stream().filter(match).findFirst().orElseThrow(() -> new IllegalArgumentException("not found"));
    }

    static List<String> pictureIds(Screen s) {
        List<String> ids = new ArrayList<>();
        for (int k = 1; k <= s.pictures; k++) ids.add(s.id + "0" + k);
        return ids;
    }

    static String code(int code) {
        return "{\"code\":" + code + "}";
    }

    static String json(String... keyValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put(keyValues[i], keyValues[i + 1]);
        return map.entrySet().stream().map(e -> str(e.getKey()) + ":" + str(e.getValue())).collect(Collectors.joining(",", "{", "}"));
    }

    static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    /** A solid-colour JPEG whose colour follows its name. */
    static byte[] jpeg(String name) throws IOException {
        BufferedImage image = new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.9f));
        g.fillRect(0, 0, 60, 90);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Folder <id>/ with <screen_id>.jpg per picture and a config file; made once, so ranges agree. */
    byte[] zip(Screen s) {
        return zips.computeIfAbsent(s.id, id -> makeZip(s));
    }

    static byte[] makeZip(Screen s) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            zip.putNextEntry(new ZipEntry(s.id + "/"));
            for (String pic : pictureIds(s)) {
                zip.putNextEntry(new ZipEntry(s.id + "/" + pic + ".jpg"));
                zip.write(jpeg(pic));
            }
            zip.putNextEntry(new ZipEntry(s.id + "/config.json"));
            zip.write(("{\"id\":" + str(s.id) + ",\"name\":" + str(s.name) + ",\"pictures\":[" + String.join(",", pictureIds(s)) + "]}")
                    .getBytes(StandardCharsets.UTF_8));
            zip.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    void serveFile(HttpExchange ex, String file) throws IOException {
        if (file.startsWith("pic/")) {
            send(ex, 200, "image/jpeg", jpeg(file.substring(4)));
            return;
        }
        Screen s = find(screens, x -> file.equals("zip/" + x.id + ".zip"));
        byte[] zip = zip(s);
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            s.downloads++;
            send(ex, 200, "application/zip", zip);
            return;
        }
        String[] ends = range.substring(6).split("-", -1);
        int from = Integer.parseInt(ends[0]);
        int to = ends[1].isEmpty() ? zip.length - 1 : Math.min(Integer.parseInt(ends[1]), zip.length - 1);
        if (from > to) {
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + zip.length);
        send(ex, 206, "application/zip", Arrays.copyOfRange(zip, from, to + 1));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("application/json") ? "; charset=utf-8" : ""));
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
