/*
 * Work unit TranslateRunner runs once all its requirements exist.
 */
package com.fennerix.discovery.probe.shell;

import java.util.Collection;

public interface Translator {
	public Collection<? extends Require> getRequirements();
	public void run(Shell shell, TranslateContext ctx);
}
