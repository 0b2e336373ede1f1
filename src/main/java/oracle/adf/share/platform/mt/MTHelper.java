package oracle.adf.share.platform.mt;

/**
 * Tells whether the runtime serves several tenants.
 */
public class MTHelper {
  private MTHelper() {
  }

  public static boolean getMultitenancyEnabled() {
    return Boolean.getBoolean("oracle.adf.share.platform.mt.enabled");
  }
}
