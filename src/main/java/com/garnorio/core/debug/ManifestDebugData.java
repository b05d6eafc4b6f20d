/*
 * Shows servlet container information and the lines of the web application's manifest, reached
 * through the current request's session and servlet context.
 */
package com.garnorio.core.debug;

import com.garnorio.core.util.WebUtil;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.springframework.util.Assert;

public class ManifestDebugData extends AbstractDebugData {

	private static final String MANIFEST_PATH = "/META-INF/MANIFEST.MF";

	public ManifestDebugData() {
		super("manifest", "Manifest", "content of war's manifest file");
	}

	@Override
	public List<String> getDebugContent() {
		List<String> list = Lists.newArrayList();
		try {
			// Any IllegalStateException in this block, including from the two Assert.state checks,
			// yields a single fallback line instead of the page.
			HttpServletRequest request = WebUtil.getCurrentRequest();
			HttpSession session = request.getSession();
			Assert.state(session != null, "Could not find current session via RequestContextHolder");
			ServletContext context = session.getServletContext();
			Assert.state(context != null, "Could not find current Servlet Context via RequestContextHolder");

			list.addAll(getServletContextData(context));
		} catch (IllegalStateException e) {
			list.add("Could not get current request");
		}
		return list;
	}

	private List<String> getServletContextData(ServletContext context) {
		List<String> list = Lists.newArrayList();
		// Joins major and minor versions, e.g. 3.1 for major 3 and minor 1.
		list.add("serverInfo: " + context.getServerInfo());
		list.add("servletVersion: " + context.getMajorVersion() + "." + context.getMinorVersion());
		list.add("");

		// The path is relative to the web application root; a missing file gives null rather than
		// an exception, handled below.
		InputStream is = context.getResourceAsStream(MANIFEST_PATH);
		if (is == null) {
			list.add("could not find manifest file " + MANIFEST_PATH);
		} else {
			SimpleTitleFormatter.addTitle(list, "Content");

			try {
				// The stream is closed after reading, whether or not reading succeeds.
				list.addAll(IOUtils.readLines(is));
			} catch (UncheckedIOException e) {
				// A read failure leaves the Content title followed by this message.
				list.add("could not read manifest file " + MANIFEST_PATH);
			} finally {
				IOUtils.closeQuietly(is);
			}
		}

		return list;
	}
}
