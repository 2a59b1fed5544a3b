// Stand-in for Brigadier, the game's command library (not served here): holds the command tree, parses a typed command
// word by word (literals first, then arguments that parse and fit their bounds) and runs the
// matching command with its arguments.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = CommandNode.root();

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        // Unlike Brigadier, extra spaces are accepted here and each argument is exactly one word,
        // so quoted or greedy strings cannot be read.
        String[] words = input.trim().isEmpty() ? new String[0] : input.trim().split(" +");
        CommandNode<S> node = root;
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < words.length; i++) {
            CommandNode<S> next = null;
            CommandSyntaxException argumentError = null;
            // The first usable match wins without backtracking; Brigadier tries each matching
            // branch and keeps the best parse.
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) continue;
                if (child.isLiteral()) {
                    if (child.getName().equals(words[i])) {
                        next = child;
                        break;
                    }
                } else {
                    try {
                        arguments.put(child.getName(), child.getType().parse(new StringReader(words[i])));
                        next = child;
                        break;
                    } catch (CommandSyntaxException e) {
                        argumentError = e;
                    }
                }
            }
            if (next == null) {
                if (argumentError != null) throw argumentError;
                throw new CommandSyntaxException("Unknown or incomplete command, see below for error at position " + position(words, i) + ": " + input);
            }
            node = next;
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private static int position(String[] words, int index) {
        int pos = 0;
        for (int i = 0; i < index; i++) pos += words[i].length() + 1;
        return pos;
    }
}
