/*
 * Stand-in for the CAP server (not available here; see README). It listens on the loopback
 * address, on a port the system picks, and answers the requests of CapClientConnector: the
 * handshake with its own clock, and success with the request's txid for install, UUID and action.
 * A test can make it report maintenance or answer with an error code, and read what arrived.
 */
package capserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CapServerStub {

    public static class Request {
        public final String path;
        public final String body;

        Request(String path, String body) {
            this.path = path;
            this.body = body;
        }
    }

    private static final long RESET_INTERVAL_SEC = 24L * 60 * 60;

    private final ObjectMapper mMapper = new ObjectMapper();
    private final List<Request> mRequests = new ArrayList<Request>();
    private HttpServer mServer = null;
    private int mPort = 0;
    private volatile boolean mMaintenance = false;
    private volatile int mEcode = 0;

    /**
     * Binds a free loopback port; after stop, start binds the same port again.
     */
    public CapServerStub start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort), 0);
        mPort = mServer.getAddress().getPort();
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + mPort;
    }

    public void setMaintenance(boolean maintenance) {
        mMaintenance = maintenance;
    }

    /**
     * A code other than 0 makes install, UUID and action fail with it (6808 asks for a retry).
     */
    public void setEcode(int ecode) {
        mEcode = ecode;
    }

    public synchronized List<Request> requests() {
        return new ArrayList<Request>(mRequests);
    }

    public synchronized int count(String path) {
        int count = 0;
        for (Request request : mRequests) {
            if (request.path.equals(path)) {
                count++;
            }
        }
        return count;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
        synchronized (this) {
            mRequests.add(new Request(path, body));
        }

        Map<String, Object> response = new HashMap<String, Object>();
        String contentType = "application/json; charset=UTF-8";
        byte[] bytes;
        if (path.startsWith("/rpc/client/")) {
            Map<?, ?> request = mMapper.readValue(body, Map.class);
            boolean handshake = path.equals("/rpc/client/servertime");
            int ecode = handshake ? 0 : mEcode;
            response.put("success", ecode == 0);
            response.put("ecode", ecode);
            response.put("txid", request.get("txid"));
            response.put("servertime", System.currentTimeMillis());
            if (handshake) {
                response.put("maintenance", mMaintenance);
                response.put("weburl", url() + "/appwall");
                response.put("resetinterval", RESET_INTERVAL_SEC);
                response.put("slist", new ArrayList<Object>());
            }
            Map<String, Object> reply = new HashMap<String, Object>();
            reply.put("response", response);
            bytes = mMapper.writeValueAsBytes(reply);
        } else {
            contentType = "text/html; charset=UTF-8";
            bytes = "<html><body></body></html>".getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
