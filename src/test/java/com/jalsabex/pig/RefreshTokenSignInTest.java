package com.jalsabex.pig;

import drive.DriveStandIn;

import java.util.Properties;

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
    public void signsInWithRefreshTokenAndReusesIt() throws Throwable {
        DriveStandIn drive = new DriveStandIn(0, temp.newFolder());
        Properties settings = new Properties();
        settings.setProperty("google_drive.storage.root_url", drive.url());
        settings.setProperty("google_drive.storage.token_server_url", drive.url() + "token");
        try {
            GoogleDriveStorageTest.store(settings, temp, "a,1\n", "('first', 'NO', 'NO', 'client', 'secret', 'refresh')");
            GoogleDriveStorageTest.store(settings, temp, "b,2\n", "('second')");
            assertEquals(2, drive.files.size());
            assertEquals("second", drive.files.get(1).title);
        } finally {
            drive.stop();
        }
    }
}
