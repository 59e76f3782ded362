package com.fennerix.discovery.scan.ping;

import com.fennerix.discovery.Target;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class PingScanner implements Callable<Target> {

	private Logger log = Logger.getLogger(getClass());
	private Target target;
	private int timeout;
	private InetAddress address;

	/**
	 * The name is resolved here, so an unknown host fails when the task is built, not in the pool.
	 */
	public PingScanner(Target target, int timeout) throws UnknownHostException {
		this.target = new Target(target.getAddress());
		this.timeout = timeout;
		this.address = InetAddress.getByName(target.getAddress());
	}

	@Override
	public Target call() {
		try {
			// Unreachable hosts yield null; only I/O errors are logged.
			if (address.isReachable(timeout)) {
				return target;
			} else {
				return null;
			}
		} catch (UnknownHostException e) {
			return null;
		} catch (IOException e) {
			log.error("Network error.", e);
			return null;
		}
	}

}
