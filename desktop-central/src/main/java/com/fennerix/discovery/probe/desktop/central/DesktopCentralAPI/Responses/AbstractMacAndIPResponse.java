/*
 * Turns the raw MAC and IP strings that a subclass supplies into validated Optional values. Each
 * getter re-reads the raw string through ResponseHelper.toOptString, then checks it with the
 * shared MAC or IP validator, and returns empty when nothing passes.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses;

import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.ResponseHelper;
import com.fennerix.validation.ip.IPAddressValidator;
import com.fennerix.validation.mac.MACAddressValidator;

import java.util.Optional;

public abstract class AbstractMacAndIPResponse {

	protected abstract String getMACAdress();
	protected abstract String getIPAdresses();
	
	public Optional<String> getMacAddress(){
		Optional<String> oMAC = ResponseHelper.toOptString(getMACAdress());
		if(oMAC.isPresent() && MACAddressValidator.get().isValidMAC(oMAC.get())) {
			return oMAC;
		}
		return Optional.empty();
	}
	
	public Optional<String> getIpv6Address(){
		Optional<String> oIPs = ResponseHelper.toOptString(getIPAdresses());
		if(oIPs.isPresent()) {
			for (String ip : oIPs.get().split(", ")) {
				if(IPAddressValidator.get().isValidAddressIPv6(ip)) {
					return Optional.ofNullable(ip);
				}
			}
		}
		return Optional.empty();
	}
	
	public Optional<String> getIpv4Address(){
		Optional<String> oIPs = ResponseHelper.toOptString(getIPAdresses());
		if(oIPs.isPresent()) {
			for (String ip : oIPs.get().split(", ")) {
				if(IPAddressValidator.get().isValidAddressIPv4(ip)) {
					return Optional.ofNullable(ip);
				}
			}
		}
		return Optional.empty();
	}
	
	
	
}
