package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers the app talks to, on 127.0.0.1:8765 (the address metadata.json names):
 * the forum's XML-RPC endpoint under /forum, answered by ForumService from stubs/server/data/forum.json,
 * the feeds of stubs/server/data/feeds.json under /feeds (FeedService), and the files of
 * stubs/server/data/www (the users' icons, images, media) under /.
 * Started in-process by the start command and by the tests that need it; each start reloads the data.
 */
public class StandInServer {

    public static final int PORT = 8765;
    public static HttpServer server;
    public static ForumService forum;
    public static FeedService feeds;
    /** A pause between the 4 KiB chunks of a file, to serve it at a slow network's pace. */
    public static volatile int throttleMillis;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        throttleMillis = 0;
        forum = ForumService.load("stubs/server/data/forum.json");
        forum.iconBase = "http://127.0.0.1:" + PORT + "/icons/";
        feeds = FeedService.load("stubs/server/data/feeds.json", "http://127.0.0.1:" + PORT);
        XmlRpcStreamServer rpc = new XmlRpcStreamServer() {
        };
        XmlRpcHandlerMapping mapping = name -> request -> {
            Object[] params = new Object[request.getParameterCount()];
            for (int i = 0; i < params.length; i++) {
                params[i] = request.getParameter(i);
            }
            return forum.call(request.getMethodName(), params);
        };
        rpc.setHandlerMapping(mapping);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/forum", exchange -> rpc(rpc, exchange));
        server.createContext("/feeds", exchange -> feeds.handle(exchange));
        server.createContext("/", StandInServer::file);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static void file(HttpExchange exchange) throws IOException {
        Path path = Paths.get("stubs/server/data/www", exchange.getRequestURI().getPath()).normalize();
        if (!path.startsWith(Paths.get("stubs/server/data/www")) || !Files.isRegularFile(path)) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, Files.size(path));
            byte[] bytes = Files.readAllBytes(path);
            try {
                for (int i = 0; i < bytes.length; i += 4096) {
                    Thread.sleep(throttleMillis);
                    exchange.getResponseBody().write(bytes, i, Math.min(4096, bytes.length - i));
                    exchange.getResponseBody().flush();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        exchange.close();
    }

    static void rpc(XmlRpcStreamServer rpc, HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            rpc.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
                public InputStream newInputStream() {
                    return exchange.getRequestBody();
                }

                public OutputStream newOutputStream() {
                    return out;
                }

                public void close() {
                }
            });
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, out.size());
        exchange.getResponseBody().write(out.toByteArray());
        exchange.close();
    }
}
