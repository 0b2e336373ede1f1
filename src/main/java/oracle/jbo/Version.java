package oracle.jbo;

public final class Version {
  public static final byte major           = 12;
  public static final byte middle          = 2;

  public static final byte minor           = 1;
  /**
   * The four-digit build number packs two parts. For example, 1931 splits into buildNumMajor 19
   * (1931/100) and buildNumMinor 31 (1931%100).
   */
  public static final int buildNumber    = Integer.valueOf("1931").intValue(); // major/minor build number
  public static final String  buildLabel     = "JDEVADF_MAIN_GENERIC_141208.1931.S";
  public static final byte    buildNumMajor  = (byte)(buildNumber/100);     // on-the-fly build major number
  public static final byte    buildNumMinor  = (byte)(buildNumber%100);     // on-the-fly build minor number
  /**
   * Built from a literal prefix, not from major, middle and minor, so changing those fields does
   * not change this string. It currently reads "12.2.1.19.31".
   */
  public static final String  fullVersion    = "12.2.1." + buildNumMajor + "." + buildNumMinor; 
  public static final String  implementationVersion = "12.2.1.0.0"; 
  /**
   * Versioned separately from fullVersion and implementationVersion.
   */
  private static final String ADFmRuntimeCompatibilityVersion = "10";
  public static  boolean isUsing32IDE() {
    return false;
  }
  
    
  public static String getAsString() {
    return fullVersion;
  }
  
  /**
   * Returns the runtime compatibility version, which differs from the
   * version number returned by getAsString().
   */
  public static String getADFmRuntimeCompatibilityVersion() {
      return ADFmRuntimeCompatibilityVersion;
  }
}
