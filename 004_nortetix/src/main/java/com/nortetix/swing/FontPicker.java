package com.nortetix.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * UI element for picking fonts.
 * Here's sample usage:
 * <pre>
    FontPicker fontPicker = new FontPicker();

    Font startingFont = new Font("Gill Sans", 0, 18);
    fontPicker.setStartingFont(startingFont);

    Font selectedFont = fontPicker.showDialog( <i>Optional: frame that owns dialog</i>);
    System.out.println("Selected font: " + selectedFont);
 * </pre>
 *
 */
public class FontPicker extends JPanel {

    private static final Logger log = Logger.getLogger( FontPicker.class.getName() );

   private JList family;
   private JList style;
   private JList size;
   private JLabel sampleText;
   // ordered, unique hash mapping names to ordered lists of variants
   private Map<String, List<Font>> fontFamilies;
   private Font selectedFont;

   /** Constructs the font picker. */
   public FontPicker() {
      generateFontLists();
      initComponents();
   }


    /** Returns the font that the user selected, or <code>null</code> if none.
     * @return the selected font, or <code>null</code> if none */
    public Font getSelectedFont() {
        return selectedFont;
    }


   /** Shows this font picker in a dialog with no parent frame.
    * @return the selected font, or <code>null</code> if none
    */
   public Font showDialog() {
      return showDialog(null);
   } // end showDialog()


    /**
     * Shows this font picker in a dialog.
     * @param owner  frame that owns the dialog
     * @return the font that the user selected, or <code>null</code> if none
     */
    public Font showDialog(Frame owner) {
        final JOptionPane jp = new JOptionPane(this, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        JDialog dialog = jp.createDialog(owner, "Choose Font");
        dialog.setSize(400,300);
        dialog.setModal(true);
        dialog.setResizable(true);
        dialog.setVisible(true);

        if (jp.getValue() != null && new Integer(JOptionPane.OK_OPTION).equals(jp.getValue()))
            return getSelectedFont();
        else
            return null;
    }


    /** Sets the font that will be initially selected
     * @param font  font to start with, or <code>null</code> for none (none selected at start)
     */
    public void setStartingFont(Font font) {
       if (font != null)
       {
          family.setSelectedValue(font.getFamily(), true);
          style.setSelectedValue(font.deriveFont(1.0F), true);   // contrived to trick proper font variant into view
          size.setSelectedValue(font.getSize(), true);
          setSelectedFont(font);
       }
    }

    /**
     * Sets the sample text string to a non-default sample or explanation string.
     * @param sampleText  sample text string
     */
    public void setSampleText(String sampleText) {
        this.sampleText.setText(sampleText);
    }



   private void setSelectedFont(Font input) {
      if (input != null && size.getSelectedValue() != null) {
          final Font actualFont =  input.deriveFont(((Number) size.getSelectedValue()).floatValue());
          selectedFont = actualFont;

          // Setting the font causes things to resize.  To avoid this, use the size
          // of the prior font rendering, if any.  The prior size that is measured should
          // be based on the size the component would request if would be rendered with
          // default font attributes.
          final Dimension dimension = sampleText.getSize();
            if (dimension.width != 0 && dimension.height != 0) {
                sampleText.setPreferredSize(dimension);
            }
          sampleText.setFont(actualFont);
          sampleText.revalidate();
      }

   }


   private void initComponents() {
      Box selectionLists = Box.createHorizontalBox();

      family = new JList(fontFamilies.keySet().toArray());
      style = new JList();
       Integer defaultSize = 12;
       size = new JList(new Integer[] {6, 8, 10, defaultSize, 14, 16, 18, 24, 36, 72});
       size.setPrototypeCellValue(99999);
       size.setSelectedValue(defaultSize, true);
       JScrollPane familyScrollPane = new JScrollPane(family);
       familyScrollPane.setMaximumSize(new Dimension(120, Integer.MAX_VALUE));
      selectionLists.add(familyScrollPane);

      selectionLists.add(Box.createHorizontalStrut(5));
      selectionLists.add(new JScrollPane(style));
      selectionLists.add(Box.createHorizontalStrut(5));
       JScrollPane sizeScrollPane = new JScrollPane(size);
       sizeScrollPane.setMaximumSize(new Dimension(50, Integer.MAX_VALUE));
      selectionLists.add(sizeScrollPane);

       sampleText = new JLabel("The quick brown fox jumped over the lazy dogs.");
      sampleText.setHorizontalAlignment(SwingConstants.CENTER);

      setLayout(new BorderLayout());
      add(selectionLists, BorderLayout.NORTH);
      add(sampleText, BorderLayout.CENTER);

      style.setCellRenderer(new DefaultListCellRenderer()
      {
          public Component getListCellRendererComponent(JList jList, Object o, int i, boolean b, boolean b1)
          {
              return super.getListCellRendererComponent(jList , ((Font)o).getName(), i, b, b1);
          }
      });
   
      family.addListSelectionListener(new ListSelectionListener() {
         public void valueChanged(ListSelectionEvent evt) {
            if (!evt.getValueIsAdjusting() && family.getSelectedValue() != null) {
               String selectedFontName = (String)family.getSelectedValue();
               List<Font> styleList = fontFamilies.get(selectedFontName);
               style.setListData(styleList.toArray());
               style.setSelectedIndex(0);
            }
         }
      }); // end anonymous inner class
   
      style.addListSelectionListener(new ListSelectionListener() {
         public void valueChanged(ListSelectionEvent evt) {
            if (!evt.getValueIsAdjusting() && style.getSelectedValue() != null) {
               setSelectedFont((Font)style.getSelectedValue());
            }
         }
      }); // end anonymous inner class

      size.addListSelectionListener(new ListSelectionListener() {
          public void valueChanged(ListSelectionEvent listSelectionEvent)
          {
              setSelectedFont(selectedFont);
          }
      });
   } // end initComponents()
   
   private void generateFontLists() {
      GraphicsEnvironment gEnv =
       GraphicsEnvironment.getLocalGraphicsEnvironment();
      fontFamilies = new LinkedHashMap<String, List<Font>>(gEnv.getAvailableFontFamilyNames().length);
      List<Font> faces = null;
      String currentFamily = null;

      Font[] allFonts = gEnv.getAllFonts();
      // loop through all available font faces
      for (Font eachFont : allFonts) {
            if (includeFont(eachFont)) {
               // if current face font is a different family to current, create new faces list
               // in hash
               if (!eachFont.getFamily().equals(currentFamily)) {
               currentFamily = eachFont.getFamily();
               // a family's faces need not come together, so a family seen before keeps its list
               faces = fontFamilies.computeIfAbsent(currentFamily, k -> new LinkedList<Font>());
            }
            // add this font to current family of members
            if (faces != null)
               faces.add(eachFont);
         } //end if font is included
      } // end loop through available fonts
   } // end generateFontLists()


    protected boolean includeFont(Font font) {
        boolean result = true;
        if (log.isLoggable(Level.FINEST))
            log.log(Level.FINEST, "Include font {0}? " + result, font);
        return result;
    }

   public static void main (String[] args)
   {
       FontPicker fontPicker = new FontPicker();

       Font startingFont = new Font("Gill Sans", 0, 18);
       fontPicker.setStartingFont(startingFont);

       Font selectedFont = fontPicker.showDialog(null);
       log.info("Selected font: " + selectedFont);
   } // end main()
}
