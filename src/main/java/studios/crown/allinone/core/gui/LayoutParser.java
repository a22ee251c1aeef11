package studios.crown.allinone.core.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import studios.crown.allinone.api.logging.ModuleLogger;

/**
 * Turns a {@code menus.<id>.layout} string list into slot indices by symbol.
 *
 * <p>The shape is validated up front (each row exactly nine characters, at most six rows).
 * Validation is intentionally shallow: it rejects malformed layout configuration, not all
 * semantically bad layouts. For example, a menu with two close buttons is accepted, though callers
 * normally choose one symbol per button.
 */
public final class LayoutParser {

    private LayoutParser() {
        throw new AssertionError("Utility class");
    }

    /**
     * A parsed grid: which slots each symbol occupies, in row-major order.
     *
     * @param rows number of rows (1-6)
     * @param bySymbol symbol to slot indices, row-major
     */
    public record Layout(int rows, Map<Character, List<Integer>> bySymbol) {

        /**
         * Deep copy: the inner lists and the map become unmodifiable. Map.copyOf drops key order,
         * but each symbol's slot list stays row-major.
         */
        public Layout {
            final Map<Character, List<Integer>> copy = new LinkedHashMap<>();
            bySymbol.forEach((symbol, slots) -> copy.put(symbol, List.copyOf(slots)));
            bySymbol = Map.copyOf(copy);
        }

        /** Every slot carrying {@code symbol}, in row-major order; empty when the symbol is absent. */
        public List<Integer> slots(final char symbol) {
            return bySymbol.getOrDefault(symbol, List.of());
        }

        /** The first slot carrying {@code symbol}, or {@code fallback} when the layout doesn't place it. */
        public int firstSlot(final char symbol, final int fallback) {
            final List<Integer> slots = slots(symbol);
            // Relies on the row-major order of the lists, so "first" is the top-left occurrence.
            return slots.isEmpty() ? fallback : slots.getFirst();
        }

        /** Slot count of the whole inventory. */
        public int size() {
            // Example: 3 rows give 27 slots.
            return this.rows * Menu.ROW_WIDTH;
        }
    }

    /**
     * Parses {@code configured}, or falls back to {@code fallback} when it is absent or malformed.
     *
     * @param configKey the {@code menus.<menu id>} key logged on fallback
     */
    public static Layout parse(
        final List<String> configured,
        final List<String> fallback,
        final String configKey,
        final ModuleLogger logger
    ) {
        // An empty list means the key is unset rather than invalid, so no warning is logged.
        if (configured.isEmpty()) {
            return parseStrict(fallback);   // the built-in layout is trusted and not validated
        }
        final String problem = validate(configured);
        if (problem == null) {
            return parseStrict(configured);
        }
        logger.warn(
            "Menu layout '{}' is invalid ({}); using the built-in layout instead.",
            configKey,
            problem
        );
        return parseStrict(fallback);
    }

    /** {@code null} when {@code rows} form a rectangle of at most 6x9, else the reason they don't. */
    private static String validate(final List<String> rows) {
        // There is no lower-bound check because the empty case never reaches here.
        if (rows.size() > Menu.MAX_ROWS) {
            return "it has " + rows.size() + " rows; the maximum is " + Menu.MAX_ROWS;
        }
        for (int index = 0; index < rows.size(); index++) {
            final String row = rows.get(index);
            // Counts chars, so every row must be exactly 9, including spaces.
            if (row.length() != Menu.ROW_WIDTH) {
                return "row " + (index + 1) + " has " + row.length()
                    + " characters; each row must have exactly " + Menu.ROW_WIDTH;
            }
        }
        return null;
    }

    /**
     * Expects validated rows. A row shorter than 9 throws here, and characters past column 9 are
     * ignored.
     */
    private static Layout parseStrict(final List<String> rows) {
        final Map<Character, List<Integer>> bySymbol = new LinkedHashMap<>();
        int slot = 0;
        for (final String row : rows) {
            for (int column = 0; column < Menu.ROW_WIDTH; column++) {
                // Slot = row * 9 + column, so row 2, column 3 is slot 21. Every character, spaces
                // included, becomes a symbol.
                bySymbol.computeIfAbsent(row.charAt(column), key -> new ArrayList<>()).add(slot);
                slot++;
            }
        }
        // Menu's constructor enforces 1-6 on this row count.
        return new Layout(rows.size(), bySymbol);
    }
}
