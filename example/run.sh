#!/bin/sh
# 在Tomcat 9中发布并启动示例web工程：http://localhost:8080/example/
set -e
cd "$(dirname "$0")/.."
mvn -B -q package
mvn -B -q dependency:copy -Dartifact=org.apache.tomcat:tomcat:9.0.98:tar.gz -DoutputDirectory=target
tomcat=target/apache-tomcat-9.0.98
rm -rf $tomcat
tar xzf target/tomcat-9.0.98.tar.gz -C target
app=$tomcat/webapps/example
cp -r example/webapp $app
mvn -B -q dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory=$app/WEB-INF/lib
cp target/com.hp.idc.context.jar $app/WEB-INF/lib/
jar cf $app/WEB-INF/lib/example-module.jar -C example/module .
exec $tomcat/bin/catalina.sh run
