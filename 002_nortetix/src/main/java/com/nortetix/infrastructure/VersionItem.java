package com.nortetix.infrastructure;

import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * One released version of an application, added to a {@link VersionManager}. Override
 * {@link #doUpdate()} with the code that brings an older installation up to this version.
 */
public class VersionItem
{
   private final String versionString;
   private final float versionNumber;
   private final GregorianCalendar versionDate;
   private final String description;

   /**
    * @param versionString the version as users see it, such as "5.0.1"
    * @param versionNumber the number that orders versions and decides which updates run
    * @param versionDate release date
    * @param description what this version brings
    */
   public VersionItem(String versionString, float versionNumber, GregorianCalendar versionDate, String description)
   {
      this.versionString = versionString;
      this.versionNumber = versionNumber;
      this.versionDate = versionDate;
      this.description = description;
   }

   public String getVersionString()
   {
      return versionString;
   }

   public float getVersionNumber()
   {
      return versionNumber;
   }

   public Date getVersionDate()
   {
      return versionDate.getTime();
   }

   /**
    * Updates run in ascending order of this value, then of version number; override to move an
    * update ahead of (lower) or behind (higher) the others.
    */
   public int getUpdateExecutionOrder()
   {
      return 0;
   }

   /**
    * @return version string, release date and description, such as "5.0 (May 5, 2004): Fifth version"
    */
   public String userPresentableDescription()
   {
      return versionString + " (" + DateFormat.getDateInstance(DateFormat.MEDIUM).format(getVersionDate()) + "): " + description;
   }

   /**
    * The update code for this version; it does nothing unless overridden.
    */
   public void doUpdate()
   {
   }

   @Override
   public String toString()
   {
      return versionString;
   }
}
