/*
 * A target that stands for a PlatformTargetSpec, with the spec's constant name as its superclass
 * identity. Its display name and description default to the spec's own. name() and description()
 * return new copies rather than changing this one. Equality uses only the superclass identity and
 * the spec, so copies that differ only in name or description remain equal.
 */
package com.fennerix.discovery;

public class PlatformTarget extends Target {

    private final PlatformTargetSpec platformTargetSpec;
    private final String name;
    private final String description;

    public PlatformTarget(PlatformTargetSpec platformTargetSpec) {
        this(platformTargetSpec, platformTargetSpec.getName(), platformTargetSpec.getDescription());
    }

    public PlatformTarget(PlatformTargetSpec platformTargetSpec, String name, String description) {
        super(platformTargetSpec.toString());
        this.platformTargetSpec = platformTargetSpec;
        this.name = name;
        this.description = description;
    }

    public PlatformTarget description(String description) {
        return new PlatformTarget(platformTargetSpec, name, description);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        PlatformTarget other = (PlatformTarget) obj;
        // Reference comparison is enough, since each enum constant exists once.
        if (platformTargetSpec != other.platformTargetSpec) {
            return false;
        }
        return true;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public PlatformTargetSpec getPlatformTargetSpec() {
        return platformTargetSpec;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Built from the same parts as equals, so copies made by name() or description() hash
        // alike.
        result = prime * result + ((platformTargetSpec == null) ? 0 : platformTargetSpec.hashCode());
        return result;
    }

    public PlatformTarget name(String name) {
        return new PlatformTarget(platformTargetSpec, name, description);
    }

}
