/*
 * Tests DriveService's listing and token against a DriveServer serving a temporary folder that
 * holds a.mp3 of 2 bytes and b.mp3 of 1 byte. setUp points the drive.rootUrl property at that
 * server and stores an account name; tearDown closes the server and clears the property. getFiles
 * turns the callback-based listing into a blocking call, which Launch uses as well.
 */
package com.lanrebex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.lanrebex.models.DriveOptions;
import com.lanrebex.stubs.DriveServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DriveServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private DriveServer server;

    @Before
    public void setUp() throws Exception {
        // The sizes differ, so a listed fileSize of "2" identifies a.mp3.
        Files.write(folder.newFile("a.mp3").toPath(), new byte[] {1, 2});
        Files.write(folder.newFile("b.mp3").toPath(), new byte[] {3});
        server = new DriveServer(folder.getRoot());
        System.setProperty("drive.rootUrl", server.rootUrl());
        new SettingsService(app).setString(DriveService.PREF_ACCOUNT_NAME, "listener@example.com");
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty("drive.rootUrl");
    }

    private static String getPage(String pageToken) throws Exception {
        // One result per page, ordered by title: the first page holds a.mp3 and a nextPageToken,
        // the second holds b.mp3 and no token.
        DriveOptions options = new DriveOptions();
        options.query = "mimeType contains 'audio'";
        options.orderBy = "title";
        options.pageToken = pageToken;
        options.maxResult = 1;
        return getFiles(options);
    }

    /** Lists the Drive files as the script layer does, and gives what the callback gets. */
    public static String getFiles(DriveOptions options) throws Exception {
        CompletableFuture<String> listed = new CompletableFuture<>();
        DriveService drive = new DriveService();
        // Only the list callback completes the future; status messages are ignored.
        drive.setCallback(new MyCallback() {
            @Override
            public void callbackCall(String data) {
                listed.complete(data);
            }

            @Override
            public void callbackStatusCall(String data) {
            }
        });
        drive.getFiles(RuntimeEnvironment.getApplication(), options);
        // Waits at most 30 seconds; if the callback never comes, get throws TimeoutException.
        return listed.get(30, TimeUnit.SECONDS);
    }

    @Test
    public void getFilesHandsTheListToTheCallbackPageByPage() throws Exception {
        JSONObject first = new JSONObject(getPage(null));
        assertEquals("a.mp3", first.getJSONArray("items").getJSONObject(0).getString("title"));
        assertEquals("2", first.getJSONArray("items").getJSONObject(0).getString("fileSize"));

        JSONObject second = new JSONObject(getPage(first.getString("nextPageToken")));
        assertEquals(1, second.getJSONArray("items").length());
        assertEquals("b.mp3", second.getJSONArray("items").getJSONObject(0).getString("title"));
        assertFalse(second.has("nextPageToken"));
    }

    @Test
    public void getFilesHandsNullWhenTheListFails() throws Exception {
        // With the server closed before the request, the listing fails and the callback receives
        // null.
        server.close();

        assertNull(getPage(null));
    }

    @Test
    public void getTokenGivesTheSignedInAccountsTokenAndNullWithoutAnAccount() throws Exception {
        assertNotNull(DriveService.getToken(app));

        // An empty account name counts as no account.
        new SettingsService(app).setString(DriveService.PREF_ACCOUNT_NAME, "");

        assertNull(DriveService.getToken(app));
    }
}
