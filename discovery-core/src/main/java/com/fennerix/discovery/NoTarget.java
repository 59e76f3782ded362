/*
 * A placeholder target named after its class. Every NoTarget instance equals every other and
 * hashes to 1, so a set holds at most one.
 */
package com.fennerix.discovery;

/**
 * Placeholder target; all NoTarget instances are equal to each other
 */
public class NoTarget extends Target {
    public static final NoTarget INSTANCE = new NoTarget();

    protected NoTarget() {
        super(NoTarget.class.getSimpleName());
    }

    @Override
    public int hashCode() {
        return 1;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NoTarget;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
