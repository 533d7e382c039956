#!/bin/sh
# Environment for the admin daemon's Tomcat, read by catalina.sh.
# nortetix daemon version 10
