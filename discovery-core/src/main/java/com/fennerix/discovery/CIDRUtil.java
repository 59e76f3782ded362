package com.fennerix.discovery;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CIDRUtil {
		
	public static TargetRange cidrToRange(String cidr) throws IllegalArgumentException, UnknownHostException {
		if (cidr == null || !cidr.contains("/")) {
			throw new IllegalArgumentException("Invalid CIDR notation: " + cidr);
		}

		int slashIdx = cidr.indexOf("/");
		String addressStr = cidr.substring(0, slashIdx);
		String maskStr = cidr.substring(slashIdx+1);
		
		InetAddress addr = InetAddress.getByName(addressStr);
		Integer cidrPrefix = Integer.parseInt(maskStr);

		int ipAddrLength = 4;
		ByteBuffer maskBuffer = ByteBuffer.allocate(ipAddrLength).putInt(-1);
		if (addr.getAddress().length == 16) {
			ipAddrLength = 16;
			maskBuffer = ByteBuffer.allocate(ipAddrLength).putLong(-1).putLong(-1);
		}

		BigInteger targetMask = new BigInteger(1, maskBuffer.array()).not().shiftRight(cidrPrefix);
		ByteBuffer addrBuffer = ByteBuffer.wrap(addr.getAddress());
		BigInteger startIp = new BigInteger(1, addrBuffer.array()).and(targetMask);
		BigInteger endIp = startIp.add(targetMask.not());

		byte[] startIpArr = toBytes(startIp.toByteArray(), ipAddrLength);
		byte[] endIpArr = toBytes(endIp.toByteArray(), ipAddrLength);

		InetAddress startAddress = InetAddress.getByAddress(startIpArr);
		InetAddress endAddress = InetAddress.getByAddress(endIpArr);
		
		return new TargetRange(startAddress.getHostAddress(), endAddress.getHostAddress(), true);
	}
	
	private static byte[] toBytes(byte[] array, int targetSize) {
		int counter = 0;
		List<Byte> newArr = new ArrayList<Byte>();
		// Copies at most targetSize bytes from the low end, which drops any extra leading bytes.
		while (counter < targetSize && (array.length - 1 - counter >= 0)) {
			newArr.add(0, array[array.length - 1 - counter]);
			counter++;
		}

		int size = newArr.size();
		// Left-pads with zeros when the value had fewer bytes than the address length.
		for (int i = 0; i < (targetSize - size); i++) {

			newArr.add(0, (byte) 0);
		}

		byte[] ret = new byte[newArr.size()];
		for (int i = 0; i < newArr.size(); i++) {
			ret[i] = newArr.get(i);
		}
		return ret;
	}

}
