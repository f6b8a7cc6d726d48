package com.jalsabex.pig;

import drive.DriveStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.apache.pig.ExecType;
import org.apache.pig.PigServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Stores small relations through Pig in local mode against the Drive stand-in, signing in with the
 * access token from google_drive.storage.auth_url. The client id, secret and refresh token stay
 * unset in this JVM; RefreshTokenSignInTest sets them in a JVM of its own.
 */
public class GoogleDriveStorageTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private DriveStandIn drive;
    private final Properties settings = new Properties();

    @Before
    public void startDrive() throws IOException {
        // Port 0 lets the OS choose a free port, and url() reads the chosen one back, so the two
        // settings below always match the running server.
        drive = new DriveStandIn(0, temp.newFolder());
        settings.setProperty("google_drive.storage.root_url", drive.url());
        settings.setProperty("google_drive.storage.auth_url", drive.url() + "auth");
    }

    @After
    public void stopDrive() {
        drive.stop();
    }

    /**
     * Stores the rows with STORE ... USING storage, and throws the root cause when Pig fails.
     */
    static void store(Properties settings, TemporaryFolder temp, String rows, String storage) throws Throwable {
        File input = temp.newFile();
        Files.write(input.toPath(), rows.getBytes("UTF-8"));
        PigServer pig = new PigServer(ExecType.LOCAL, settings);
        pig.registerQuery("rows = LOAD '" + input + "' USING PigStorage(',');");
        try {
            // The storage text is appended straight after the class name, so it must carry the
            // parenthesised constructor arguments, e.g. "('report', 'NO', 'NO')". The output path
            // input + ".out" only gives STORE a location.
            pig.registerQuery("STORE rows INTO '" + input + ".out' USING com.jalsabex.pig.GoogleDriveStorage" + storage + ";");
        } catch (Exception e) {
            // Walking to the innermost cause lets tests assert on the storage function's own
            // exception type and message, such as FileTooLargeException, instead of Pig's wrapper.
            Throwable cause = e;
            while (cause.getCause() != null)
                cause = cause.getCause();
            throw cause;
        }
    }

    @Test
    public void replacesFileOfSameTitleHoldingQuote() throws Throwable {
        store(settings, temp, "a,1\n", "('it\\'s a \\\\ title')");
        store(settings, temp, "b,2\nc,3\n", "('it\\'s a \\\\ title')");
        assertEquals(1, drive.files.size());
        assertEquals("it's a \\ title", drive.files.get(0).title);
        assertEquals(DriveStandIn.SHEET_MIME_TYPE, drive.files.get(0).mimeType);
        assertEquals("b,2\nc,3\n", new String(drive.files.get(0).content, "UTF-8"));
    }

    @Test
    public void insertsNewFileConvertingOnlyWhenAsked() throws Throwable {
        // Both stores use the title report, yet two files result. With 'NO' as the third argument,
        // the second store therefore inserts beside the first.
        store(settings, temp, "a,1\n", "('report', 'YES_CONVERT', 'NO')");
        store(settings, temp, "a,1\n", "('report', 'NO', 'NO')");
        assertEquals(2, drive.files.size());
        assertEquals(DriveStandIn.SHEET_MIME_TYPE, drive.files.get(0).mimeType);
        assertEquals("text/csv", drive.files.get(1).mimeType);
    }

    @Test
    public void sheetLimitsApplyBeforeSignInAndOnlyWhenConverting() {
        // With no root or auth URL set, any attempt to sign in fails.
        Properties noCredentials = new Properties();
        // There are 257 columns in a single row. The tall input has 200001 rows of two columns, or
        // 400002 cells.
        String wide = String.join(",", Collections.nCopies(257, "x")) + "\n";
        String tall = String.join("", Collections.nCopies(200001, "x,y\n"));
        for (String rows : Arrays.asList(wide, tall)) {
            // With only a title, the store converts by default, as the first test shows. Because
            // there are no credentials, getting FileTooLargeException here proves the size check
            // runs before sign-in.
            assertThrows(GoogleDriveStorage.FileTooLargeException.class, () -> store(noCredentials, temp, rows, "('report')"));
            // With conversion off, the same rows pass the size check and get as far as sign-in.
            assertEquals("No credentials provided for connecting to Google Drive",
                    assertThrows(RuntimeException.class, () -> store(noCredentials, temp, rows, "('report', 'NO', 'YES_OVERWRITE')")).getMessage());
        }
    }

    @Test
    public void retriesFailedUploadThreeTimes() {
        settings.setProperty("google_drive.storage.root_url", drive.url() + "nowhere/");
        // The elapsed time below has only a floor, so longer waits would still pass.
        long start = System.currentTimeMillis();
        assertEquals("Number of retries exceeded", assertThrows(RuntimeException.class, () -> store(settings, temp, "a,1\n", "('report')")).getMessage());
        // waits 0, 1000 and 2000 ms before the three attempts
        assertTrue(System.currentTimeMillis() - start >= 3000);
    }
}
