/*
 * Tests the Gemini and Groq services against a local MockWebServer, with no game server involved.
 * Each test queues replies in the provider's JSON shape, calls generateStructure, waits up to ten
 * seconds on the future, and then checks both the result and the request the service sent. startAi
 * must run before a service is built, because the endpoint URLs reach the services only through
 * the system properties it sets.
 */
package x.genesisX;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AiServicesTest {
    /**
     * One stone block in compact JSON. Results are compared to it as exact strings, so a service
     * must return this same compact form.
     */
    static final String BLOCKS = "[{\"x\":1,\"y\":0,\"z\":2,\"material\":\"STONE\"}]";

    /**
     * JUnit builds a new instance for each test by default, so each test gets its own server and
     * port.
     */
    private final MockWebServer ai = startAi();

    /** Starts a MockWebServer and points both services at it. */
    static MockWebServer startAi() {
        MockWebServer server = new MockWebServer();
        try {
            server.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String base = "http://" + server.getHostName() + ":" + server.getPort();
        // The two %s take the model and then the key, as the path assertion in the Gemini test
        // shows. These tests depend on the services reading these two properties.
        System.setProperty("genesisx.gemini.url", base + "/v1beta/models/%s:generateContent?key=%s");
        System.setProperty("genesisx.groq.url", base + "/openai/v1/chat/completions");
        return server;
    }

    static MockResponse gemini(String text) {
        JsonObject part = new JsonObject();
        // Building the reply through JsonObject escapes quotes and newlines in the text, so the
        // fenced reply with its line breaks stays valid JSON.
        part.addProperty("text", text);
        return new MockResponse().setBody("{\"candidates\":[{\"content\":{\"parts\":[" + part + "]}}]}");
    }

    static MockResponse groq(String text) {
        JsonObject message = new JsonObject();
        message.addProperty("content", text);
        return new MockResponse().setBody("{\"choices\":[{\"message\":" + message + "}]}");
    }

    @AfterEach
    void stopAi() throws IOException {
        ai.shutdown();
    }

    @Test
    void geminiSendsModelKeyAndPromptAndReadsBlocksWithOrWithoutFences() throws Exception {
        ai.enqueue(gemini("{\"blocks\":" + BLOCKS + "}"));
        // Responses are served in queue order. The first call gets bare JSON, and the second gets
        // the same JSON inside a json code fence.
        ai.enqueue(gemini("```json\n{\"blocks\":" + BLOCKS + "}\n```"));
        GeminiService service = new GeminiService("k3y", "gemini-test");

        assertEquals(BLOCKS, service.generateStructure("a hut", 3, 4, 5).get(10, SECONDS));
        // takeRequest returns the first request, which came from the unfenced call.
        RecordedRequest request = ai.takeRequest();
        assertEquals("/v1beta/models/gemini-test:generateContent?key=k3y", request.getPath());
        String text = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject()
                .getAsJsonArray("contents").get(0).getAsJsonObject()
                .getAsJsonArray("parts").get(0).getAsJsonObject().get("text").getAsString();
        assertTrue(text.contains("Structure: 'a hut'") && text.contains("Area: 3x4x5"), text);

        assertEquals(BLOCKS, service.generateStructure("a hut", 3, 4, 5).get(10, SECONDS));
    }

    @Test
    void groqSendsBearerKeyModelAndMessageAndReadsBlocks() throws Exception {
        ai.enqueue(groq("{\"blocks\":" + BLOCKS + "}"));

        assertEquals(BLOCKS, new GroqService("k3y", "llama-test").generateStructure("a hut", 3, 4, 5).get(10, SECONDS));
        RecordedRequest request = ai.takeRequest();
        assertEquals("Bearer k3y", request.getHeader("Authorization"));
        JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        assertEquals("llama-test", body.get("model").getAsString());
        String text = body.getAsJsonArray("messages").get(0).getAsJsonObject().get("content").getAsString();
        assertTrue(text.contains("Structure: 'a hut'") && text.contains("Area: 3x4x5"), text);
    }

    @Test
    void httpErrorAndReplyWithoutBlocksCompleteExceptionally() {
        // The first call gets an HTTP 503. The second gets a well-formed reply whose JSON has no
        // blocks key.
        ai.enqueue(new MockResponse().setResponseCode(503).setBody("overloaded"));
        ai.enqueue(groq("{\"structure\":[]}"));
        GroqService service = new GroqService("k3y", "llama-test");

        ExecutionException error = assertThrows(ExecutionException.class,
                () -> service.generateStructure("a hut", 1, 1, 1).get(10, SECONDS));
        // get wraps the exceptional completion in ExecutionException. Its cause carries the status
        // and the body, as 'API ERROR: 503 - overloaded'.
        assertEquals("API ERROR: 503 - overloaded", error.getCause().getMessage());
        // For the missing blocks key, only the failure is checked, not its message.
        assertThrows(ExecutionException.class, () -> service.generateStructure("a hut", 1, 1, 1).get(10, SECONDS));
    }
}
