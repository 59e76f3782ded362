/*
 * Stores compressed files for one probe, target and identifier under the folder chain
 * global/discovery/probes/<probe simple class name> of a project folder. Objects go through
 * XmlUtil and ZSTD compression via saveXml and loadXml, while raw streams use save and load; the
 * two pairs build file names differently, so a file written by one pair is not found by the other.
 */
package com.fennerix.discovery;

import com.fennerix.compression.Compressor;
import com.fennerix.compression.CompressorBuilder;
import com.fennerix.compression.Decompressor;
import com.fennerix.compression.Level;
import com.fennerix.compression.Type;
import com.fennerix.util.xml.XmlUtil;
import com.fennerix.vfs.IFile;
import com.fennerix.vfs.IFolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helps to store a simple blob under an identifier related to a request/target.
 */
public class ProbeStorage {

	/**
	 * Maps a class name to a class when loading XML.
	 */
	public static class XmlClassAlias {
		private final String className;
		/**
		 * Used only by loadXml, which registers each alias with XmlUtil before reading.
		 */
		private final Class<?> cls;

		public XmlClassAlias(String className, Class<?> cls) {
			this.className = className;
			this.cls = cls;
		}
	}

	private final IFolder probeFolder;
	private final Target target;
	private final String identifier;
	private final Compressor compressor;
	private final Decompressor decompressor;

	public ProbeStorage(IFolder projectFolder, Target target, Probe probe, String identifier) {
		this.target = target;
		this.identifier = identifier;
		this.compressor = CompressorBuilder.getCompressor(Type.ZSTD, Level.NORMAL);
		this.decompressor = CompressorBuilder.getDecompressor(Type.ZSTD);
		IFolder globalFolder = projectFolder.getFolder("global", true);
		IFolder discoveryFolder = globalFolder.getFolder("discovery", true);
		IFolder probesFolder = discoveryFolder.getFolder("probes", true);
		probeFolder = probesFolder.getFolder(probe.getClass().getSimpleName(), true);
	}

	private String getXmlFileName(String fileNamePart) {
		return (target.getAddress() + "_" + identifier + "_" + fileNamePart + ".xml.zstd")
			.replaceAll("[^A-Za-z0-9\\._-]{1}", "_");
	}

	public void saveXml(Object data, String fileNamePart) throws IOException {
		IFile file = probeFolder.getFile(getXmlFileName(fileNamePart));
		// An existing file is reused; newFile is called only when the name is absent.
		if (file == null) {
			file = probeFolder.newFile(getXmlFileName(fileNamePart));
		}
		XmlUtil xmlUtil = new XmlUtil(data.getClass().getClassLoader());
		try (OutputStream os = compressor.getCompressionOutputStream(file.write(), -1L)){
			xmlUtil.writeToStream(data, os);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T loadXml(Class<T> clazz, String fileNamePart, XmlClassAlias... classAlias) throws IOException {
		IFile file = probeFolder.getFile(getXmlFileName(fileNamePart));
		if (file == null) {
			return null;
		}
		XmlUtil xmlUtil = new XmlUtil(clazz.getClassLoader());
		if (classAlias != null && classAlias.length > 0) {
			for (XmlClassAlias alias : classAlias) {
				xmlUtil.setAlias(alias.className, alias.cls);
			}
		}
		try (InputStream is = decompressor.getDecompressionInputStream(file.read())) {
			return xmlUtil.readFromStream(clazz, is);
		}
	}

	/**
	 * Uses the simple-name scheme, so it reports dates only for files written by save, not by
	 * saveXml; null when the file is absent.
	 */
	public Long modifyDate(String fileNamePart) {
		String fileName = getSimpleFileName(fileNamePart);
		IFile file = probeFolder.getFile(fileName);
		if (file == null) {
			return null;
		}
		return file.getLastModified();
	}

	private String getSimpleFileName(String fileNamePart) {
		// The part comes first here: part data with identifier s1 gives data_s1.zstd.
		return  (fileNamePart + "_" + identifier + ".zstd")
				.replaceAll("[^A-Za-z0-9\\._-]{1}", "_");
	}

	public void save(InputStream inputStream, String fileNamePart) throws IOException {
		String fileName = getSimpleFileName(fileNamePart);
		IFile file = probeFolder.getFile(fileName);
		if (file == null) {
			file = probeFolder.newFile(fileName);
		}
		try (OutputStream os = compressor.getCompressionOutputStream(file.write(), -1)) {
			byte[] buffer = new byte[128 * 1024];
			int len = -1;
			// The loop ends when read returns -1; the input stream is left open for the caller to
			// close.
			while ((len = inputStream.read(buffer)) > 0) {
				os.write(buffer, 0, len);
			}
			os.flush();
		}
	}

	/**
	 * Returns null when nothing was saved under this name; otherwise the caller owns and must
	 * close the returned decompressing stream.
	 */
	public InputStream load(String fileNamePart) throws IOException {
		String fileName = getSimpleFileName(fileNamePart);
		IFile file = probeFolder.getFile(fileName);
		if (file != null) {
			return decompressor.getDecompressionInputStream(file.read());
		}
		return null;
	}

}
