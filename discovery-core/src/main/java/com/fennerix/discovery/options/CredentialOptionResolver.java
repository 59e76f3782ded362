/*
 * Resolves option values by first looking in the credential's own options, and only then falling
 * back to the platform and definition defaults of the parent resolver.
 */
package com.fennerix.discovery.options;

import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.cred.PlatformDescriptor;

import java.util.Set;

public class CredentialOptionResolver extends PlatformOptionResolver {
  private final Set<Option<?>> credentialOptions;

  public CredentialOptionResolver(PlatformDescriptor platformDescriptor, Set<Option<?>> credentialOptions) {
    super(platformDescriptor);
    this.credentialOptions = credentialOptions;
  }

  @Override
  public <T> Option<T> getOptionValue(OptionDef<T> optionDef) {
    // A null set means no credential overrides; the first option whose definition id matches wins.
    if (credentialOptions != null) {
      for (Option<?> option : credentialOptions) {
        if (option.getDefinition().getId().equals(optionDef.getId())) {
          return (Option<T>) option;
        }
      }
    }
    return super.getOptionValue(optionDef);
  }
}
