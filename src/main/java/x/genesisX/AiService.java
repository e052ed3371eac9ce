package x.genesisX;

import java.util.concurrent.CompletableFuture;

/** An AI provider that designs a structure for a width x height x length volume. */
public interface AiService {
    /** Completes with the JSON array of blocks ({"x","y","z","material"}), or exceptionally. */
    CompletableFuture<String> generateStructure(String prompt, int width, int height, int length);
}
