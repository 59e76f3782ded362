/*
 * Holds one user record read from API JSON by Jackson, skipping unknown properties and
 * "adminRoles". Fields that may be missing come back wrapped in Optional, groups never come back
 * as null, and getFullName joins the two name parts.
 */
package com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Optional;

@JsonIgnoreProperties(ignoreUnknown=true, value={"adminRoles"})
public class User
{
    private String country;
    private String domain;
    private String email;
    private String firstname;
    private String lastname;
    private String[] groups;
    private String id;
    private UserStatus status;
    private UserType type;
    private String username;

    public String getCountry()
    {
        return this.country;
    }

    @JsonGetter("domain")
    public String getDomain()
    {
        return this.domain;
    }

    @JsonGetter("email")
    public String getEmail()
    {
        return this.email;
    }

    @JsonGetter("firstname")
    public Optional<String> getFirstname()
    {
        // A missing or null firstname gives an empty Optional rather than null.
        return Optional.ofNullable(this.firstname);
    }

    @JsonGetter("lastname")
    public Optional<String> getLastname()
    {
        return Optional.ofNullable(this.lastname);
    }

    // Returns a fresh empty array when no groups were given; otherwise it returns the stored array
    // itself, so a caller's changes show in this object.
    @JsonGetter("groups")
    public String[] getGroups()
    {
        if( this.groups == null )
        {
            return new String[0];
        }
        return this.groups;
    }


    @JsonGetter("id")
    public Optional<String> getId()
    {
        return Optional.ofNullable(this.id);
    }

    @JsonGetter("status")
    public UserStatus getStatus()
    {
        return this.status;
    }

    @JsonGetter("type")
    public UserType getType()
    {
        return this.type;
    }

    @JsonGetter("username") 
    public String getUsername()
    {
        return this.username;
    }

    /* Concatenates the user's firstname and lastname fields */
    public Optional<String> getFullName()
    {
        Optional<String> first = this.getFirstname();
        Optional<String> last = this.getLastname();
        // full stays null until a part is found, which lets the last name choose between being
        // appended after a space and standing alone: first "Ann" and last "Lee" give "Ann Lee",
        // only "Lee" gives "Lee", and neither gives an empty Optional.
        String full = null; 
        if( first.isPresent() )
        {
            full = first.get();
        }
        if( last.isPresent() )
        {
            if( full != null ) 
            {
                full = full + " " + last.get();
            }
            else
            {
                full = last.get();
            }
        }
        return Optional.ofNullable(full);
    }
}
