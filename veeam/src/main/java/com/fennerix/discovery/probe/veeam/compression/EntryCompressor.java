/*
 * Packs strings into single-entry ZIP archives of their UTF-8 bytes and unpacks them back to
 * strings. compress stores the original byte count in a CompressedEntry alongside the archive
 * bytes. decompress reads the archive's first entry back and uses that count to size its output.
 * Static counters track the total input and output bytes, the call count and the time spent, and
 * are logged periodically at debug level.
 */
package com.fennerix.discovery.probe.veeam.compression;

import com.fennerix.logging.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class EntryCompressor
{
  /**
   * These are running totals: decomp sums the uncompressed input bytes and comp sums the archive
   * bytes, so the logged pair reads input -> output.
   */
  private static long numComp = 0L;
  private static long decomp = 0L;
  private static long comp = 0L;
  private static long lastPrint = 0L;
  private static long timeSpentCompressing = 0L;
  // shared read buffer; only used inside the synchronized decompress
  private static byte[] buffer = new byte[131072];

  public static CompressedEntry compress(String in) throws UnsupportedEncodingException, IOException { if (in == null) {
      return null;
    }
    numComp += 1L;

    // Logs only on every 25th call, and only if more than 30 seconds have passed since the last
    // log: call 50 arriving 40 seconds later logs, call 51 does not.
    if (numComp % 25L == 0L) {
      if (System.currentTimeMillis() - lastPrint > 30000L) {
        lastPrint = System.currentTimeMillis();
        LoggerFactory.getLogger(EntryCompressor.class)
          .debug("Compression stats: " + decomp + " -> " + comp + " (#" + numComp + ") (" + timeSpentCompressing + " ms)");
      }
    }

    long startTime = System.currentTimeMillis();
    try {
      byte[] uncomp = in.getBytes("UTF-8");
      return new CompressedEntry(compressData(uncomp), uncomp.length);
    } finally {
      // Runs even when encoding or zipping throws, so failed attempts still count toward the
      // timing.
      timeSpentCompressing += System.currentTimeMillis() - startTime;
    }
  }

  private static byte[] compressData(byte[] uncomp) throws UnsupportedEncodingException, IOException
  {
    decomp += uncomp.length;
    ByteArrayOutputStream baos = new ByteArrayOutputStream(32768);
    try (ZipOutputStream zos = new ZipOutputStream(baos, Charset.forName("UTF-8"))) {
      // Level 1 favours speed over compression ratio.
      zos.setLevel(1);
      zos.putNextEntry(new ZipEntry("data"));
      zos.write(uncomp);
      zos.finish();
      zos.flush();
    }
    byte[] data = baos.toByteArray();
    comp += data.length;
    return data;
  }

  public static synchronized String decompress(CompressedEntry entry) throws IOException
  {
    if (entry == null) {
      return null;
    }
    try (ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(entry.compressedData), Charset.forName("UTF-8")))
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream(entry.getDecompressedSize());
      int noBytesRead = 0;

      zipIn.getNextEntry();
      // read returns -1 at the end of the entry, which ends the loop.
      while ((noBytesRead = zipIn.read(buffer)) > 0) {
        baos.write(buffer, 0, noBytesRead);
      }

      return baos.toString("UTF-8");
    }
  }

  public static class CompressedEntry
  {
    private final int decompressedSize;
    final byte[] compressedData;

    public CompressedEntry(byte[] inData, int uncompressedSize)
    {
      this.compressedData = inData;
      this.decompressedSize = uncompressedSize;
    }

    public int getCompressedSize()
    {
      // Reports 0 rather than throwing when no data was given.
      return this.compressedData != null ? this.compressedData.length : 0;
    }

    public int getDecompressedSize()
    {
      return this.decompressedSize;
    }
  }
}
