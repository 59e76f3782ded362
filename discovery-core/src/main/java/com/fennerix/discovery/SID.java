package com.fennerix.discovery;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * The SID value object is responsible for parsing and validating Security
 * Identifiers (SIDs).
 * 
 */
public class SID {
	private String                         sid            = null;
	private String                         revision       = null;
	private String                         identifierAuthority = null;
	private String                         domainIdentifier = null;
	private int                             domainIdentifierLength = 0;
	private String                         relativeIdentifier = null;
	private boolean partsInitialized = false;

  /**
   * At most one pattern can match a given SID because each ends in a distinct value. The unordered
   * HashMap iteration therefore does not change the result.
   */
  private static Map<Pattern, String> sidTypes;
  static {
    sidTypes = new HashMap<Pattern, String>();
    sidTypes.put(Pattern.compile("S-1-5-21.*-500"), "Administrator");
    sidTypes.put(Pattern.compile("S-1-5-21.*-501"), "Guest");
    sidTypes.put(Pattern.compile("S-1-5-21.*-502"), "KRBTGT");
    sidTypes.put(Pattern.compile("S-1-5-21.*-512"), "Domain Admins");
    sidTypes.put(Pattern.compile("S-1-5-21.*-513"), "Domain Users");
    sidTypes.put(Pattern.compile("S-1-5-21.*-514"), "Domain Guests");
    sidTypes.put(Pattern.compile("S-1-5-21.*-515"), "Domain Computers");
    sidTypes.put(Pattern.compile("S-1-5-21.*-516"), "Domain Controllers");
    sidTypes.put(Pattern.compile("S-1-5-21.*-517"), "Cert Publishers");
    sidTypes.put(Pattern.compile("S-1-5-21.*-518"), "Schema Admins");
    sidTypes.put(Pattern.compile("S-1-5-21.*-519"), "Enterprise Admins");
    sidTypes.put(Pattern.compile("S-1-5-21.*-520"), "Group Policy Creator Owners");
    sidTypes.put(Pattern.compile("S-1-5-21.*-526"), "Key Admins");
    sidTypes.put(Pattern.compile("S-1-5-21.*-527"), "Enterprise Key Admins");
    sidTypes.put(Pattern.compile("S-1-5-21.*-553"), "RAS and IAS Servers");
    sidTypes.put(Pattern.compile("S-1-5-32-544"), "Administrators");
    sidTypes.put(Pattern.compile("S-1-5-32-545"), "Users");
    sidTypes.put(Pattern.compile("S-1-5-32-546"), "Guests");
    sidTypes.put(Pattern.compile("S-1-5-32-547"), "Power Users");
    sidTypes.put(Pattern.compile("S-1-5-32-548"), "Account Operators");
    sidTypes.put(Pattern.compile("S-1-5-32-549"), "Server Operators");
    sidTypes.put(Pattern.compile("S-1-5-32-550"), "Print Operators");
    sidTypes.put(Pattern.compile("S-1-5-32-551"), "Backup Operators");
    sidTypes.put(Pattern.compile("S-1-5-32-552"), "Replicators");
  }

    public static boolean isSid(String sid) {
        // This check is case-sensitive, unlike the constructor. For example, "s-1-5-18" returns
        // false here, but new SID accepts it.
        return (sid != null && sid.length() >= 7 && sid.startsWith("S-"));
    }
    
    
    /**
     * Constructs a new instance of the <code>SID</code>.
     * 
     * @param sid the security identifier to parse
     */
    public SID(String sid) {
        // Uppercasing makes equals, hashCode and type matching ignore case. A null argument throws
        // NullPointerException here.
        this.sid = sid.toUpperCase();
    }

    /**
     * Gets the length of the SID string.
     * 
     * @return the length of the SID string
     */
    public int length() {
        return sid.length();
    }
    
    /**
     * Indicates if this is SID is considered valid.
     * 
     * @return true if it is considered valid;
     *         false otherwise.
     */
    public boolean isValid() {
        // At least one domain sub-authority is required. "S-1-5-32-544" is valid with domain "32".
        // "S-1-5-18" is not, because 18 becomes the RID and leaves the domain empty.
        if (getSid() == null ||
            getRevision() == null ||
            getIdentifierAuthority() == null ||
            getDomainIdentifierLength() <= 0 ||
            getRelativeIdentifier() == null) {
            return false;
        }
        return true;
    }
    
    @Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SID other = (SID) obj;
		// Compares only the uppercased string, never the parsed parts.
		if (sid == null) {
			if (other.sid != null) {
				return false;
			}
		} else if (!sid.equals(other.sid)) {
			return false;
		}
		return true;
	}

	/**
	 * Retrieves the domain identifier part of the SID.
	 * 
	 * @return the domain identifier
	 */
	public String getDomainIdentifier() {
        initParts();
        return domainIdentifier;
	}
	
	/**
	 * Retrieves the number of sub-authorities the domain identifier consists of.
	 * 
	 * @return the number of domain identifier parts
	 */
	public int getDomainIdentifierLength() {
        initParts();
        return domainIdentifierLength;
    }
	
	/**
	 * Retrieves the identifier authority value.
	 *
	 * @return the identifier authority
	 */
	public String getIdentifierAuthority() {
        initParts();
		return identifierAuthority;
	}
	
	/**
	 * Retrieves the relative identifier (RID).
	 * 
	 * @return the RID
	 */
	public String getRelativeIdentifier() {
        initParts();
		return relativeIdentifier;
	}
	
	/**
	 * Retrieves the revision level of the SID.
	 * 
	 * @return the revision level
	 */
	public String getRevision() {
        initParts();
		return revision;
	}
	
	/**
	 * Retrieves the SID as a string.
	 * 
	 * @return the SID
	 */
	public String getSid() {
		return sid;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((sid == null) ? 0 : sid.hashCode());
		return result;
	}
	
    /**
     * Initializes the parts of the SID.
     */
    private void initParts() {
        // The flag is set before parsing, so a failed parse is not retried and leaves the
        // remaining parts null.
        if (partsInitialized == false) {
            partsInitialized = true;
            try {
                if (sid != null) {
                    int idx = 0;
                    // StringTokenizer skips empty tokens, so "S-1--5" splits the same as "S-1-5".
                    StringTokenizer parser = new StringTokenizer(sid, "-");
                    while (parser.hasMoreTokens()) {
                        idx++;
                        String token = parser.nextToken();
                        if (idx == 1) {
                            // skip S
                        } else if (idx == 2) {
                            revision = token;
                        } else if (idx == 3) {
                            identifierAuthority = token;
                        } else if (!parser.hasMoreTokens()) {
                            relativeIdentifier = token;
                        } else {
                            if (domainIdentifier == null) {
                                domainIdentifier = token;
                                domainIdentifierLength = 1;
                            } else {
                                domainIdentifier += "-" + token;
                                domainIdentifierLength++;
                            }
                        }
                    }
                }
            } catch (Exception e) { }
        }
    }

    /**
     * Indicates if this is a well-known built-in SID (S-1-5-32).
     * 
     * @return true if it is a well-known built-in SID;
     *         false if not a well-known built-in SID.
     */
    public boolean isBuiltIn() {
        // Only the domain part is checked, not the authority. Any SID whose single domain
        // sub-authority is "32" counts.
        return (Objects.equals(getDomainIdentifier(), "32"));
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The fields below are read directly, so they must be parsed first.
        initParts();
        String desc = "SID: " + sid;
        if (revision != null) {
            desc += ", Rev: " + revision;
        }
        if (identifierAuthority != null) {
            desc += ", IA: " + identifierAuthority;
        }
        if (domainIdentifier != null) {
            desc += ", Domain: " + domainIdentifier + " (" + domainIdentifierLength + " parts)";
        }
        if (relativeIdentifier != null) {
            desc += ", Relative: " + relativeIdentifier;
        }
        return desc;
    }
    
    /**
     * If this is a well known SID, then determine the type
     * 
     * @return the type or null if unknown
     */
    public String getType ()
    {
        try
        {
            if (sid == null) return null;
            for (Map.Entry<Pattern, String> entry : sidTypes.entrySet())
            {
                if (entry.getKey().matcher(sid).matches())
                {
                    return entry.getValue();
                }
            }
        }
        catch (Exception e)
        {
        }
        return null;
    }
}
