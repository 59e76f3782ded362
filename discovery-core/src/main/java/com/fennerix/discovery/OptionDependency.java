package com.fennerix.discovery;

/**
 * Class is a spec for passing along Option Dependencies
 */
public class OptionDependency {

    private final String parentDefId;

    /**
     * Only the parent's id is kept. The parent node is later found by that id.
     */
    public OptionDependency(OptionDef<?> parentDef) {
        this.parentDefId = parentDef.getId();
    }

    public String getParentDefId() {
        return parentDefId;
    }

}
