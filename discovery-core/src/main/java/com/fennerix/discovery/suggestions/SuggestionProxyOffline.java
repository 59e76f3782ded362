/*
 * A proxy suggestion subtype with no members of its own, told apart only by its type.
 */
package com.fennerix.discovery.suggestions;

public interface SuggestionProxyOffline extends SuggestionProxy {

}
