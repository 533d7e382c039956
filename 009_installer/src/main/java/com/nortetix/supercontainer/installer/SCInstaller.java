/*
 * Supplies the servlet name and product title to the shared DefaultInstaller, then starts the
 * shared InstallerGUI with it on the event dispatch thread.
 */
package com.nortetix.supercontainer.installer;

import com.nortetix.infrastructure.DefaultInstaller;

import java.awt.EventQueue;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class SCInstaller extends DefaultInstaller {

  private final static Logger log = Logger.getLogger(SCInstaller.class.getName());

  public SCInstaller() throws IOException {

  }

  @Override
  protected String getServletName() {
    return "SuperContainer";
  }

  @Override
  public String getProductTitle() {
    return "SuperContainer";
  }

  public static void main(String[] args) throws IOException {

    Runnable runnable = new Runnable() {
      public void run() {
        try {
          new com.nortetix.infrastructure.InstallerGUI(new SCInstaller()).run();
        } catch (Throwable e) {
          // Any Throwable from constructing or running the installer is logged and shown in a
          // dialog.
          log.log(Level.SEVERE, "Installation failed: " + e, e);
          JOptionPane.showMessageDialog(null, e.toString());
        }
      }
    };
    EventQueue.invokeLater(runnable);
  }

}
