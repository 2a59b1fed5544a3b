// Stand-in for Brigadier, the game's command library (not served here): a node of the command tree (literal or argument).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final Predicate<S> requirement;
    private final List<CommandNode<S>> children = new ArrayList<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
    }

    public static <S> CommandNode<S> root() {
        return new CommandNode<>("", null, null, s -> true);
    }

    /**
     * Brigadier merges a child named like an existing one, taking its command and children; this
     * list keeps both, and dispatch uses the first.
     */
    public void addChild(CommandNode<S> node) {
        children.add(node);
        // Literals are tried before arguments, as Brigadier does.
        children.sort((a, b) -> Boolean.compare(b.isLiteral(), a.isLiteral()));
    }

    public Collection<CommandNode<S>> getChildren() { return children; }

    public String getName() { return name; }

    public boolean isLiteral() { return type == null; }

    public ArgumentType<?> getType() { return type; }

    public Command<S> getCommand() { return command; }

    public boolean canUse(S source) { return requirement.test(source); }
}
