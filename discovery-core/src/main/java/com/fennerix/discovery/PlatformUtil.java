package com.fennerix.discovery;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class PlatformUtil {

    /**
     * Builds option trees. Each given option becomes a node keyed by definition id, and
     * definitions without a given option add a node holding their default. Nodes whose definition
     * has a dependency are attached under the parent with that id. Only nodes without a dependency
     * are returned, as roots. With validateChildren set, a false parent forces its descendants'
     * node values to false.
     */
    public static Set<OptionNode> toNodes(Collection<Option<?>> options, Collection<OptionDef<?>> optionDefs, boolean validateChildren) {
        Map<String, OptionNode> map = new HashMap<>();
        if (options != null) {
            for (Option<?> option : options) {
                OptionNode optionNode = new OptionNode(option, option.getValue());
                // A later option with the same definition id replaces an earlier one.
                map.put(option.getDefinition().getId(), optionNode);
            }
        }
        if (optionDefs != null) {
            for (OptionDef<?> optionDef : optionDefs) {
                // putIfAbsent keeps a given option over the definition's default.
                map.putIfAbsent(optionDef.getId(), new OptionNode(optionDef.option(), optionDef.getDefaultValue()));
            }
        }
        return map.values().stream()
            .map(node -> {
                OptionDependency optionDependency = node.getOption().getDefinition().getOptionDependency();
                if (optionDependency != null) {
                    String parentDefId = optionDependency.getParentDefId();
                    if (parentDefId != null) {
                        // The parent's id must be among the given options or definitions.
                        map.get(parentDefId).addChildren(node);
                    }
                }
                return node;
            })
            .collect(Collectors.toList()).stream()
            .filter(node -> {
                OptionDependency optionDependency = node.getOption().getDefinition().getOptionDependency();
                if (optionDependency == null) {
                    return true; // these are parent nodes
                }
                return false; // these are child nodes
            })
            .map((node) -> {
                if (validateChildren) {
                    node.validate(null);
                }
                return node;
            })
            .collect(Collectors.toSet());
    }

    /**
     * Searches each root depth first. Returns null if the option is absent or sits below an
     * inactive parent.
     */
    public static <T> Option<T> getOption(Set<OptionNode> optionNodes, OptionDef<T> option) {
        for (OptionNode node : optionNodes) {
            Option<T> opt = getOption(node, option);
            if (opt != null) {
                return opt;
            }
        }
        return null;
    }

    private static <T> Option<T> getOption(OptionNode optionNode, OptionDef<T> optionDef) {
        Option<?> option = optionNode.getOption();
        if (Objects.equals(optionDef, option.getDefinition())) {
            @SuppressWarnings("unchecked")
            Option<T> matchedOption = (Option<T>) option;
            return matchedOption;
        } else if (isActive(optionNode) && optionNode.getChildren() != null) {
            for (OptionNode child : optionNode.getChildren()) {
                Option<T> matchedOption = getOption(child, optionDef);
                if (matchedOption != null) {
                    return matchedOption;
                }
            }
        }
        return null;
    }

    /**
     * Inactive means no option, a null value, false, or a blank string. Any other value, 0
     * included, is active. This checks the option's value, not a node value changed by validate().
     */
    private static boolean isActive(OptionNode optionNode) {
        if (optionNode.getOption() == null) {
            return false;
        }
        if (optionNode.getOption().getValue() == null) {
            return false;
        }
        if (Objects.equals(false, optionNode.getOption().getValue())) {
            return false;
        }
        if ((optionNode.getOption().getValue() instanceof String) && (((String) (optionNode.getOption().getValue())).isBlank())) {
            return false;
        }
        return true;
    }

}
