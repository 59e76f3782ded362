/*
 * Read access to a credential entry's ID, credential and per-platform settings, with a default
 * lookup of one option through getPlatform.
 */
package com.fennerix.discovery.scope;

import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.cred.Credential;

public interface GenericCredentialEntry    {

    long getId();

    Credential getCredential();

    PlatformEntry getPlatform(String string);

    /**
     *     Return a configured option for a given platform.
     * @param platform
     * @param option
     * @return <code>null</code> if not configured
     */
    default <T> Option<T> getOption(String platform, OptionDef<T> option) {
        // Scans the platform's options for an equal definition; the cast to Option<T> is unchecked
        // and assumes that definition carries T. A missing platform or option yields null.
        PlatformEntry pe = this.getPlatform(platform);
        if (pe != null) {
            for (Option<?> op : pe.getOptions()) {
                if (op.getDefinition().equals(option)) {
                    @SuppressWarnings("unchecked")
                    Option<T> o = (Option<T>) op;
                    return o;
                }
            }
        }
        return null;
    }


}
