/*
 * Runs one of two manual checks of ProcessUtils, chosen by a single command-line argument: listing
 * Java processes through a wmic query, or finding pids by executable name and directory, printing
 * results to standard output.
 */
package com.nortetix.servlet.admin;

import com.nortetix.io.ProcessUtils;

import java.util.Collection;

public class TestProcesses
{

    public static void main(String[] args)
            throws Exception
    {
        if (args.length == 1)
        {
            if ("processList".equals(args[0]))
            {
                testWindowsProcessList();
                return;
            }
            if ("pid".equals(args[0]))
            {
                testFindPid();
                return;
            }
        }
        // Reached with no argument, several arguments, or an unrecognised word; exits with status
        // -1.
        System.err.println("Usage: processList or pid");
        System.exit(-1);
    }

    static void testWindowsProcessList()
            throws Exception
    {
        System.out.println(1);
        String cmd[] = {
            "wmic", "PROCESS", "where", "name like '%java%'", "GET", "Processid,Caption,Commandline"
        };
        byte ba[] = ProcessUtils.doShellCommand(cmd, null, null);
        // The raw command output is decoded as UTF-8 before printing.
        System.out.println(new String(ba, "utf-8"));
    }

    static void testFindPid()
            throws Exception
    {
        Collection pids = ProcessUtils.findPids("java.exe", "C:\\Program Files\\ExampleVendor");
        System.out.println("Running with pid " + pids);
    }
}
