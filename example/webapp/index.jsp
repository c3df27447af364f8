<%@ page contentType="text/plain; charset=UTF-8" import="java.util.Arrays,com.hp.idc.context.util.ContextUtil" %>
beans: <%= Arrays.toString(ContextUtil.getAllBeans()) %>
zulu: <%= ContextUtil.getBean("zulu") %>
greeting: <%= ContextUtil.getProperty("greeting") %>
missing: <%= ContextUtil.getProperty("missing", "default") %>
contextPath: <%= ContextUtil.getContextPath() %>
webContextPath: <%= ContextUtil.getWebContextPath() %>
