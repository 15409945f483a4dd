/*
 * Stand-in for the TianDiTu WMTS tile server, which can't be reached from here: the JDK's own
 * HTTP server on this machine's loopback. It answers GetTile from PNG files in a folder, laid out
 * as LAYER/TILEMATRIX/TILEROW/TILECOL.png, 404 for a tile it does not have, and 403 for a request
 * without tk.
 */
package com.garsarel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class WmtsTileServer implements Closeable {
    private final HttpServer server;
    private final File folder;
    /**
     * The query string of every request, in order.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public WmtsTileServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The server root, as TianDiTuSourceUrl.SERVER_ROOT wants it.
     */
    public String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query);
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0].toUpperCase(), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        byte[] body = new byte[0];
        int status;
        if (!"GetTile".equals(params.get("REQUEST"))) {
            status = 400;
        } else if (params.get("TK") == null || params.get("TK").isEmpty()) {
            status = 403;
        } else {
            File tile = new File(folder, params.get("LAYER") + "/" + params.get("TILEMATRIX") + "/"
                    + params.get("TILEROW") + "/" + params.get("TILECOL") + ".png");
            status = tile.isFile() ? 200 : 404;
            if (status == 200) {
                body = Files.readAllBytes(tile.toPath());
                exchange.getResponseHeaders().set("Content-Type", "image/png");
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
