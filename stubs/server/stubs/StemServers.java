/*
 * Stand-in for the AI-resources download host (https://downloads.example/ai/android/, tests and the
 * start only). It serves the files the bundled ai-resources/catalog.json pins, resuming from a
 * Range header with 206 as ResourceDownload expects:
 * - htdemucs-onnx-fp16-<revision>/<name>: from stubs/server/models/<name>, where the stem model
 *   stand-in lives (a tiny ONNX model with the real one's input "mix" [1,2,N] and output "stems"
 *   [1,4,2,N], made with python3-onnx, gzipped);
 * - onnxruntime-<version>/<abi>/libonnxruntime.so: the Linux library inside the onnxruntime jar on
 *   the class path (x86_64 gets linux-x64; arm64-v8a and armeabi-v7a, which Robolectric reports,
 *   get linux-aarch64, the jar having no 32-bit build). On a desktop JVM it is checked, not loaded.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public final class StemServers {
    private StemServers() {}

    public static void register(StubServer server) {
        server.handle("downloads.example", "/ai/android/", StemServers::download);
    }

    private static void download(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring("/ai/android/".length()).split("/");
        byte[] body = null;
        if (parts.length == 2 && parts[0].startsWith("htdemucs-onnx-fp16-")) {
            File file = new File("stubs/server/models", parts[1]);
            if (file.isFile()) body = Files.readAllBytes(file.toPath());
        } else if (parts.length == 3 && parts[0].startsWith("onnxruntime-") && parts[2].equals("libonnxruntime.so")) {
            String platform = parts[1].equals("x86_64") ? "linux-x64"
                    : parts[1].startsWith("arm") ? "linux-aarch64" : null;
            if (platform != null) try (InputStream in = StemServers.class.getClassLoader()
                    .getResourceAsStream("ai/onnxruntime/native/" + platform + "/libonnxruntime.so")) {
                if (in != null) body = in.readAllBytes();
            }
        }
        if (body == null) {
            StubServer.send(exchange, 404, "text/plain", "not found");
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
        if (from >= body.length) {
            StubServer.send(exchange, 416, "text/plain", "range");
            return;
        }
        if (from > 0) exchange.getResponseHeaders().set("Content-Range",
                "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        byte[] part = from == 0 ? body : java.util.Arrays.copyOfRange(body, from, body.length);
        StubServer.send(exchange, from > 0 ? 206 : 200, "application/octet-stream", part);
    }
}
