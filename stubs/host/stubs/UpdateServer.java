package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stand-in for the app's update server, which can't be reached here. It answers CHECK_URL + version with the
 * newest of the releases it is given, its download url and the changelogs of the releases newer than the
 * asked version, and serves each release's APK (answering 404 for a release given none).
 */
public class UpdateServer {
    private static final Comparator<String> BY_VERSION = Comparator.comparing(
            v -> Arrays.stream(v.split("\\.")).mapToInt(Integer::parseInt).toArray(), Arrays::compare);
    private final HttpServer server;

    public static class Release {
        final String version;
        final List<String> msg;
        final byte[] apk;

        public Release(String version, List<String> msg, byte[] apk) {
            this.version = version;
            this.msg = msg;
            this.apk = apk;
        }
    }

    public UpdateServer(List<Release> releases) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update.php", exchange -> {
            String asked = Http.decode(exchange.getRequestURI().getRawQuery()).get("version");
            Comparator<Release> newestFirst = Comparator.comparing((Release r) -> r.version, BY_VERSION).reversed();
            List<Release> newer = releases.stream().filter(r -> BY_VERSION.compare(r.version, asked) > 0)
                    .sorted(newestFirst).collect(Collectors.toList());
            Release latest = releases.stream().min(newestFirst).get();
            JsonObject answer = new JsonObject();
            answer.addProperty("version", latest.version);
            answer.addProperty("url", url() + "/apk/" + latest.version + ".apk");
            JsonArray changelogs = new JsonArray();
            for (Release release : newer) {
                JsonObject changelog = new JsonObject();
                changelog.addProperty("version", release.version);
                JsonArray msg = new JsonArray();
                release.msg.forEach(msg::add);
                changelog.add("msg", msg);
                changelogs.add(changelog);
            }
            answer.add("changelogs", changelogs);
            Http.send(exchange, 200, "application/json", answer.toString());
        });
        server.createContext("/apk/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/apk/".length());
            Release release = releases.stream().filter(r -> name.equals(r.version + ".apk")).findFirst().orElse(null);
            if (release == null || release.apk == null)
                Http.send(exchange, 404, "text/plain", "introuvable");
            else
                Http.send(exchange, 200, "application/vnd.android.package-archive", release.apk);
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String checkUrl() {
        return url() + "/update.php?version=";
    }

    public void stop() {
        server.stop(0);
    }
}
