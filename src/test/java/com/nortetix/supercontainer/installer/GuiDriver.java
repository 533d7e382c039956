package com.nortetix.supercontainer.installer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Test helper, run in a child JVM under a display: starts a program's main in the background, then
 * works through steps on its windows as a user would. "see:TEXT" waits until a showing label, text
 * or button holds TEXT; "click:LABEL" presses the showing, enabled button with that label;
 * "shot:FILE" saves a screenshot. A step that does not come true in 20 s ends the JVM with 3 and
 * prints what is showing.
 */
public class GuiDriver {
  public static void main(String[] args) throws Exception {
    Thread program = new Thread(() -> {
      try {
        Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
    program.setDaemon(true);
    program.start();
    for (int i = 1; i < args.length; i++) {
      String[] step = args[i].split(":", 2);
      long end = System.currentTimeMillis() + 20000;
      while (!perform(step[0], step[1])) {
        if (System.currentTimeMillis() > end) {
          System.out.println("Step failed: " + args[i] + "; showing: " + showing());
          System.exit(3);
        }
        Thread.sleep(100);
      }
      System.out.println("Step done: " + args[i]);
    }
  }

  private static boolean perform(String action, String argument) throws Exception {
    if (action.equals("shot")) {
      Thread.sleep(500); // lets the window paint first
      Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
      return ImageIO.write(new Robot().createScreenCapture(screen), "png", new File(argument));
    }
    AtomicBoolean done = new AtomicBoolean();
    SwingUtilities.invokeAndWait(() -> {
      for (Component c : components()) {
        if (action.equals("see") && text(c).contains(argument)) {
          done.set(true);
        } else if (action.equals("click") && c instanceof AbstractButton && c.isEnabled()
            && text(c).equals(argument)) {
          SwingUtilities.invokeLater(((AbstractButton) c)::doClick);
          done.set(true);
          return;
        }
      }
    });
    return done.get();
  }

  private static List<String> showing() throws Exception {
    List<String> texts = new ArrayList<>();
    SwingUtilities.invokeAndWait(() -> components().forEach(c -> texts.add(text(c))));
    return texts;
  }

  private static List<Component> components() {
    List<Component> all = new ArrayList<>();
    for (Window w : Window.getWindows()) {
      collect(w, all);
    }
    return all;
  }

  private static void collect(Component c, List<Component> all) {
    if (!c.isShowing()) {
      return;
    }
    if (!text(c).isEmpty()) {
      all.add(c);
    }
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        collect(child, all);
      }
    }
  }

  private static String text(Component c) {
    String text = c instanceof JLabel ? ((JLabel) c).getText()
        : c instanceof AbstractButton ? ((AbstractButton) c).getText()
        : c instanceof JTextComponent ? ((JTextComponent) c).getText() : null;
    return text == null ? "" : text;
  }
}
