/*
 * Wraps the reply to a single-user lookup; getUser yields an empty Optional when the "user"
 * property is absent or null, and unknown properties are skipped.
 */
package com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Optional;

@JsonIgnoreProperties(ignoreUnknown= true)
public class UserGetResponse extends AbstractGetResponse
{
    private User user;

    @JsonGetter("user")
    public Optional<User> getUser()
    {
        return Optional.ofNullable(this.user);
    }
}
