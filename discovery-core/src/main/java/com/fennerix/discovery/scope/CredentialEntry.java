package com.fennerix.discovery.scope;

import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.integration.datasource.DataSource;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Representation of credentials in a discovery scope. A credential is equipped with meta data.
 *
 */
@SuppressWarnings("deprecation")
public class CredentialEntry implements GenericCredentialEntry {
    private final long id;

    private final long created;

    private final Credential credential;

    private final String identifier;

    private final String comment;

    private final Set<String> tags;

    private final boolean disabled;

    private final Set<PlatformEntry> platforms;

    /**
     * @deprecated only read from older serialized data, cleared on deserialization
     */
    @Deprecated
    private Set<Long> integrationCredentials;

    /**
     * @deprecated only read from older serialized data
     */
    @Deprecated
    protected Boolean global;

    /**
     * A new credential entry with a new credential, created now.
     * 
     * @param id
     * @param credential
     */
    public CredentialEntry(long id, Credential credential) {
        // The creation time is the current wall-clock time in milliseconds. Identifier, comment,
        // tags and platforms start empty, and the entry is enabled.
        this(id, System.currentTimeMillis(), credential, null, null, null, false, null);
    }

    protected CredentialEntry(long id, long created, Credential credential, String identifier, String comment,
            Collection<String> tags, boolean disabled, Set<PlatformEntry> platforms) {
        super();
        this.id = id;
        this.identifier = identifier;
        this.created = created;
        this.credential = credential;
        this.comment = comment;
        // A null or empty collection is stored as null, so getTags returns an empty set for both
        // and toString omits tags. A non-empty collection is copied.
        if (tags != null && !tags.isEmpty()) {
            this.tags = new HashSet<>(tags);
        } else {
            this.tags = null;
        }
        this.disabled = disabled;
        // The same rule applies to platforms: empty becomes null, and anything else is copied into
        // a new HashSet.
        if (platforms != null && !platforms.isEmpty()) {
            this.platforms = new HashSet<>(platforms);
        } else {
            this.platforms = null;
        }
    }

    public DataSource toDataSource() {
        DataSource d = new DataSource(id, credential).identifier(identifier).description(comment).enabled(!disabled);
        // getPlatforms() is used because the field may be null. Only one platform is passed on;
        // with several, the choice follows HashSet iteration order.
        if (!getPlatforms().isEmpty()) {
            d = d.platform(platforms.iterator().next());
        }
        return d;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public Credential getCredential() {
        return credential;
    }

    /**
     * Unprotected comment associated with the credential.
     * 
     * @return
     */
    public String getComment() {
        return comment;
    }

    /**
     * Point in time when this credential was added (such as using
     * {@link System#currentTimeMillis()}).
     * 
     * @return
     */
    public long getCreated() {
        return created;
    }

    /**
     * An (optional) identifier is a kind of user defined name of the credential.
     * 
     * @return
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * All associated tags. An unmodifiable set.
     * 
     * @return
     */
    public Set<String> getTags() {
        if (tags != null) {
            return Collections.unmodifiableSet(tags);
        } else {
            return Collections.emptySet();
        }

    }

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * All registered platforms. An unmodifiable set.
     * 
     * @return
     */
    public Set<PlatformEntry> getPlatforms() {
        if (platforms != null) {
            return Collections.unmodifiableSet(platforms);
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Return a platform entry by name. Or <code>null</code> if it is not contained.
     * 
     * @param name
     * @return
     */
    @Override
    public PlatformEntry getPlatform(String name) {
        // A null field means no platforms, so nothing can match.
        if (platforms == null) {
            return null;
        }
        Iterator<PlatformEntry> iterator = platforms.iterator();
        PlatformEntry e;
        // This is a linear scan comparing names with equals; it returns null once the iterator
        // runs out without a match.
        do {
            if (!iterator.hasNext()) {
                return null;
            }
            e = iterator.next();
        } while (!e.getName().equals(name));
        return e;
    }

    /**
     * Only the ID changes. The creation time and every other field are carried over.
     */
    CredentialEntry id(long id) {
        return new CredentialEntry(id, created, credential, identifier, comment, tags, disabled, platforms);
    }

    /**
     * Set a different credential.
     * 
     * @param cred
     * @return
     */
    public CredentialEntry credential(Credential cred) {
        // Like every setter below, this returns a new entry and never modifies this one.
        return new CredentialEntry(id, created, cred, identifier, comment, tags, disabled, platforms);
    }

    /**
     * Set a different comment.
     * 
     * @param comment
     * @return
     */
    public CredentialEntry comment(String comment) {
        return new CredentialEntry(id, created, credential, identifier, comment, tags, disabled, platforms);
    }

    /**
     * Set a different identifier, <code>null</code> to set to empty.
     * 
     * @param identifier
     * @return
     */
    public CredentialEntry identifier(String identifier) {
        return new CredentialEntry(id, created, credential, identifier, comment, tags, disabled, platforms);
    }

    /**
     * Set a different tag set.
     * 
     * @param tags
     * @return
     */
    public CredentialEntry tags(Collection<String> tags) {
        // An empty collection clears the tags, the same as null.
        return new CredentialEntry(id, created, credential, identifier, comment, tags, disabled, platforms);
    }

    /**
     * Set whether this credential entry is disabled.
     * 
     * @param disabled
     * @return
     */
    public CredentialEntry disabled(boolean disabled) {
        return new CredentialEntry(id, created, credential, identifier, comment, tags, disabled, platforms);
    }

    /**
     * Set to a different collection of platforms.
     * 
     * @param platform
     * @return
     */
    public CredentialEntry platforms(Set<PlatformEntry> platform) {
        // An empty set clears the platforms, the same as null.
        return new CredentialEntry(id, created, credential, identifier, comment, tags, disabled, platform);
    }

    /**
     * Add an associated platform entry.
     * 
     * @param platform
     * @return
     */
    public CredentialEntry platform(PlatformEntry platform) {
        // The new platform is added first. Because addAll keeps elements already present, it wins
        // over an equal existing platform.
        Set<PlatformEntry> pes = new HashSet<>();
        pes.add(platform);
        if (this.platforms != null) {
            pes.addAll(this.platforms);
        }
        return new CredentialEntry(id, created, credential, identifier, comment, tags, disabled, pes);
    }

    @Override
    public int hashCode() {
        final int prime = 32;
        int result = 1;
        // Only the ID is hashed. The XOR folds 64 bits into 32; for example, ID 5 gives 32 * 1 + 5
        // = 37.
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    /**
     * Equality uses the ID alone, so entries with the same ID are equal even if every other field
     * differs.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CredentialEntry other = (CredentialEntry) obj;
        if (id != other.id)
            return false;
        return true;
    }

    @Override
    public String toString() {
        String md = null;
        if (platforms != null) {
            md = add(md, platforms.toString());
        }
        // global is set only from older serialized data. Null and false are both omitted.
        if (global != null && global) {
            md = add(md, "global");
        }
        if (identifier != null) {
            md = add(md, "identifier:" + identifier);
        }
        if (disabled) {
            md = add(md, "disabled");
        }
        if (tags != null) {
            md = add(md, "tags:" + tags);
        }
        if (comment != null) {
            md = add(md, "comment:" + comment);
        }

        return id + ":" + credential + "[" + md + "]";
    }

    /**
     * Joins with ", ". A null or empty base returns ext alone.
     */
    private static String add(String base, String ext) {
        if (base == null || base.isEmpty()) {
            return ext;
        } else {
            base = base + ", " + ext;
            return base;
        }
    }

    // serialization

    private Object readResolve() {

        // After Java deserialization the deprecated field is dropped, so older data does not carry
        // it forward.
        this.integrationCredentials = null;

        return this;
    }
}
