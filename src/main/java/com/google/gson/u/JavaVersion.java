/*
 * Works out the runtime's major Java version once, when the class loads, by parsing the
 * java.version system property. The result sits in a static field, so later calls never parse it
 * again.
 */
package com.google.gson.u;

public class JavaVersion {
   // Major version of the running Java runtime
   private static final int majorJavaVersion = determineMajorJavaVersion();

   // Reads "java.version"; for the old "1.x" scheme the second part is the major version
   private static int determineMajorJavaVersion() {
      String javaVersion = System.getProperty("java.version");
      // Splitting on every non-digit leaves only runs of digits, so parts[0] is the leading
      // number.
      String[] parts = javaVersion.split("[^0-9]");
      int major = Integer.parseInt(parts[0]);
      return major == 1 && parts.length > 1 ? Integer.parseInt(parts[1]) : major;
   }

   public static int getMajorJavaVersion() {
      return majorJavaVersion;
   }

   /**
    * True on Java 9 and later: "1.8.0_292" yields 8, "11.0.2" yields 11.
    */
   public static boolean isJava9OrLater() {
      return majorJavaVersion >= 9;
   }
}
