package oracle.jbo.common;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.*;
import org.junit.Test;

public class DiagnosticTest {
    @Test
    public void tracesOnlyWhileSwitchedOn() {
        PrintStream saved = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            System.clearProperty(Diagnostic.PROPERTY);
            assertFalse(Diagnostic.isOn());
            Diagnostic.println("hidden");
            Diagnostic.printStackTrace(new Exception("hidden too"));
            assertEquals("", buf.toString());

            System.setProperty(Diagnostic.PROPERTY, "true");
            assertTrue(Diagnostic.isOn());
            Diagnostic.println("shown");
            Diagnostic.printStackTrace(new Exception("boom"));
            String out = buf.toString();
            assertTrue(out.startsWith("shown"));
            assertTrue(out.contains("java.lang.Exception: boom"));
        } finally {
            System.clearProperty(Diagnostic.PROPERTY);
            System.setOut(saved);
        }
    }
}
