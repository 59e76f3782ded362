/*
 * Properties holding cache metadata, namely a creation timestamp stored under "created" in the
 * format from ModelUtil.getDateFormat().
 */
package com.fennerix.discovery.cache;

import com.fennerix.model.ModelUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;

public class CacheProperties extends Properties{
	private static final long serialVersionUID = 1853704606602161044L;
	
	public CacheProperties() {
		
	}
	
	public CacheProperties(InputStream input)throws IOException {
		load(input);
	}

	public Date getCreated() {
		String value = getProperty("created");

		// Returns null both when the key is absent and when the value does not parse; a parse
		// error is only printed.
		if (value == null) {
			return null;
		} else {
			try {
				return ModelUtil.getDateFormat().parse(value);
			} catch (ParseException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	public void setCreated(Date date) {
		setProperty("created", ModelUtil.getDateFormat().format(date));
	}
}
