/*
 * Sends a building prompt to the Gemini generateContent endpoint and turns the reply into the JSON
 * array of blocks that the caller places. The constructor fixes the model and the key, and builds
 * an HTTP client whose timeouts depend on the model. generateStructure then wraps the prompt and
 * the target dimensions in a request body, posts it asynchronously and returns a future at once.
 * The future is completed from the HTTP client's callback thread, either with the serialized
 * "blocks" array or exceptionally on a transport, HTTP status or parsing failure, so callers must
 * not touch server state directly inside its handlers.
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

public class GeminiService implements AiService {

    /**
     * Formatted with the model name first and the key second; a replacement supplied through the
     * genesisx.gemini.url system property must keep both %s slots in that order.
     */
    private static final String GEMINI_API_URL_TEMPLATE = "https://generativelanguage.googleapis.com/v1beta/models/%s:generateContent?key=%s";
    private final String apikey;
    private final String model;
    /**
     * One client per service instance, so a config reload that builds a new service also gets new
     * timeouts.
     */
    private final OkHttpClient httpClient;
    private final Gson gson;


    public GeminiService(String apikey, String model) {
        this.apikey = apikey;
        this.model = model;
        this.gson = new Gson();

        // Read and write timeout in seconds; connecting is capped separately at 15 seconds.
        long timeout = 60;

        // Only this exact model name raises the read and write timeout to 300 seconds; any other
        // model, including a null one, keeps 60.
        if ("gemini-robotics-er-1.5-preview".equals(model)) {
            timeout = 300;
        }

        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Returns immediately with an incomplete future; width, height and length are the selection's
     * X, Y and Z extents and are only written into the prompt, so the reply's coordinates are
     * relative to the selection's minimum corner.
     */
    @Override
    public CompletableFuture<String> generateStructure(String prompt, int width, int height, int length) {
        CompletableFuture<String> future = new CompletableFuture<>();

        // The user's prompt is concatenated as-is between single quotes; the text asks for a bare
        // JSON object with a "blocks" array of x, y, z and material entries, which is the shape
        // onResponse and the block placer read.
        final String fullPrompt = "You are an expert Minecraft Architect AI. Your goal is to generate high-quality, aesthetically pleasing structures with architectural depth, realism, and variety.\n\n" +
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
                "- GREEBLING: Add small details — buttons (rivets), trapdoors (shutters),   fences (supports), slabs (molding) — to add visual complexity.\n" +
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

        // Builds the body as {"contents":[{"parts":[{"text":...}]}]}, a single user turn with one
        // text part.
        JsonObject part = new JsonObject();
        part.addProperty("text", fullPrompt);
        JsonArray parts = new JsonArray();
        parts.add(part);
        JsonObject content = new JsonObject();
        content.add("parts", parts);
        JsonArray contents = new JsonArray();
        contents.add(content);

        JsonObject requestbodyjson = new JsonObject();
        requestbodyjson.add("contents", contents);

        JsonObject generationConfig = new JsonObject();
        // Caps the reply length; a reply truncated at this limit is not valid JSON and fails the
        // parse below.
        generationConfig.addProperty("maxOutputTokens", 64000);
        requestbodyjson.add("generationConfig", generationConfig);


        RequestBody body = RequestBody.create(
                requestbodyjson.toString(),
                MediaType.get("application/json; charset=utf-8")
        );

        // The system property, when set, replaces the whole URL template; otherwise the built-in
        // endpoint is used.
        String apiUrl = String.format(System.getProperty("genesisx.gemini.url", GEMINI_API_URL_TEMPLATE), model, apikey);

        Request request = new Request.Builder()
                .url(apiUrl)
                .post(body)
                .build();

        // enqueue runs the request on OkHttp's dispatcher threads, so both callbacks below execute
        // off the calling thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                future.completeExceptionally(e);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                // try-with-resources closes the response body on every path, including the early
                // return and thrown exceptions.
                try (ResponseBody responseBody = response.body()) {
                    // A non-2xx status or a missing body fails the future with an IOException
                    // carrying the status code and any body text, e.g. "API ERROR: 429 - {...}".
                    if (!response.isSuccessful() || responseBody == null) {
                        String errorDetails = (responseBody != null) ? responseBody.string() : "No details";
                        future.completeExceptionally(new IOException("API ERROR: " + response.code() + " - " + errorDetails));
                        return;
                    }

                    String rawResponse = responseBody.string();

                    JsonObject jsonResponse = gson.fromJson(rawResponse, JsonObject.class);

                    // Any missing field along candidates[0].content.parts[0].text makes one of
                    // these calls throw, which the catch below turns into an exceptional
                    // completion.
                    JsonArray candidates = jsonResponse.getAsJsonArray("candidates");

                    JsonObject firstCandidate = candidates.get(0).getAsJsonObject();
                    JsonObject content = firstCandidate.getAsJsonObject("content");
                    JsonArray parts = content.getAsJsonArray("parts");
                    JsonObject firstPart = parts.get(0).getAsJsonObject();
                    String text = firstPart.get("text").getAsString();

                    // Strips markdown code fences in case the model ignored the no-fences
                    // instruction, e.g. "```json\n{...}\n```" becomes "{...}".
                    String cleanJson = text.replace("```json", "").replace("```", "").trim();

                    JsonObject parsed = gson.fromJson(cleanJson, JsonObject.class);
                    // Only the blocks array is passed on; other keys in the model's object are
                    // dropped.
                    JsonArray blocks = parsed.getAsJsonArray("blocks");


                    // Completes with the array re-serialized as a JSON string, which the command
                    // parses back into a JsonArray.
                    future.complete(blocks.toString());
                } catch (Exception e) {
                    future.completeExceptionally(e);
                }
            }
        });

        return future;
    }
}
