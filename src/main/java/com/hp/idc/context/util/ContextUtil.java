/*
 * Static holder filled by BeanLoaderContext with the running context, the web app folder name and
 * the properties from system.properties, so other code can reach them. getBean and getAllBeans
 * only work after a BeanLoaderContext has been constructed, since current starts as null.
 */
package com.hp.idc.context.util;

import java.util.Properties;

import org.springframework.web.context.support.XmlWebApplicationContext;

public class ContextUtil {

	public static String contextPath = "ROOT";
	public static XmlWebApplicationContext current = null;
	public static Properties properties  = new Properties();
	
	/**
	 * 
	 * 返回system.properties中的属性
	 */
	public static String getProperty(String name){
		return properties.getProperty(name);
	}
	
	/**
	 * 
	 * 返回配置文件的属性
	 */
	public static String getProperty(String name,String defaultValue){
		return properties.getProperty(name,defaultValue);
	}
	
	/**
	 * 获取bean
	 */
	public static Object getBean(String beanName){
		return current.getBean(beanName);
	}
	
	/**
	 * 
	 * 返回tomcat下webapps中本工程的路径
	 */
	public static String getContextPath(){
		String catalinaPath = System.getProperty("catalina.home");
		// With catalina.home /opt/tomcat and contextPath shop, this gives
		// /opt/tomcat/webapps/shop.
		String webAppPath = catalinaPath+"/webapps/"+contextPath;
		return webAppPath;
	}
	
	public static String getWebContextPath(){
		// The ROOT app has an empty URL prefix.
		if(ContextUtil.contextPath.equals("ROOT")) return "";
		return "/"+ContextUtil.contextPath;
	}
	public static String[] getAllBeans(){
		return current.getBeanDefinitionNames();
	}
}
