/*
 * One page of a user listing read by Jackson, skipping unknown properties; getObjects returns the
 * users array for the paged base class, or a new empty array when none were given.
 */
package com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class UsersGetResponsePage extends AbstractPagedGetResponse<User>
{
    private User[] users;

    @JsonGetter("users")
    public User[] getUsers()
    {
        if( this.users == null )
        {
            return new User[0];
        }
        return this.users;
    }

    @Override
    public User[] getObjects() {
        return getUsers();
    }
}
