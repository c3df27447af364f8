package com.hp.idc.context;

import com.hp.idc.context.util.ContextUtil;

import java.io.FileInputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.httpclient.util.URIUtil;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * <p>
 * 自动加载jar中的bean配置
 * 1. 找到发布web工程的路径
 * 2. 找到classpath中包含META-INF的jar包
 * 3. 收集jar中所有META-INF/*bean*.xml文件
 * 4. 已配置的位置保持在前，jar中的xml按文件名排序后追加
 */

public class BeanLoaderContext extends XmlWebApplicationContext {

	private static String JAR_FILE = "/WEB-INF/lib/com.hp.idc.context.jar";
	/**
	 * Keys are jar URL strings that also serve as config locations; the map is filled in
	 * setConfigLocations and read in getResourceByPath.
	 */
	private Map<String, UrlResource> autoConfig;

	public BeanLoaderContext(){
		// Registers this context as the one ContextUtil.getBean and getAllBeans query.
		ContextUtil.current = this ;
	}
	public Map<String, UrlResource> findAllBeanXml(){
		Map<String, UrlResource> xmlMap = new HashMap<String, UrlResource>();
		PathMatcher pathMatcher = new AntPathMatcher();
		
		
		System.out.println("finding bean definions in jar ...");
		try {
			Enumeration<URL> urls = BeanLoaderContext.class.getClassLoader().getResources("META-INF");
			// Falls back to the context class loader only when this class's loader finds no
			// META-INF.
			if(urls == null || !urls.hasMoreElements())
				urls = Thread.currentThread().getContextClassLoader().getResources("META-INF");
			
			while(urls.hasMoreElements()){
				String root = urls.nextElement().getFile();
				// For file:/a/lib/x.jar!/META-INF the root becomes file:/a/lib/x.jar; for a plain
				// directory the path is cut just before META-INF.
				int lastIndex = root.lastIndexOf("!/META-INF");
				if(lastIndex != -1)
					root = root.substring(0,lastIndex);
				else
					root = root.substring(0,root.lastIndexOf("META-INF"));
				//获取package jar的文件
				String jarPath = root.substring("file:".length());
				// 计算路径
				if(jarPath.endsWith(JAR_FILE)){
					// For /opt/tomcat/webapps/shop/WEB-INF/lib/com.hp.idc.context.jar, webPath is
					// /opt/tomcat/webapps/shop and contextPath is shop.
					String webPath = jarPath.substring(0, jarPath.indexOf(JAR_FILE));
					String contextPath = webPath.substring(webPath.lastIndexOf("/")+1);
					ContextUtil.contextPath = contextPath;
					System.out.println("Find context path = '"+contextPath+"'");
					try {
						String sysProPath = ContextUtil.getContextPath()+"/WEB-INF/system.properties";
						System.out.println("loading "+ sysProPath + " ...");
						FileInputStream fis = new FileInputStream(sysProPath);
						try {
							ContextUtil.properties.load(fis);
						} finally {
							fis.close();
						}
					} catch (Exception e) {
						System.out.println("Not find system.properties File");
					}
				}
				try {
					// JarFile needs the decoded file name, while the URL built below keeps the
					// encoded form.
					String decodedPath = URIUtil.decode(jarPath);
					JarFile jar = new JarFile(decodedPath);
					Enumeration<JarEntry> entrys = jar.entries();
					while(entrys.hasMoreElements()){
						String jarEntryName = entrys.nextElement().getName();
						String pattern = "META-INF/*bean*.xml";
						if(pathMatcher.match(pattern, jarEntryName)){
							URL xml = new URL("jar:file:"+jarPath+"!/"+jarEntryName);
							// Keying by URL string makes a jar seen twice add each entry once.
							xmlMap.put(xml.toString(), new UrlResource(xml));
						}
					}
					jar.close();
				} catch (Exception e) {
					// 不是jar文件时跳过
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return xmlMap;
	}
	
	/**
	 * 
	 * 按文件名（最后一个'/'之后的部分）对offset之后的配置排序
	 * 
	 */
	protected void sortXml(String[] xmlFiles,int offset){
		// Exchange sort on the name from the last '/', so .../a-bean.xml lands before
		// .../b-bean.xml; entries before offset keep their order, and an entry without '/' is
		// never swapped.
		for(int i=offset;i<xmlFiles.length-1;i++){
			for(int j=i+1;j<xmlFiles.length;j++){
				int ii = xmlFiles[i].lastIndexOf('/');
				int jj = xmlFiles[j].lastIndexOf('/');
				if(ii == -1 || jj == -1) continue ;
				if(xmlFiles[i].substring(ii).compareTo(xmlFiles[j].substring(jj)) > 0){
					String temp = xmlFiles[j];
					xmlFiles[j] = xmlFiles[i];
					xmlFiles[i] = temp ;
				}
			}
		}
		for(int i=offset;i<xmlFiles.length;i++){
			System.out.println("load "+ xmlFiles[i]);
		}
	}
	/**
	 * 
	 * 将jar中找到的bean xml追加到已配置的位置之后
	 * 
	 */
	@Override
	public void setConfigLocations(String[] locations) {
		autoConfig = findAllBeanXml();
		// With nothing found in jars, the given locations pass through unchanged, null included.
		if(autoConfig.size() == 0 ) 
			super.setConfigLocations(locations);
		else if(locations == null || locations.length == 0){
			String[] newLocations = new String[autoConfig.size()];
			Iterator<String> itr = autoConfig.keySet().iterator();
			int i=0;
			while(itr.hasNext()){
				newLocations[i++] = itr.next(); 
			}
			sortXml(newLocations,0);
			super.setConfigLocations(newLocations);
		}else{
			// Configured locations stay first, and the jar xml files follow them sorted by name.
			String[] newLocations = new String[autoConfig.size()+locations.length];
			System.arraycopy(locations, 0, newLocations, 0, locations.length);
			Iterator<String> itr = autoConfig.keySet().iterator();
			int i = locations.length;
			while(itr.hasNext()){
				newLocations[i++] = itr.next(); 
			}
			sortXml(newLocations,locations.length);
			super.setConfigLocations(newLocations);
		}
	}


	/**
	 * 
	 * 从war、jar或文件系统中加载resource到spring中
	 */
	@Override
	protected Resource getResourceByPath(String path) {
		// /WEB-INF/ paths resolve through the servlet context; jar URL strings from autoConfig
		// return their UrlResource; anything else is read from the file system.
		if(path.startsWith("/WEB-INF/"))
			return super.getResourceByPath(path);
		Resource rs = autoConfig.get(path);
		if(rs != null) return rs ;
		return new FileSystemResource(path);
	}
}
