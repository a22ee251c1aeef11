// Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfiguration); not the real library.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.AnchorNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration read from and written to YAML with SnakeYAML, keeping comments. */
public class YamlConfiguration extends FileConfiguration {

    private static final Logger LOG = Logger.getLogger("Minecraft");

    public YamlConfiguration() {
    }

    private DumperOptions dumperOptions() {
        DumperOptions options = new DumperOptions();
        options.setIndent(options().indent());
        options.setWidth(options().width());
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setAllowUnicode(true);
        options.setProcessComments(options().parseComments());
        return options;
    }

    private LoaderOptions loaderOptions() {
        LoaderOptions options = new LoaderOptions();
        options.setMaxAliasesForCollections(Integer.MAX_VALUE);
        options.setCodePointLimit(Integer.MAX_VALUE);
        options.setProcessComments(options().parseComments());
        return options;
    }

    @Override
    public String saveToString() {
        DumperOptions dumper = dumperOptions();
        SectionRepresenter representer = new SectionRepresenter(dumper);
        Yaml yaml = new Yaml(new SafeConstructor(loaderOptions()), representer, dumper, loaderOptions());

        MappingNode node = toNodeTree(this, representer);
        List<String> header = options().getHeader();
        List<String> footer = options().getFooter();
        StringBuilder out = new StringBuilder();
        if (!header.isEmpty()) {
            for (String line : header) {
                out.append(line == null || line.isEmpty() ? "#" : "# " + line).append('\n');
            }
            out.append('\n');
        }
        // An empty top-level map writes no body even when a header or footer is present; Bukkit
        // instead writes it as an empty flow map, {}, in that case.
        if (!node.getValue().isEmpty()) {
            StringWriter writer = new StringWriter();
            yaml.serialize(node, writer);
            out.append(writer);
        }
        if (!footer.isEmpty()) {
            for (String line : footer) {
                out.append(line == null || line.isEmpty() ? "#" : "# " + line).append('\n');
            }
        }
        return out.toString();
    }

    private MappingNode toNodeTree(ConfigurationSection section, SectionRepresenter representer) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            Node key = representer.represent(entry.getKey());
            Node value = entry.getValue() instanceof ConfigurationSection child
                    ? toNodeTree(child, representer)
                    : representer.represent(entry.getValue());
            key.setBlockComments(commentLines(section.getComments(entry.getKey()), CommentType.BLOCK));
            List<CommentLine> inline = commentLines(section.getInlineComments(entry.getKey()), CommentType.IN_LINE);
            if (value instanceof MappingNode || value instanceof SequenceNode) {
                key.setInLineComments(inline);
            } else {
                value.setInLineComments(inline);
            }
            tuples.add(new NodeTuple(key, value));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    private static List<CommentLine> commentLines(List<String> comments, CommentType type) {
        if (comments == null || comments.isEmpty()) {
            return null;
        }
        List<CommentLine> lines = new ArrayList<>();
        for (String comment : comments) {
            if (comment == null) {
                lines.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            } else {
                lines.add(new CommentLine(null, null, comment.isEmpty() ? comment : " " + comment, type));
            }
        }
        return lines;
    }

    private static List<String> commentStrings(List<CommentLine> lines) {
        List<String> out = new ArrayList<>();
        if (lines == null) {
            return out;
        }
        for (CommentLine line : lines) {
            if (line.getCommentType() == CommentType.BLANK_LINE) {
                out.add(null);
            } else {
                String value = line.getValue();
                out.add(value.startsWith(" ") ? value.substring(1) : value);
            }
        }
        return out;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        if (contents == null) {
            throw new IllegalArgumentException("Contents cannot be null");
        }
        LoaderOptions loader = loaderOptions();
        DumperOptions dumper = dumperOptions();
        NodeConstructor constructor = new NodeConstructor(loader);
        Yaml yaml = new Yaml(constructor, new SectionRepresenter(dumper), dumper, loader);

        Node root;
        try (Reader reader = new StringReader(contents)) {
            root = yaml.compose(reader);
        } catch (YAMLException | IOException e) {
            throw new InvalidConfigurationException(e);
        }
        map.clear();
        options().setHeader(null);
        options().setFooter(null);
        if (root == null) {
            return;
        }
        if (!(root instanceof MappingNode mapping)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        try {
            if (!mapping.getValue().isEmpty()) {
                Node firstKey = mapping.getValue().get(0).getKeyNode();
                List<String> comments = commentStrings(firstKey.getBlockComments());
                int lastBlank = comments.lastIndexOf(null);
                if (lastBlank >= 0) {
                    List<String> header = new ArrayList<>(comments.subList(0, lastBlank));
                    while (!header.isEmpty() && header.get(header.size() - 1) == null) {
                        header.remove(header.size() - 1);
                    }
                    options().setHeader(header);
                    firstKey.setBlockComments(firstKey.getBlockComments().subList(lastBlank + 1,
                            firstKey.getBlockComments().size()));
                }
            }
            List<String> footer = commentStrings(mapping.getEndComments());
            footer.removeIf(java.util.Objects::isNull);
            options().setFooter(footer);
            fromNodeTree(mapping, this, constructor);
        } catch (YAMLException | ClassCastException e) {
            throw new InvalidConfigurationException(e);
        }
    }

    private void fromNodeTree(MappingNode input, ConfigurationSection section, NodeConstructor constructor) {
        constructor.flatten(input);
        for (NodeTuple tuple : input.getValue()) {
            Node keyNode = tuple.getKeyNode();
            String key = String.valueOf(constructor.construct(keyNode));
            Node valueNode = tuple.getValueNode();
            while (valueNode instanceof AnchorNode anchor) {
                valueNode = anchor.getRealNode();
            }
            // Every nested mapping becomes a section here. Bukkit instead builds a
            // ConfigurationSerializable object from a mapping that carries its serialized-type key
            // "==". Neither this stub's constructor nor its representer handles that key.
            if (valueNode instanceof MappingNode child) {
                fromNodeTree(child, section.createSection(key), constructor);
            } else {
                section.set(key, constructor.construct(valueNode));
            }
            List<String> comments = commentStrings(keyNode.getBlockComments());
            if (!comments.isEmpty()) {
                section.setComments(key, comments);
            }
            List<String> inline = commentStrings(valueNode instanceof MappingNode || valueNode instanceof SequenceNode
                    ? keyNode.getInLineComments() : valueNode.getInLineComments());
            if (!inline.isEmpty()) {
                section.setInlineComments(key, inline);
            }
        }
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) {
            options = new YamlConfigurationOptions(this);
        }
        return (YamlConfigurationOptions) options;
    }

    /**
     * Loads a file; a missing file gives an empty configuration, an unreadable or invalid one is
     * logged and gives an empty configuration too.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        if (file == null) {
            throw new IllegalArgumentException("File cannot be null");
        }
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // an absent file is an empty configuration
        } catch (IOException | InvalidConfigurationException ex) {
            LOG.log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        if (reader == null) {
            throw new IllegalArgumentException("Stream cannot be null");
        }
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ex) {
            LOG.log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }

    /** Builds plain values from single nodes. */
    private static final class NodeConstructor extends SafeConstructor {

        NodeConstructor(LoaderOptions options) {
            super(options);
        }

        Object construct(Node node) {
            return constructObject(node);
        }

        void flatten(MappingNode node) {
            flattenMapping(node);
        }
    }

    /** Writes sections found inside lists as maps. */
    private static final class SectionRepresenter extends Representer {

        SectionRepresenter(DumperOptions options) {
            super(options);
            this.multiRepresenters.put(ConfigurationSection.class,
                    data -> representData(((ConfigurationSection) data).getValues(false)));
        }
    }

}
