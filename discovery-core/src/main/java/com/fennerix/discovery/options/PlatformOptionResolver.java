/*
 * Resolves the effective default for an option definition from a platform descriptor, and compares
 * options against that default or against each other by identity and value.
 */
package com.fennerix.discovery.options;

import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.cred.PlatformDescriptor;

import java.util.Objects;

public class PlatformOptionResolver {

  private final PlatformDescriptor platformDescriptor;

  public PlatformOptionResolver(PlatformDescriptor platformDescriptor) {
    this.platformDescriptor = platformDescriptor;
  }

  public <T> Option<T> getOptionValue(OptionDef<T> optionDef) {
    Option<T> option = null;
    for (OptionDef<?> pOption : platformDescriptor.getOptions()) {
      // Stops at the first id match even if its default is null; the definition's own default is
      // then used, and null is returned when neither has one.
      if (pOption.getId().equals(optionDef.getId())) {
        if (pOption.getDefaultValue() != null) {
          option = (Option<T>) pOption.option();
        }
        break;
      }
    }
    if (option == null && optionDef.getDefaultValue() != null) {
      option = optionDef.option();
    }
    return option;
  }

  public <T> boolean sameAsDefault(Option<T> option) {
    if (option == null) {
      return true;
    }

    // A null default never equals the non-null option here, so the option counts as customised and
    // getValue is never called on the null default.
    Option<T> defaultOption = getOptionValue(option.getDefinition());

    if (Objects.equals(option, defaultOption) && Objects.equals(option.getValue(), defaultOption.getValue())) {
      return true;
    }

    return false;
  }

  public boolean same(Option<?> a, Option<?> b) {
    if (!Objects.equals(a, b)) {
      return false;
    }

    if (a == null && b != null) {
      return false;
    }
    if (b == null && a != null) {
      return false;
    }
    if (a == null) {
      return true;
    }

    return Objects.equals(a.getValue(), b.getValue());
  }
}
