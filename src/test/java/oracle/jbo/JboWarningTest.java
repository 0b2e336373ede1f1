/*
 * Tests how JboException and JboWarning build their messages. Plain text is returned as given.
 * Coded messages come from resource bundles with a "JBO-code: " prefix, and the text is picked by
 * locale, falling back to the framework bundle. Detail exceptions are appended one per line, a
 * warning is defined by severity, named tokens are substituted, and a serialized exception keeps
 * its text in the locale given to the output stream. Msgs and Msgs_fr supply code T1 for the
 * bundle tests, and the precision-scale tests reuse them.
 */
package oracle.jbo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;

import oracle.jbo.common.PiggybackObjectOutputStream;

import static org.junit.Assert.*;
import org.junit.Test;

public class JboWarningTest {
    /** A message bundle with a French variant; nested, so its variant is Msgs_fr. */
    public static class Msgs extends ListResourceBundle {
        /**
         * The only entry, T1, takes two positional arguments.
         */
        protected Object[][] getContents() {
            return new Object[][] { { "T1", "Row {0} of {1} is locked." } };
        }
    }

    /**
     * The French text for T1, found by bundle lookup for French locales.
     */
    public static class Msgs_fr extends ListResourceBundle {
        protected Object[][] getContents() {
            return new Object[][] { { "T1", "La ligne {0} de {1} est verrouillee." } };
        }
    }

    @Test
    public void plainErrorAndWrappedCause() {
        // Plain text is not run through message formatting, so the braces and the apostrophe come
        // back unchanged.
        JboException ex = new JboException("text {x} it's");
        assertEquals("text {x} it's", ex.getMessage());
        assertEquals("", ex.getErrorCode());
        assertEquals(JboWarning.SEVERITY_ERROR, ex.getSeverity());
        assertFalse(ex.isWarning());
        assertNull(ex.getCause());
        assertFalse(ex.isLocalizable());

        IOException io = new IOException("disk full");
        // A wrapped cause supplies the message, and wrapping adds no detail exceptions.
        JboException wrapped = new JboException(io);
        assertSame(io, wrapped.getCause());
        assertEquals("disk full", wrapped.getMessage());
        assertEquals(0, wrapped.getExceptions().length);
        // When the cause has no message, the cause's class name is used.
        assertEquals(IllegalStateException.class.getName(), new JboException(new IllegalStateException()).getMessage());
    }

    @Test
    public void codedErrorFromBundle() {
        // A coded exception formats the bundle text with its parameters and puts "JBO-26004: " in
        // front.
        InvalidOperException ex = new InvalidOperException(CSMessageBundle.class, "26004", new Object[] { "A", "B" });
        assertTrue(ex.isLocalizable());
        assertEquals("JBO-26004: Definition A cannot use B as its base definition because B is A itself or extends it.",
                     ex.getMessage());
        assertEquals(ex.getMessage(), "JBO-26004: " + ex.getBaseMessage());
        // no German bundle: the base text
        assertEquals(ex.getMessage(), ex.getLocalizedMessage(Locale.GERMAN));
        // Turning off appended codes drops the prefix, leaving the base message.
        ex.setAppendCodes(false);
        assertEquals(ex.getBaseMessage(), ex.getMessage());

        JboException fr = new JboException(Msgs.class, "T1", new Object[] { "7", "Emp" });
        assertEquals("JBO-T1: Row 7 of Emp is locked.", fr.getMessage());
        // Locale.FRANCE has no exact bundle, so lookup falls back to Msgs_fr.
        assertEquals("JBO-T1: La ligne 7 de Emp est verrouillee.", fr.getLocalizedMessage(Locale.FRANCE));
        // without a locale, the exception's LocaleContext chooses
        fr.setLocaleContext(() -> Locale.FRENCH);
        assertEquals("JBO-T1: La ligne 7 de Emp est verrouillee.", fr.getMessage());
        // a code the given bundle lacks comes from the framework bundle
        assertEquals("JBO-25088: Personalized definition P has no corresponding static definition.",
                     new JboException(Msgs.class, "25088", new Object[] { "P" }).getMessage());
    }

    @Test
    public void unknownCodeGivesPlainFallbackText() {
        // With a code missing from the bundle, the exception is not localizable and its message is
        // fallback text naming the code and the bundle class.
        JboException ex = new JboException(CSMessageBundle.class, "99999", null);
        assertFalse(ex.isLocalizable());
        assertEquals("JBO-99999: Message 99999 not found in oracle.jbo.CSMessageBundle", ex.getMessage());
    }

    @Test
    public void noDefAndInvalidParamNameTheirObjects() {
        // Type 81 yields the operation wording, while 4711 gives the generic "Object definition"
        // wording.
        assertEquals("JBO-" + CSMessageBundle.EXC_NO_DEF + ": Operation definition doIt not found in EmpView.",
                     new NoDefException(81, "doIt", "EmpView").getMessage());
        assertEquals("Object definition x not found in y.", new NoDefException(4711, "x", "y").getBaseMessage());
        assertEquals("Invalid value foo for parameter deprecated of M: bad.",
                     new InvalidParamException("M", "deprecated", "foo", "bad").getBaseMessage());
    }

    @Test
    public void detailsShownOneALineUnlessHidden() {
        JboException ex = new JboException("top");
        JboException inner = new InvalidOperException(CSMessageBundle.class, "26004", new Object[] { "A", "B" });
        // Details may be a coded exception, an ordinary exception or a plain String.
        ex.addToDetails(inner);
        ex.addToDetails(new IllegalStateException("state"));
        ex.addToDetails("note");
        // getMessage appends each detail's message, or the String itself, on its own line after
        // the top text.
        assertEquals("top\n" + inner.getMessage() + "\nstate\nnote", ex.getMessage());
        // getExceptions returns only the details that are exceptions, in order, so the String note
        // is left out.
        assertArrayEquals(new Exception[] { inner, (Exception)ex.getDetails()[1] }, ex.getExceptions());

        // Hiding details cuts the message back to the top text. Showing them again removes the
        // hint property instead of storing false.
        ex.setShowDetailExceptions(false);
        assertFalse(ex.isShowDetailExceptions());
        assertEquals("top", ex.getMessage());
        ex.setShowDetailExceptions(true);
        assertTrue(ex.isShowDetailExceptions());
        assertFalse(ex.getProperties().containsKey(JboWarning.HIDE_DETAIL_EXCEPTIONS_HINT));
        assertEquals(4, ex.getMessage().split("\n").length);

        // Setting details to null leaves an empty array, not null.
        ex.setDetails(null);
        assertEquals(0, ex.getDetails().length);
        assertEquals("top", ex.getMessage());
    }

    @Test
    public void warningsAndProperties() {
        // A JboWarning is a warning from the start, while a JboException is one only once its
        // severity is set to SEVERITY_WARNING.
        JboWarning w = new JboWarning("careful");
        assertTrue(w.isWarning());
        assertTrue(new JboWarning(CSMessageBundle.class, "25088", new Object[] { "P" }).isWarning());
        JboException recoverable = new JboException("x");
        recoverable.setSeverity(JboWarning.SEVERITY_RECOVERABLE_ERROR);
        assertFalse(recoverable.isWarning());
        recoverable.setSeverity(JboWarning.SEVERITY_WARNING);
        assertTrue(recoverable.isWarning());

        assertNull(w.getProperty("k"));
        w.setProperty("k", "v");
        assertEquals("v", w.getProperty("k"));
        // Setting a property to null makes it read back as null.
        w.setProperty("k", null);
        assertNull(w.getProperty("k"));
    }

    @Test
    public void namedTokensAreSubstituted() {
        // {0} is filled from the positional parameters. {max} stays until adjustDefaultMessageId
        // supplies it from the token map, giving "Limit 10 for Sal".
        JboWarning ex = new JboWarning("Limit {max} for {0}", "X1", new Object[] { "Sal" });
        Map tokens = new HashMap();
        tokens.put("max", 10);
        ex.adjustDefaultMessageId(null, tokens);
        assertEquals("JBO-X1: Limit 10 for Sal", ex.getMessage());
    }

    /**
     * Serializes and reads back the exception. With a locale it writes through
     * PiggybackObjectOutputStream, which carries that locale.
     */
    private static JboWarning roundTrip(JboWarning ex, Locale locale) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = locale != null ? new PiggybackObjectOutputStream(bytes, locale)
                                                : new ObjectOutputStream(bytes);
        out.writeObject(ex);
        out.close();
        return (JboWarning)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void shippedInTheClientLocale() throws Exception {
        // The apostrophe in the parameter must survive formatting, and the copy checks that it
        // does.
        JboException ex = new JboException(Msgs.class, "T1", new Object[] { "O'Brien", "Emp" });
        ex.addToDetails(new JboException("inner"));
        ex.setSeverity(JboWarning.SEVERITY_RECOVERABLE_ERROR);
        ex.setSource(this);
        JboWarning copy = roundTrip(ex, Locale.FRENCH);
        assertEquals("T1", copy.getErrorCode());
        assertArrayEquals(ex.getErrorParameters(), copy.getErrorParameters());
        assertEquals(JboWarning.SEVERITY_RECOVERABLE_ERROR, copy.getSeverity());
        assertEquals("inner", ((JboException)copy.getDetails()[0]).getMessage());
        // The copy holds the French text as fixed text: it is no longer localizable and its source
        // is not carried over.
        assertEquals("La ligne O'Brien de Emp est verrouillee.", copy.getBaseMessage());
        assertFalse(copy.isLocalizable());
        assertNull(copy.getSource());

        // A plain message with an apostrophe and {1} survives the round trip unformatted.
        JboWarning plain = roundTrip(new JboException("it's {1}"), null);
        assertEquals("it's {1}", plain.getMessage());
    }
}
