/*
 * Binds a paged customer reply: the customers array becomes the page's values, next to the total,
 * limit and page counters it inherits.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Customers;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Page;

public class CustomerPage extends Page<Customer>{
	
	@JsonProperty("customers") private Customer[] customers;

	@Override
	public Customer[] getValues() {
		return customers;
	}

	

}
