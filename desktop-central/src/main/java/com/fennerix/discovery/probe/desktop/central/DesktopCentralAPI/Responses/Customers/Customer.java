/*
 * Models one entry of a customer page's customers list, bound field by field from snake_case JSON
 * keys. Most text fields are returned as Optional through ResponseHelper.toOptString. The name,
 * email, ids, times and logo flag come back as stored, so their callers must handle null or
 * default values themselves.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Customers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.ResponseHelper;

import java.util.Optional;

/**
 * Unknown keys in a customer record are skipped, so new fields in the reply do not make reading
 * fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Customer {
	
	/**
	 * The times are primitive longs, so a record without the key reads as 0, not as absent.
	 */
	@JsonProperty("updated_time") private long updatedTime;
	@JsonProperty("country") private String country;
	@JsonProperty("added_time") private long addedTime;
	@JsonProperty("city") private String city;
	@JsonProperty("customer_logo_path") private String customerLogoPath;
	@JsonProperty("description") private String description;
	/**
	 * A missing is_custom_logo_enable key leaves this primitive at false.
	 */
	@JsonProperty("is_custom_logo_enable") private boolean isCustomLogoEnable;
	@JsonProperty("web_url") private String webUrl;
	@JsonProperty("street") private String street;
	@JsonProperty("postalcode") private String postalcode;
	@JsonProperty("customer_email") private String customerEmail;
	@JsonProperty("company_name") private String companyName;
    @JsonProperty("door_no") private String doorNo;
	@JsonProperty("customer_name") private String customerName;
	@JsonProperty("state") private String state;	
	@JsonProperty("landline") private String landline;
   /**
    * Also a primitive long, so a record without customer_id gets 0, which callers cannot tell
    * apart from a real id of 0.
    */
   @JsonProperty("customer_id") private long customerId;
	@JsonProperty("landmark") private String landmark;
	@JsonProperty("fax") private String fax;
	
	public long getUpdatedTime() {
		return updatedTime;
	}
	/**
	 * Each Optional getter wraps the field again on every call; nothing is cached between calls.
	 */
	public Optional<String> getCountry() {
		return ResponseHelper.toOptString(country);
	}
	
	public long getAddedTime() {
		return addedTime;
	}
	public Optional<String> getCity() {
		return ResponseHelper.toOptString(city);
	}

	public Optional<String> getCustomerLogoPath() {
		return ResponseHelper.toOptString(customerLogoPath);
	}
	public Optional<String> getDescription() {
		return ResponseHelper.toOptString(description);
	}
	public boolean getIsCustomLogoEnable() {
		return isCustomLogoEnable;
	}
	public Optional<String> getWebUrl() {
		return ResponseHelper.toOptString(webUrl);
	}
	public Optional<String> getStreet() {
		return ResponseHelper.toOptString(street);
	}
	public Optional<String> getPostalcode() {
		return ResponseHelper.toOptString(postalcode);
	}
	/**
	 * Unlike most text getters, this returns the raw field, which is null when customer_email is
	 * missing.
	 */
	public String getCustomerEmail() {
		return customerEmail;
	}
	public Optional<String> getCompanyName() {
		return ResponseHelper.toOptString(companyName);
	}
	public Optional<String> getDoorNo() {
		return ResponseHelper.toOptString(doorNo);
	}
	/**
	 * Also raw: a missing customer_name gives null here, not an empty Optional.
	 */
	public String getCustomerName() {
		return customerName;
	}
	public Optional<String> getState() {
		return ResponseHelper.toOptString(state);
	}
	public Optional<String> getLandline() {
		return ResponseHelper.toOptString(landline);
	}
	public long getCustomerId() {
		return customerId;
	}
	public Optional<String> getLandmark() {
		return ResponseHelper.toOptString(landmark);
	}
	public Optional<String> getFax() {
		return ResponseHelper.toOptString(fax);
	}

	
	

	
	

}
