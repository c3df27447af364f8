/*
 * Tests for BeanLoaderContext that refresh it the way ContextLoader does, against the example web
 * app under catalina.home. They check the config locations it resolves, whether scanning leaves
 * files open, and how bean XML is ordered by file name. They also check what ContextUtil reports
 * afterwards, which the tests expect to come from the context refreshed most recently.
 */
package com.hp.idc.context;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.idc.context.util.ContextUtil;

import java.io.File;

import org.junit.Test;
import org.springframework.mock.web.MockServletContext;

/**
 * 按ContextLoader的方式刷新BeanLoaderContext；
 * 示例工程在${catalina.home}/webapps/example，其WEB-INF/lib/com.hp.idc.context.jar含示例模块的bean xml
 */
public class BeanLoaderContextTest {

	/**
	 * If catalina.home is unset, string concatenation makes this path start with "null".
	 */
	private static final String APP = System.getProperty("catalina.home") + "/webapps/example";

	/**
	 * Each call builds a new context rooted at file:APP, so later ContextUtil lookups should see
	 * this instance.
	 */
	private BeanLoaderContext refresh(String location) {
		BeanLoaderContext context = new BeanLoaderContext();
		context.setServletContext(new MockServletContext("file:" + APP));
		context.setConfigLocation(location);
		context.refresh();
		return context;
	}

	@Test
	public void jarBeanFilesFollowConfiguredOnesSortedByFileName() {
		String[] locations = refresh("/WEB-INF/applicationContext.xml").getConfigLocations();
		assertEquals(3, locations.length);
		assertEquals("/WEB-INF/applicationContext.xml", locations[0]);
		assertTrue(locations[1].endsWith("com.hp.idc.context.jar!/META-INF/a-beans.xml"));
		assertTrue(locations[2].endsWith("com.hp.idc.context.jar!/META-INF/z-bean.xml"));
		// With an empty location, only the two jar bean files are expected, and a-beans.xml comes
		// first.
		locations = refresh("").getConfigLocations();
		assertEquals(2, locations.length);
		assertTrue(locations[0].endsWith("/a-beans.xml"));
	}

	@Test
	public void scanClosesTheFilesItOpens() {
		// Works only where /proc exists; equal entry counts before and after the scan mean no
		// descriptor stayed open.
		File fd = new File("/proc/self/fd");
		int open = fd.list().length;
		new BeanLoaderContext().findAllBeanXml();
		assertEquals(open, fd.list().length);
	}

	@Test
	public void sortsByFileNameNotJarPath() {
		String[] xmlFiles = { "/WEB-INF/b.xml", "jar:file:/a.jar!/META-INF/z-bean.xml", "jar:file:/b.jar!/META-INF/a-beans.xml" };
		// Index 1 keeps the configured entry first. Names after the last slash decide the order,
		// so a-beans.xml from b.jar precedes z-bean.xml from a.jar.
		new BeanLoaderContext().sortXml(xmlFiles, 1);
		assertArrayEquals(new String[] { "/WEB-INF/b.xml", "jar:file:/b.jar!/META-INF/a-beans.xml", "jar:file:/a.jar!/META-INF/z-bean.xml" }, xmlFiles);
	}

	@Test
	public void readsSystemPropertiesOfTheWebApp() {
		refresh("/WEB-INF/applicationContext.xml");
		assertEquals("hello from system.properties", ContextUtil.getProperty("greeting"));
		// An absent key yields the supplied default.
		assertEquals("default", ContextUtil.getProperty("missing", "default"));
	}

	@Test
	public void beansComeFromTheContextJustRefreshed() {
		refresh("/WEB-INF/applicationContext.xml");
		assertArrayEquals(new String[] { "configured", "alpha", "zulu" }, ContextUtil.getAllBeans());
		assertEquals("from z-bean.xml", ContextUtil.getBean("zulu"));
		refresh("");
		assertArrayEquals(new String[] { "alpha", "zulu" }, ContextUtil.getAllBeans());
	}

	@Test
	public void pathsOfTheDeployedWebApp() {
		refresh("/WEB-INF/applicationContext.xml");
		assertEquals(APP, ContextUtil.getContextPath());
		assertEquals("/example", ContextUtil.getWebContextPath());
	}

	@Test
	public void readsLocationOutsideWebInfFromFileSystem() {
		// An absolute path outside WEB-INF must be read from the file system.
		assertEquals("from WEB-INF/applicationContext.xml", refresh(APP + "/WEB-INF/applicationContext.xml").getBean("configured"));
	}
}
