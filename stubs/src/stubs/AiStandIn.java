package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Gemini and Groq HTTP APIs, on this machine. It answers POST
 * /v1beta/models/MODEL:generateContent?key=KEY in Gemini's shape and POST /openai/v1/chat/completions
 * (with a Bearer token) in Groq's; without a key, HTTP 401. The blocks are computed from the prompt's
 * "Area: WxHxL" line: a COBBLESTONE floor of W x L at y=0, and DARK_OAK_LOG corner posts up to y=H-1.
 * Usage: java -cp genesisx-stubs-1.0.jar stubs.AiStandIn PORT
 */
public class AiStandIn {
    private static final Pattern AREA = Pattern.compile("Area: (\\d+)x(\\d+)x(\\d+)");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/v1beta/models/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // Any non-empty key passes and the model in the path is ignored, whereas the real
            // Gemini API checks both.
            respond(exchange, query != null && query.matches("(.*&)?key=[^&]+.*"), request -> {
                JsonObject part = new JsonObject();
                part.addProperty("text", blocks(request.getAsJsonArray("contents").get(0).getAsJsonObject()
                        .getAsJsonArray("parts").get(0).getAsJsonObject().get("text").getAsString()));
                return "{\"candidates\":[{\"content\":{\"parts\":[" + part + "]}}]}";
            });
        });
        server.createContext("/openai/v1/chat/completions", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // Any non-blank Bearer token passes and the model field is ignored, whereas Groq
            // checks the key and the model.
            respond(exchange, authorization != null && authorization.matches("Bearer \\S+"), request -> {
                JsonObject message = new JsonObject();
                message.addProperty("role", "assistant");
                message.addProperty("content", blocks(request.getAsJsonArray("messages").get(0).getAsJsonObject()
                        .get("content").getAsString()));
                return "{\"choices\":[{\"message\":" + message + "}]}";
            });
        });
        server.start();
        System.out.println("AI stand-in listening on http://localhost:" + args[0]);
    }

    private static void respond(HttpExchange exchange, boolean keyed, Function<JsonObject, String> answer) throws IOException {
        byte[] body = (keyed
                ? answer.apply(JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), UTF_8)).getAsJsonObject())
                : "{\"error\":\"no API key\"}").getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(keyed ? 200 : 401, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The reply ignores what is asked for and depends only on the Area line. With no Area line it
     * holds an empty blocks array.
     */
    static String blocks(String prompt) {
        JsonArray blocks = new JsonArray();
        Matcher area = AREA.matcher(prompt);
        if (area.find()) {
            int width = Integer.parseInt(area.group(1));
            int height = Integer.parseInt(area.group(2));
            int length = Integer.parseInt(area.group(3));
            for (int x = 0; x < width; x++) {
                for (int z = 0; z < length; z++) {
                    boolean corner = (x == 0 || x == width - 1) && (z == 0 || z == length - 1);
                    for (int y = 0; y < (corner ? height : 1); y++) {
                        JsonObject block = new JsonObject();
                        block.addProperty("x", x);
                        block.addProperty("y", y);
                        block.addProperty("z", z);
                        block.addProperty("material", y == 0 ? "COBBLESTONE" : "DARK_OAK_LOG");
                        blocks.add(block);
                    }
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("blocks", blocks);
        return reply.toString();
    }
}
