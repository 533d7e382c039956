package com.nortetix.servlet.admin;

import java.rmi.registry.LocateRegistry;

/**
 * Test helper: calls the daemon the way a service wrapper does, startService on one thread and,
 * once the daemon is bound, stopService on another; ends the JVM itself when startService returns.
 */
public class ServiceWrapper {
    public static void main(String[] args) throws Exception {
        Thread service = new Thread(() -> {
            try {
                Daemon.startService(new String[0]);
                System.out.println("startService returned");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        service.start();
        while (true) {
            try {
                LocateRegistry.getRegistry("127.0.0.1", RemoteDaemon.RMI_PORT).lookup(RemoteDaemon.RMI_NAME);
                break;
            } catch (Exception e) {
                Thread.sleep(300);
            }
        }
        Daemon.stopService(new String[0]);
        service.join(60_000);
        System.exit(service.isAlive() ? 1 : 0);
    }
}
