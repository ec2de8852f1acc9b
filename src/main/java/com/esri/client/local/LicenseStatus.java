package com.esri.client.local;

/**
 * Represents the status of the license for the application.
 */
public enum LicenseStatus
{
   /**
    * There is no license.
    */
   NONE,
   /**
    * The license has not been validated yet.
    */
   NOT_VALIDATED,
   /**
    * The license is invalid.
    */
   INVALID,
   /**
    * The license is valid.
    */
   VALID
}
