package studios.crown.allinone.core.command;

import com.mojang.brigadier.suggestion.SuggestionProvider;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import studios.crown.allinone.util.Text;

/**
 * Factories for Brigadier suggestion providers.
 *
 * <p>The values are read each time suggestions are requested, so they need
 * no invalidation.
 */
public final class Suggestions {

    /**
     * Cap on entries offered per request.
     */
    private static final int MAX_SUGGESTIONS = 64;

    private Suggestions() {
        // Throwing also blocks instantiation through reflection.
        throw new AssertionError("Utility class");
    }

    /** A fixed set of literal values. */
    public static SuggestionProvider<CommandSourceStack> literals(String... values) {
        // Copied once at creation. A null value makes List.of throw here, not when suggesting.
        List<String> fixed = List.of(values);
        return of(source -> fixed);
    }

    /**
     * Values computed when suggestions are requested, independent of the
     * source.
     */
    public static SuggestionProvider<CommandSourceStack> of(Supplier<Collection<String>> values) {
        return of(source -> values.get());
    }

    /** Values computed from the source when suggestions are requested. */
    public static SuggestionProvider<CommandSourceStack> of(
            java.util.function.Function<CommandSourceStack, Collection<String>> values) {
        return (context, builder) -> {
            String typed = builder.getRemainingLowerCase();
            int offered = 0;
            // The values are computed again on every request.
            for (String value : values.apply(context.getSource())) {
                // The cap counts matches offered, not values scanned, so with 100 matches only the
                // first 64 in the source's order appear.
                if (offered >= MAX_SUGGESTIONS) {
                    break;
                }
                if (Text.matchesPrefix(value, typed)) {
                    builder.suggest(value);
                    offered++;
                }
            }
            return builder.buildFuture();
        };
    }
}
