/*
 * Decides whether an option definition may be overwritten, using a static list of premises. Each
 * premise names a target definition and the option states that must all be present. The only
 * premise lets the MSSQL port be overwritten only when the current options hold the enforce-port
 * option with the value false.
 */
package com.fennerix.discovery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class OptionValueOverrides {
    private static final List<Premise> premises = new ArrayList<>();
    static {
        premises.add(new Premise(OptionDef.MSSQL_PORT).state(OptionDef.MSSQL_ENFORCE_PORT.option(false)));
    }

    /**
     * Returns false for a definition with no premise. Option.equals compares definitions only, so
     * the values are compared separately through getValue, which uses the default when no override
     * is set. Example: enforce-port at false gives true; at true, or absent, gives false.
     */
    public static boolean canOverwrite(OptionDef<?> optionDef, Collection<Option<?>> currentOptions) {
        for (Premise premise : premises) {
            if (Objects.equals(optionDef, premise.target)) {
                // only the first premise for the definition is checked
                for (Option<?> required : premise.requiredStates) {
                    boolean found = false;
                    for (Option<?> current : currentOptions) {
                        if (Objects.equals(required, current) && Objects.equals(required.getValue(), current.getValue())) {
                            found = true;
                        }
                    }
                    if (!found) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    private static class Premise {

        final OptionDef<?> target;
        final Set<Option<?>> requiredStates;

        private Premise(OptionDef<?> target) {
            this(target, null);
        }

        private Premise(OptionDef<?> target, Set<Option<?>> requiredStates) {
            this.target = target;
            // Copies the given set so a premise never shares its set with the caller.
            this.requiredStates = requiredStates != null ? new HashSet<>(requiredStates) : new HashSet<>();
        }

        /**
         * Returns a new premise with the extra required state and leaves this one unchanged, so
         * the static initializer must use the returned premise.
         */
        private Premise state(Option<?> required) {
            Set<Option<?>> requiredStates = new HashSet<>(this.requiredStates);
            requiredStates.add(required);
            return new Premise(target, requiredStates);
        }

        @Override
        public String toString() {
            return "Premise [target=" + target + ", required=" + requiredStates + "]";
        }
    }
}
