package oracle.jbo;

import java.util.Locale;

/**
 * The locale a value is read or written for.
 */
public interface LocaleContext
{
  Locale getLocale();
}
