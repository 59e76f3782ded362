/*
 * Declares one callback that receives a TranslateContext together with a bean of type T.
 */
package com.fennerix.discovery.probe.vmm;

public interface InitElement<T> {
	public void init(TranslateContext translateContext, T bean);
}
