// Stand-in for the phone-account web service the app calls at http://www.bookapi.example:8000:
// a small HTTP server on 127.0.0.1 that keeps accounts (userid, phone, nickname, head image) in
// memory, makes SMS codes per phone and checks them. It sends no SMS: each code goes to the log
// as "SMS code for <phone>: <code>" and can be read back with lastCode(phone).
package bookapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountServer {
    private static final Pattern SEND_CODE = Pattern.compile("/validation/mobile/mobile_number/([^/]+)/type/check");
    private static final Pattern CHECK_CODE = Pattern.compile("/common/user/validation/([^/]+)/([^/]+)");
    private static final String SIGN_UP = "/common/user/signup";

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    private final Map<String, JSONObject> accounts = new ConcurrentHashMap<String, JSONObject>();

    private AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (JSONException e) {
                    send(exchange, 400, e.getMessage());
                }
            }
        });
        server.start();
    }

    public static AccountServer start(int port) throws IOException {
        return new AccountServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public String lastCode(String phone) {
        return codes.get(phone);
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Matcher m;
        if ("GET".equals(method) && (m = SEND_CODE.matcher(path)).matches()) {
            String phone = m.group(1);
            String code = String.format("%04d", random.nextInt(10000));
            codes.put(phone, code);
            System.out.println("SMS code for " + phone + ": " + code);
            send(exchange, 200, new JSONObject().put("code", 0).toString());
        } else if ("GET".equals(method) && (m = CHECK_CODE.matcher(path)).matches()) {
            String phone = m.group(1);
            JSONObject result = new JSONObject();
            if (m.group(2).equals(codes.get(phone))) {
                result.put("code", 0);
                JSONObject account = accounts.get(phone);
                if (account != null) {
                    result.put("userid", account.getString("userid"));
                }
            } else {
                result.put("code", 1);
            }
            send(exchange, 200, result.toString());
        } else if ("POST".equals(method) && SIGN_UP.equals(path)) {
            JSONObject body = new JSONObject(read(exchange.getRequestBody()));
            String phone = body.getString("phone");
            JSONObject account = new JSONObject()
                    .put("userid", newUserId())
                    .put("phone", phone)
                    .put("nickname", body.optString("nickname"))
                    .put("headImage", body.optString("headImage"));
            if (accounts.putIfAbsent(phone, account) != null) {
                send(exchange, 200, new JSONObject().put("code", "1").toString());
            } else {
                send(exchange, 200, new JSONObject().put("code", "0").put("data", account).toString());
            }
        } else {
            send(exchange, 404, "{}");
        }
    }

    private String newUserId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            id.append(Character.forDigit(random.nextInt(16), 16));
        }
        return id.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        AccountServer accountServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println(accountServer.url());
    }
}
