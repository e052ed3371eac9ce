/*
 * Asks a chat-completions HTTP endpoint to design a building and returns, asynchronously, the JSON
 * text of the "blocks" array the model answers with. generateStructure builds a long instruction
 * prompt from the description and dimensions, wraps it in a single user message that requests JSON
 * output, and enqueues a POST on the service's OkHttpClient. The callback runs off the caller's
 * thread and settles the returned future. Transport failures, non-2xx statuses and parse errors
 * complete it exceptionally, and success completes it with the serialized array. The client and
 * Gson instance are created once per service and reused by every call.
 */
package x.genesisX;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class GroqService implements AiService {

    /**
     * Default endpoint, used only when the genesisx.groq.url system property is unset when the
     * request is built.
     */
    private static final String GROQ_API_URL =
        "https://api.groq.com/openai/v1/chat/completions";

    private final String apikey;
    private final String model;
    private final OkHttpClient httpClient;
    private final Gson gson;

    public GroqService(String apikey, String model)
    {
        this.apikey = apikey;
        this.model = model;
        this.gson = new Gson();

        // Connect may take up to 15 seconds; a request or response that stalls for more than 60
        // seconds between writes or reads fails through onFailure.
        this.httpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();
    }

    /**
     * Returns at once with an incomplete future; it completes later on OkHttp's dispatcher thread,
     * so non-async dependent stages also run there.
     */
    @Override
    public CompletableFuture<String> generateStructure(String prompt, int width, int height, int length)
    {
        CompletableFuture<String> future = new CompletableFuture<>();
        // Captured before the prompt is built and read only by the failure log to report elapsed
        // milliseconds.
        final long startTime = System.currentTimeMillis();
        // The description is inserted verbatim between quotes, and the size is written as width x
        // height x length; for example 10, 8, 12 gives "10x8x12 (X x Y x Z)".
        String fullPrompt =
            "You are an expert Minecraft Architect AI. Your goal is to generate high-quality, " +
                "aesthetically pleasing structures with architectural depth, realism, and variety.\n\n" +

                "=== CONSTRAINTS ===\n" +
                "- Structure: '" + prompt + "'\n" +
                "- Area: " + width + "x" + height + "x" + length + " (X x Y x Z)\n" +
                "- Coordinates: (0,0,0) is the minimum corner. Use the FULL provided volume.\n" +
                "- Ground level: Y=0\n\n" +

                "=== MATERIAL RULES ===\n" +
                "- Use valid Bukkit Materials (e.g., STONE, OAK_PLANKS, GLASS_PANE, LANTERN).\n" +
                "- Always include 'facing' property for stairs, logs, and all directional blocks.\n" +
                "- TEXTURING: Avoid large monochromatic surfaces. Mix 10-20% of similar blocks\n" +
                "  (e.g., STONE_BRICKS mixed with CRACKED_STONE_BRICKS and MOSSY_STONE_BRICKS).\n\n" +

                "=== ARCHITECTURAL PRINCIPLES (MANDATORY) ===\n" +
                "- AVOID BOXES: Do NOT build simple cubes. Use L-shapes, T-shapes, or interconnected modules.\n" +
                "- DEPTH & LAYERING: Walls must NOT be flat.\n" +
                "  * Use structural frames (pillars/beams) made of different materials than the walls.\n" +
                "  * Recess windows and doors by at least 1 block.\n" +
                "  * Use overhangs, balconies, and secondary structures to break up the silhouette.\n" +
                "- ROOFING: Use complex shapes (Gabled, Hipped, or Mansard).   Roofs must have a 1-block overhang and a distinct edge/rim material.\n" +
                "- GREEBLING: Add small details \u2014 buttons (rivets), trapdoors (shutters),   fences (supports), slabs (molding) \u2014 to add visual complexity.\n" +
                "- FOUNDATIONS: Use heavy, darker materials at the base   (e.g., DEEPSLATE, COBBLESTONE) to ground the building visually.\n\n" +

                "=== STYLE REFERENCE ===\n" +
                "- Medieval/Rustic: Heavy timber framing (DARK_OAK_LOG), stone bases,   white/beige infill (WOOL/TERRACOTTA). Steep roofs.\n" +
                "- Modern: Clean lines, large glass panes, asymmetrical levels,   contrast between WHITE_CONCRETE/QUARTZ and dark wood/gray blocks.\n" +
                "- Futuristic: Sharp angles or organic curves. Use glowing accents   (SEA_LANTERN, GLOWSTONE). Incorporate glass and polished metals (IRON_BLOCK).\n\n" +

                "=== OUTPUT FORMAT (STRICT) ===\n" +
                "You must return ONLY a JSON object with a single key \"blocks\".\n" +
                "Each element must have: \"x\", \"y\", \"z\", and \"material\".\n\n" +
                "Expected structure:\n" +
                "{\n" +
                "  \"blocks\": [\n" +
                "    { \"x\": 0, \"y\": 0, \"z\": 0, \"material\": \"STONE\" }\n" +
                "  ]\n" +
                "}\n\n" +
                "DO NOT include markdown, ```json fences, explanations, or any text outside the JSON object.\n" +
                "Your response must start with '{' and end with '}'.";

        JsonObject message = new JsonObject();
        message.addProperty("role", "user");
        message.addProperty("content", fullPrompt);

        JsonArray messages = new JsonArray();
        messages.add(message);

        JsonObject requestbodyjson = new JsonObject();
        requestbodyjson.add("messages", messages);
        requestbodyjson.addProperty("model", model);
        // Caps the reply length; a large structure cut off mid-array would fail the JSON parse
        // below and complete the future exceptionally.
        requestbodyjson.addProperty("max_tokens", 8000);

        // Asks the API to return message content that is a JSON object, which is what the parse
        // below expects.
        JsonObject responseFormat = new JsonObject();
        responseFormat.addProperty("type", "json_object");
        requestbodyjson.add("response_format", responseFormat);

        RequestBody body = RequestBody.create(
            requestbodyjson.toString(),
            MediaType.get("application/json; charset=utf-8")
        );

        Request request = new Request.Builder()
            .url(System.getProperty("genesisx.groq.url", GROQ_API_URL))
            .addHeader("Authorization", "Bearer " + apikey)
            .post(body)
            .build();

        // Queues the call and returns immediately; exactly one of the two callbacks later settles
        // the future.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                final long endTime = System.currentTimeMillis();
                final long duration = endTime - startTime;
                System.out.println("Groq API call failed after " + duration + " ms.");
                // Only I/O-level problems such as connection errors or timeouts arrive here; HTTP
                // error statuses reach onResponse instead.
                future.completeExceptionally(e);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                // try-with-resources closes the body on every path, including the early return for
                // errors.
                try (ResponseBody responseBody = response.body()) {
                    if (!response.isSuccessful() || responseBody == null) {
                        // The error body becomes part of the message; for example a 401 yields
                        // "API ERROR: 401 - " followed by the server's text.
                        String errorDetails = (responseBody != null) ?
                            responseBody.string() : "No details";
                        future.completeExceptionally(
                            new IOException("API ERROR: " + response.code() + " - " + errorDetails)
                        );
                        return;
                    }

                    String rawResponse = responseBody.string();
                    JsonObject jsonResponse = gson.fromJson(rawResponse, JsonObject.class);
                    // Uses only the first choice; a missing or empty choices array or absent
                    // content throws and is caught below.
                    JsonArray choices = jsonResponse.getAsJsonArray("choices");
                    JsonObject firstChoice = choices.get(0).getAsJsonObject();
                    JsonObject message = firstChoice.getAsJsonObject("message");
                    String content = message.get("content").getAsString();

                    // Strip any markdown code fences the model may still have added
                    String cleanJson = content
                        .replace("```json", "")
                        .replace("```", "")
                        .trim();

                    // Parses the cleaned content; if it lacks a "blocks" key, getAsJsonArray gives
                    // null and toString throws, which the catch turns into an exceptional
                    // completion.
                    JsonObject parsed = gson.fromJson(cleanJson, JsonObject.class);
                    JsonArray blocks = parsed.getAsJsonArray("blocks");
                    // Completes with just the array text, such as
                    // [{"x":0,"y":0,"z":0,"material":"STONE"}], dropping the outer object.
                    future.complete(blocks.toString());

                } catch (Exception e) {
                    // Catching every exception means a malformed response still settles the future
                    // instead of leaving callers waiting forever.
                    future.completeExceptionally(e);
                }
            }
        });

        return future;
    }
}
