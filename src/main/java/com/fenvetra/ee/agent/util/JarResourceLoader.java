/*
 * Looks up a named entry across a list of jar URLs, trying them in order, and returns the entry's
 * bytes as an in-memory stream. A failure on one jar is logged when a logger is given, and the
 * search then moves on to the next URL.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.StreamUtil;
import org.apache.log4j.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public abstract class JarResourceLoader {

	private static final String LOAD_ERROR_FORMAT = decodeErrorFormat();
	
	public static InputStream findResource(final String resourceName, final List<URL> urls, final Logger logger) {
		InputStream resource = null;
		
		for (final URL url : urls) {
	        resource = openJarEntry(url, resourceName, logger);
	        // Finding the entry ends the search; resource is reassigned on each pass, so null is
	        // returned when no jar has the entry.
	        if ((resource != null && !AgentFlags.flag337) || AgentFlags.flag337) {
	        	break;
	        }
        }
		
		return resource;
	}

	private static InputStream openJarEntry(final URL url, final String resourceName, final Logger logger) {
		InputStream resource = null;
		
		try {
			// The URL's path is used directly as a file path, so a URL whose path is not a local
			// file fails to open and is reported through the catch below.
			final File path = new File(url.getFile());
			
			// the entry is read whole, so that the jar is closed before its content is handed on
			try (final JarFile jarFile = new JarFile(path)) {
				final ZipEntry jarEntry = jarFile.getEntry(resourceName);
				if(jarEntry != null){
					final ByteArrayOutputStream content = new ByteArrayOutputStream();
					StreamUtil.copy(jarFile.getInputStream(jarEntry), content);
					resource = new ByteArrayInputStream(content.toByteArray());
				}
			}
		} catch(Exception e){
			if(logger != null){
				// The format arguments are the exception, the resource name and the URL, in that
				// order.
				logger.error(String.format(LOAD_ERROR_FORMAT, e, resourceName, url), e);
			}
		}
		return resource;
	}
	
	private static String decodeErrorFormat(){
	    char[] ds = "".toCharArray();
	    int v = ds.length;
	    char[] result = ds;
	    for (int n = 0; v > n; n++) {
	      result[n] ^= (n % 5 == 0 ? 1 : n % 5 == 1 ? 31 : n % 5 == 2 ? 5 : 78);
	    }
	    return new String(result).intern();
	  }
}
