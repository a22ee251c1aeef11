// Stand-in for Brigadier's built-in error kinds (com.mojang.brigadier.exceptions); not the real library.
// The stand-in keeps them as constants used by its own reader, argument types and dispatcher.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

public final class BuiltInExceptions {
    private BuiltInExceptions() {
    }

    private static SimpleCommandExceptionType simple(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    private static DynamicCommandExceptionType dynamic(String before, String after) {
        return new DynamicCommandExceptionType(value -> new LiteralMessage(before + value + after));
    }

    /**
     * Takes only the limit, unlike Brigadier, where the integer bound errors take two values and
     * report the number found as well; Brigadier also reaches these through
     * CommandSyntaxException.BUILT_IN_EXCEPTIONS as instance methods, not static fields.
     */
    public static final DynamicCommandExceptionType INTEGER_TOO_LOW =
            new DynamicCommandExceptionType(value -> new LiteralMessage("Integer must not be less than " + value));
    public static final DynamicCommandExceptionType INTEGER_TOO_HIGH =
            new DynamicCommandExceptionType(value -> new LiteralMessage("Integer must not be more than " + value));
    public static final DynamicCommandExceptionType LITERAL_INCORRECT = dynamic("Expected literal ", "");
    public static final SimpleCommandExceptionType READER_EXPECTED_END_OF_QUOTE = simple("Unclosed quoted string");
    public static final DynamicCommandExceptionType READER_INVALID_ESCAPE = dynamic("Invalid escape sequence '", "' in quoted string");
    public static final DynamicCommandExceptionType READER_INVALID_BOOL = dynamic("Invalid bool, expected true or false but found '", "'");
    public static final SimpleCommandExceptionType READER_EXPECTED_BOOL = simple("Expected bool");
    public static final DynamicCommandExceptionType READER_INVALID_INT = dynamic("Invalid integer '", "'");
    public static final SimpleCommandExceptionType READER_EXPECTED_INT = simple("Expected integer");
    public static final SimpleCommandExceptionType DISPATCHER_UNKNOWN_COMMAND = simple("Unknown command");
    public static final SimpleCommandExceptionType DISPATCHER_UNKNOWN_ARGUMENT = simple("Incorrect argument for command");
    public static final SimpleCommandExceptionType DISPATCHER_INCOMPLETE_COMMAND = simple("Unknown or incomplete command");
    public static final SimpleCommandExceptionType DISPATCHER_EXPECTED_ARGUMENT_SEPARATOR =
            simple("Expected whitespace to end one argument, but found trailing data");
}
