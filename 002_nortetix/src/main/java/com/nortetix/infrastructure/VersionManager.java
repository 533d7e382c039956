package com.nortetix.infrastructure;

import java.text.DateFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.prefs.Preferences;

/**
 * Manages the process of updating an application.
 * You add update items into this manager.  Each update item contains code that runs the actual update.
 * Update items will be used according to their version number and the last time the application
 * was run - for example, if the user has just installed an update, only update items whose
 * versions are more recent than the version # of the installed application will be run.
 * This way older version upgrades don't have to be re-used; they're just skipped.
 */
public class VersionManager
{
   /**
    * Exception thrown by getPreviousVersion if a valid previous version isn't set.
    */
   public class VersionMissingException extends Exception
   {
      /**
       * Non-static inner class, so each instance is tied to an enclosing VersionManager.
       */
      public VersionMissingException(String error)
      {
         super(error);
      }
   }

   /**
    * Selects the Preferences node where the previous version number is stored.
    */
   private Class versionedClass;
   private static final String PREV_VERSION = "previousVersion";
   /**
    * Keys are Float version numbers and values are VersionItems, kept in ascending version order.
    */
   private SortedMap versionMap;

   /**
    * Create a new VersionManager for an application.  Pass in
    * a Class object in the application that's unique for the object
    * you're updating (such as your top-level application).
    * @param versionedClass
    */
   public VersionManager(Class versionedClass)
   {
      if (versionedClass == null) throw new IllegalArgumentException("You cannot pass a null versionedClass to the constructor.");
      this.versionedClass = versionedClass;
      // Any key that is not a Float throws ClassCastException here. Ascending order makes firstKey
      // the lowest version and lastKey the highest.
      versionMap = new TreeMap(new Comparator()
      {
         public int compare(Object o, Object o1)
         {
            return ((Float) o).compareTo((Float) o1);
         }
      });
   }

   /**
    * Add another version item to the manager, which will be used if
    * it needs to get run.
    * @param versionItem the newest version item, which will be run if
    * the user needs to upgrade to it and it is higher in version # than the
    * stored previousVersion.
    */
   public void addItem(VersionItem versionItem)
   {
      // -1 is the default that getPreviousVersionNumber reads as "nothing stored", so an item
      // numbered -1 could never be told apart from a missing preference.
      if (versionItem.getVersionNumber() == -1) throw new IllegalArgumentException("You cannot use -1 as a version number; it is a reserved value.");
      // Duplicates are detected by version number, not by object. A different item with an
      // already-used number is rejected too.
      if (getVersionNumber(versionItem.getVersionNumber()) != null)
      {
         throw new IllegalArgumentException("You may not add the same VersionItem twice.");
      }
      versionMap.put(new Float(versionItem.getVersionNumber()), versionItem);
   }

   /**
    * Add multiple version items at a time (such as an array containing all your updates).
    * @param newVersions
    */
   public void addItems(VersionItem[] newVersions)
   {
      for (int n = 0; n < newVersions.length; n++)
      {
         addItem(newVersions[n]);
      }
   }

   /**
    * Get the newest version item (which has the highest version #).
    * @return
    */
   public VersionItem getCurrentVersion()
   {
      // lastKey throws NoSuchElementException if no items have been added.
      return (VersionItem) versionMap.get(versionMap.lastKey());
   }

   /**
    * Get the first version that was ever released (the lowest version # is considered
    * the first).
    * @return
    */
   public VersionItem getFirstVersion()
   {
      // firstKey throws NoSuchElementException if no items have been added.
      return (VersionItem) versionMap.get(versionMap.firstKey());
   }

  /**
   * Return a String of the product's version + date.  This uses the version
   * number property.
   * @return
   */
  public String getCurrentVersionNumberAndDate() {
     Format format = DateFormat.getDateInstance(DateFormat.MEDIUM);
    return getCurrentVersion().getVersionNumber() + " : " + format.format(getCurrentVersion().getVersionDate());
  }

  /**
   * Return a String of the product's version + date.  This uses the version
   * string property.
   * @return
   */
  public String getCurrentVersionStringAndDate() {
     Format format = DateFormat.getDateInstance(DateFormat.MEDIUM);
    return getCurrentVersion().getVersionString() + " : " + format.format(getCurrentVersion().getVersionDate());
  }

   /**
    * Upgrade the application to the newest version.  This will only run code for
    * version items whose version number is greater than the stored previousVersion number.
    * @throws VersionMissingException If an attempt to get the previous version fails.  This
    * should never happen so you can ignore this exception in most cases.
    */
   public void updateToCurrentVersion() throws VersionMissingException
   {
      VersionItem previousVersion = getPreviousVersion();
      // Comparing references works because both sides are the very instances stored in versionMap.
      if (previousVersion == getCurrentVersion())
      {
         System.out.println("No update is necessary - already up-to-date.");
         return;
      }
      // First copy the version values to an array then order by
      // execution order, version number.
      Object[] versions = versionMap.values().toArray();
      // Sorts by updateExecutionOrder, with ties broken by ascending version number. An item with
      // order 0 runs before one with order 1, whatever their versions. Version numbers are unique
      // map keys, so a tie never reaches equal numbers.
      Arrays.sort(versions, new Comparator()
      {
         public int compare(Object o, Object o1)
         {
            VersionItem v = (VersionItem) o;
            VersionItem v1 = (VersionItem) o1;
            int out = v.getUpdateExecutionOrder() - v1.getUpdateExecutionOrder();
            if (out == 0) out = (v.getVersionNumber() > v1.getVersionNumber()) ? 1 : -1;
            return out;
         }
      });
      System.out.println("Upgrading to new version...");
      // Tracks the highest version actually run. It is not a stored value.
      float newVersion = 0;
      for (int i = 0; i < versions.length; i++)
      {
         VersionItem eachVersion = (VersionItem) versions[i];
         // Only items newer than the stored version run. With 2.1 stored, items 3, 4, 5 and 5.01
         // run, and 1 and 2.1 are skipped.
         if (!(eachVersion.getVersionNumber() <= previousVersion.getVersionNumber()))
         {
            System.out.print(eachVersion.userPresentableDescription() + "... ");
            eachVersion.doUpdate();
            System.out.println("update " + eachVersion.toString() + " done");
            // Make sure that if an error occurs and the update stops, it keeps executing from the same place.
            newVersion = Math.max(newVersion, eachVersion.getVersionNumber());
            if (!hasPendingBelow(versions, i + 1, previousVersion.getVersionNumber(), newVersion))
            {
               setPreviousVersionNumber(newVersion);
            }
         }
      }
      // Per-item writes are held back while a lower-version item is still waiting to run, so this
      // records the highest version run. The previous version is below the current one here, so
      // at least the current item ran and this is never 0.
      setPreviousVersionNumber(newVersion);
      System.out.println("Finished upgrade.");
   }

   /**
    * @return The version item whose version number matches the previousVersion.
    * @throws VersionMissingException If no previous version number is stored in preferences.
    */
   public VersionItem getPreviousVersion() throws VersionMissingException
   {
      // Throws VersionMissingException when nothing is stored.
      float prevNumber = getPreviousVersionNumber();
      VersionItem result = getVersionNumber(prevNumber);
      // A stored number that matches no added item is an unchecked exception, unlike the
      // missing-preference case.
      if (result == null) throw new WrongVersionException(prevNumber, getCurrentVersion().getVersionNumber(), getVersionHistory());
      return result;
   }

   /**
    * Change your current version of the overall application by passing in
    * another version item.  Do this if you just installed a new instance
    * of the application whose code is the update to that version.  This
    * will set the property so that in the future only newer update code is run.
    * @param previousItem
    */
   public void setPreviousVersion(VersionItem previousItem)
   {
      setPreviousVersionNumber(previousItem.getVersionNumber());
   }

   /**
    * Get the Class that's being versioned.
    * @return
    */
   public Class getVersionedClass()
   {
      return versionedClass;
   }

   /**
    * Get the previous version # that's stored in users preferences.
    * Throws an error if there's no valid version # stored.
    */
   protected float getPreviousVersionNumber() throws VersionMissingException
   {
      // The node depends on the package of versionedClass, so managers built on classes in the
      // same package share one previousVersion value.
      Preferences prefs = Preferences.userNodeForPackage(getVersionedClass());
      // See if the previousVersion preference is represented by a valid
      // version #.
      float previousVersion = prefs.getFloat(PREV_VERSION, -1);
      // -1 is the default returned when the key is absent, which is why addItem reserves it.
      if (previousVersion == -1)
      {
         throw new VersionMissingException("Couldn't determine previous version number");
      }
      return previousVersion;
   }

   /**
    * Save this as the new previous version in preferences.  Only do this
    * if the code associated with the new version has been run.
    * @param input
    */
   protected void setPreviousVersionNumber(float input)
   {
      Preferences prefs = Preferences.userNodeForPackage(getVersionedClass());
      // No flush() is called. When the value reaches the backing store is left to the Preferences
      // implementation.
      prefs.putFloat(PREV_VERSION, input);
   }

   private static boolean hasPendingBelow(Object[] versions, int start, float previous, float limit)
   {
      for (int j = start; j < versions.length; j++)
      {
         float n = ((VersionItem) versions[j]).getVersionNumber();
         if (n > previous && n < limit) return true;
      }
      return false;
   }

   /**
    * Get the version item whose number matches the one passed in, or null
    * if no version item is found.
    * @param versionNumber
    * @return
    */
   private VersionItem getVersionNumber(float versionNumber)
   {
      // Exact key match through the Float comparator, with no nearest-version fallback. Returns
      // null when nothing matches.
      return (VersionItem) versionMap.get(new Float(versionNumber));
   }

   /**
    * Get a description of the verison history.  Items are listed with the
    * most recent first.
    * @return
    */
   public String getVersionHistory()
   {
      StringBuffer result = new StringBuffer();
      // Copied so that reversing leaves the map's values view untouched. The result is highest
      // version first.
      List itemList = new ArrayList(versionMap.values());
      Collections.reverse(itemList);
      Iterator it = itemList.iterator();
      // The first entry gets no leading newline. With no items the result is "".
      if (it.hasNext())
      {
         result.append(((VersionItem) it.next()).userPresentableDescription());
      }
      while (it.hasNext())
      {
         result.append("\n" + ((VersionItem) it.next()).userPresentableDescription());
      }
      return result.toString();
   }

   /**
    * This exception is thrown if the previous version that's stored isn't found
    * in the list of added items.  The associated version history is provided
    * to make it easier to understand why the exception was thrown.
    */
   public static class WrongVersionException extends RuntimeException
   {
      private String versionHistory;

      public WrongVersionException(float versionFound, float thisVersion, String versionHistory)
      {
         super("Previous version number is " + versionFound + ", which does match any of the VersionItems added to this manager. " +
            "The current version in the application code is " + thisVersion + ". You may be running an old version of the application.");
         this.versionHistory = versionHistory;
      }

      /**
       * Get the version history as a String that gives a user-presentable
       * description of the app's version history.
       */
      public String getVersionHistory()
      {
         return versionHistory;
      }

      @Override
      public String toString()
      {
         // The version history follows the standard exception text.
         return super.toString() + "\n" + versionHistory;
      }
   }

   /**
    * Demonstrates the process of versioning.
    * @param args
    */
   public static void main(String[] args) throws ClassNotFoundException
   {
        // Throws ClassNotFoundException if this class is not on the classpath.
        Class principalClass = Class.forName("com.nortetix.core.NortetixApplication");
        VersionManager versionManager = new VersionManager(principalClass);
        // Create some version items.
        VersionItem v1 = new VersionItem("1.0", 1f, new GregorianCalendar(2004, 4, 1), "This is the first version");
        // The version string "2.0" and the number 2.1 are independent. Only the number decides
        // ordering and which updates run.
        VersionItem v2 =
           new VersionItem("2.0",2.1f,new GregorianCalendar(2004, 4, 2), "This is the second version");
        // Add the items.
        versionManager.addItem(v1);
        versionManager.addItem(v2);
        // This would happen the first time the application is run - set which one's your current version.
        versionManager.setPreviousVersion(v2);

        // Items that don't have update code.
        // Add them out of order just to demonstrate.
        versionManager.addItem(new VersionItem("4.0", 4, new GregorianCalendar(2004, 4, 4), "Fourth version - anonymous item"));
        versionManager.addItem(new VersionItem("3.0", 3, new GregorianCalendar(2004, 4, 3), "Third version - anonymous item"));
        // Create an item with actual update code.
        versionManager.addItem(new VersionItem("5.0", 5, new GregorianCalendar(2004, 4, 5), "Fifth version - demonstrates update code")
        {
           // Demonstrates update code.
           @Override
           public void doUpdate()
           {
              System.out.println("Update code could go here, such as updating all the values in a database column");
              System.out.println("It's a good idea to print to system.out explaining what the update code is doing");
           }
        });
        // Create an item with no update code - a re-release of the the 5 verison, with some new features.
        versionManager.addItem(new VersionItem("5.0.1", 5.01f, new GregorianCalendar(2004, 4, 7), "Fifth version with new fields") {
           @Override
           public void doUpdate()
           {
              // Do nothing...
           }
        });
        // Print out the version history.
        System.out.println("Version history: " + versionManager.getVersionHistory() + "\n");
        try
        {
           // Get the version right before the one that this application is running.
           System.out.println("Previous version: " + versionManager.getPreviousVersion().userPresentableDescription() + "\n");
        }
        catch (VersionMissingException e)
        {
           System.out.println(e.getMessage());
        }

        try
        {
           // With 2.1 stored, updateToCurrentVersion runs items 3, 4, 5 and 5.01, then stores
           // 5.01.
           if (versionManager.getPreviousVersion() != versionManager.getCurrentVersion())
           {
              // Run this method whenever the application starts up.
              versionManager.updateToCurrentVersion();
           }
        }
        catch (VersionMissingException e)
        {
           System.err.println("Update failed: " + e.getMessage());
        }

        try
        {
           System.out.println("\nPrevious version: " + versionManager.getPreviousVersion().userPresentableDescription() + "\n");
        }
        catch (VersionMissingException e)
        {
           System.out.println(e.getMessage());
        }
   }
}
