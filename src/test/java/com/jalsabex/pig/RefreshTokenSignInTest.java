package com.jalsabex.pig;

import drive.DriveStandIn;

import java.lang.reflect.Method;
import java.util.Properties;

import org.apache.pig.Main;
import org.apache.pig.tools.pigstats.PigProgressNotificationListener;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * Sets the static client id, secret and refresh token, so it runs in a JVM of its own.
 */
public class RefreshTokenSignInTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void signsInWithOwnRefreshTokenAndReusesTheLast() throws Throwable {
        DriveStandIn drive = new DriveStandIn(0, temp.newFolder());
        Properties settings = new Properties();
        settings.setProperty("google_drive.storage.root_url", drive.url());
        settings.setProperty("google_drive.storage.token_server_url", drive.url() + "token");
        try {
            // one script run as Pig's command line runs it, each store titled with its refresh token
            String script = "set google_drive.storage.root_url '" + drive.url() + "'; set google_drive.storage.token_server_url '"
                    + drive.url() + "token'; rows = LOAD '" + temp.newFile() + "';";
            // Each token serves as the title, the output folder name and the refresh token, so a
            // file's title can be compared with the token it was uploaded under.
            for (String token : new String[] {"one", "two"})
                script += " STORE rows INTO '" + temp.getRoot() + "/" + token + "' USING com.jalsabex.pig.GoogleDriveStorage('" + token + "', 'NO', 'NO', 'client', 'secret', '" + token + "');";
            // The null first argument to invoke works because run is static. The listener argument
            // is passed as null.
            Method run = Main.class.getDeclaredMethod("run", String[].class, PigProgressNotificationListener.class);
            run.setAccessible(true);
            // -x local selects local mode, and -e passes the script text inline.
            run.invoke(null, new String[] {"-x", "local", "-e", script}, null);
            GoogleDriveStorageTest.store(settings, temp, "b,2\n", "('second')");
            assertEquals(3, drive.files.size());
            // Insertion order puts the script's two stores first, "one" then "two".
            for (DriveStandIn.StoredFile file : drive.files.subList(0, 2))
                assertEquals(file.title, file.refreshToken);
            assertEquals("second", drive.files.get(2).title);
        } finally {
            // Stopping in finally frees the server even when an assertion fails, since this class
            // has no @After.
            drive.stop();
        }
    }
}
