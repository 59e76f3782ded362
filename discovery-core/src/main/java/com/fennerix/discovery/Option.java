package com.fennerix.discovery;

import com.fennerix.logging.LoggerFactory;

/**
 * Pairs a definition with an optional override value. Equality and hash use only the definition,
 * so options holding different values are equal.
 */
public class Option<T> {

    /**
     * Option definition
     */
    private final OptionDef<T> definition;
    /**
     * Option value if overridden from the default
     */
    private final T value;

    public Option(OptionDef<T> definition, T value) {
        this.definition = definition;
        this.value = value;
    }

    public OptionDef<T> getDefinition() {
        return definition;
    }

    /**
     * @return the overridden value or the default value if not overridden
     */
    public T getValue() {
        // A null value means "not overridden", so an explicit null can never be stored as an
        // override.
        return value != null ? value : definition.getDefaultValue();
    }

    /**
     * Method called during deserialization that will update the option definition with the current name, description, dependency and
     * category of the definition with the same id
     * 
     * @return Updated option, or this, if update isn't needed
     */
    private Object readResolve() {
        try {
            if (definition == null) {
                return this;
            }

            OptionDef<?> actual = OptionDef.byId(definition.getId());

            if (actual == null) {
                return this;
            }

            // Type and default value are kept from the serialized definition. Name, description,
            // dependency and category come from the current definition with the same id.
            OptionDef<T> tmp =
                new OptionDef<T>(actual.getId(), actual.getName(), definition.getType(), definition.getDefaultValue(), actual.getDescription(),
                    actual.getOptionDependency(), actual.getOptionDefCategory());
            return new Option<T>(tmp, value);
        } catch (Exception ex) {
            LoggerFactory.getLogger(getClass()).error("Failed to update Option " + definition, ex);
            return this;
        }
    }

    @Override
    public int hashCode() {
        return definition.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Option) {
            return definition.equals(((Option<?>) obj).getDefinition());
        }
        return false;
    }

    @Override
    public String toString() {
        return definition.getId() + "=" + getValue();
    }

}
