package studios.crown.allinone.core.help;

import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Derives command usages from the Brigadier tree the module registered, so a usage is in the help
 * iff it is in the tree.
 *
 * <p>Redirected nodes (aliases) are not expanded here; {@link HelpServiceImpl} adds aliases
 * explicitly, because "alias of" is rendered differently from a normal usage.
 */
public final class UsageWalker {

  private UsageWalker() {}

  /**
   * Every way the command can be completed, one string each, built from the literal and argument
   * names as registered. Required arguments are shown in angle brackets, optional ones in square
   * brackets.
   */
  public static <S> List<String> usages(LiteralCommandNode<S> root) {
    List<String> lines = new ArrayList<>();
    // Paths begin with a slash and use single spaces, the same form as HelpRegistry.normalise.
    walk(root, "/" + root.getLiteral(), lines);
    return lines;
  }

  private static <S> void walk(CommandNode<S> node, String path, List<String> lines) {
    Collection<CommandNode<S>> children = node.getChildren();
    // A redirect counts as executable because its target runs the command.
    boolean executable = node.getCommand() != null || node.getRedirect() != null;

    // When every child is an executable argument, the shorter path gets no line of its own: the
    // child's line already shows that argument as optional.
    boolean onlyOptionalArguments =
        !children.isEmpty()
            && children.stream().allMatch(child -> child instanceof ArgumentCommandNode && child.getCommand() != null);

    if (executable && !onlyOptionalArguments) {
      lines.add(path);
    }
    // A redirect may lead back into the tree, so it is not followed.
    if (node.getRedirect() != null) {
      return;
    }
    for (CommandNode<S> child : children) {
      String token;
      if (child instanceof LiteralCommandNode<S> literal) {
        token = literal.getLiteral();
      } else if (executable) {
        // An argument is optional when the path before it already runs the command. A
        // non-executable node with no children produces no line.
        token = "[" + child.getName() + "]";
      } else {
        token = "<" + child.getName() + ">";
      }
      walk(child, path + " " + token, lines);
    }
  }
}
