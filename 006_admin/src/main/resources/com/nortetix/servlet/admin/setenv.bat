@echo off
rem Environment for the admin daemon's Tomcat, read by catalina.bat.
rem nortetix daemon version 10
