/*
 * One page of users listed for a group, plus the group's name; getObjects gives the paged base
 * class the users array, which is empty rather than null when the reply has none.
 */
package com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes;

import com.fasterxml.jackson.annotation.JsonGetter;

public class UsersByGroupGetResonsePage extends AbstractPagedGetResponse<User>
{
    private String groupName;
    private User[] users;

    @JsonGetter("groupName")
    public String getGroupName()
    {
        return this.groupName;
    }

    @JsonGetter("users")
    public User[] getUsers()
    {
        if(this.users == null)
            return new User[0];
        return this.users;
    }

    @Override
    public User[] getObjects() {
        return getUsers();
    }


}
