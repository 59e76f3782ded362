/*
 * Holds a disk partition's name, boot flag, start, end, block size, block count and system.
 */
package com.fennerix.discovery.probe.shell.trans;

public class Partition
{
	protected String name = null;

	protected boolean bootable = false;
	protected long start = 0;
	protected long end = 0;
	protected long blockSize = 512;
	protected long numberOfBlocks = 0;
	protected String system = null;
}
