/*
 * Four integer resource identifiers held as public compile-time constants.
 */
package resids;

public final class ResIds {
  
   public static final int ENTRY_9=2131755017;
  
   public static final int ENTRY_405=2131755413;
  
   public static final int ENTRY_417=2131755425;
  
   public static final int ENTRY_418=2131755426;
  
}
