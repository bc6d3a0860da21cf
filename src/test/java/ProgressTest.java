/*
 * Runs Emulator twice in child JVMs that share only a fresh home directory, first with "save" and
 * then with "load", and compares the last "started " line each run prints: 0 and no Continue
 * entry, then 300 with Continue first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

/** Saved progress survives a restart of the MIDlet: two starts, each in a JVM of its own. */
public class ProgressTest {
    private static String run(File home, String step) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "Emulator", step });
        // Merging stderr and reading the stream to its end before waitFor keeps the child from
        // stalling on a full pipe.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String started = null;
        for (String line; (line = out.readLine()) != null; ) {
            if (line.startsWith("started ")) {
                started = line;
            }
        }
        assertEquals(0, process.waitFor());
        return started;
    }

    @Test
    public void progressSavedInOneRunIsReadAtTheNextStart() throws Exception {
        File home = File.createTempFile("home", "");
        // Deleting the temp file and making a directory of its name gives an empty home that
        // belongs to this test alone.
        assertTrue(home.delete() && home.mkdir());
        assertEquals("started 0 New game|High scores|Help|More games|", run(home, "save"));
        assertEquals("started 300 Continue|New game|High scores|Help|More games|", run(home, "load"));
    }
}
