/*
 * Builds Google Drive access for the account whose name is stored under PREF_ACCOUNT_NAME in
 * SettingsService, always with the read-only Drive scope and an exponential back-off. getFiles
 * builds the credential on the caller's thread, then builds the Drive client and runs one
 * files().list request on a new thread. It passes the result's JSON text to the MyCallback given
 * through setCallback, or null on an I/O error. getToken is a static shortcut that fetches an
 * access token directly and returns null when no account is stored.
 */
package com.lanrebex.services;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.lanrebex.models.DriveOptions;

import java.io.IOException;
import java.util.Arrays;

public class DriveService {
    /**
     * Preference key for the chosen Google account name; SettingsService returns "" when it was
     * never set.
     */
    public static final String PREF_ACCOUNT_NAME = "accountName";
    public static final String IS_AUTO_SYNC = "isAutoSync";

    /**
     * Global instance of the JSON factory.
     */
    public static final JacksonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();
    /**
     * getFiles invokes this on its worker thread, so implementations run off the main thread.
     */
    private MyCallback callback;

    /**
     * Returns null without any network call when the stored account name is empty. Otherwise
     * credential.getToken performs a blocking fetch and can throw IOException or
     * GoogleAuthException.
     */
    public static String getToken(Context context) throws IOException, GoogleAuthException
    {
        SettingsService settings = new SettingsService(context);
        String accountName = settings.getString(PREF_ACCOUNT_NAME);
        if (!accountName.equals(""))
        {
            GoogleAccountCredential credential =
                    GoogleAccountCredential.usingOAuth2(context, Arrays.asList(
                            new String[]
                                    { DriveScopes.DRIVE_READONLY })).setBackOff(
                            new ExponentialBackOff());
            // Uses the same account type string as getCredential, so both paths select the same
            // account.
            credential.setSelectedAccount(
                    new Account(accountName, "com.telralia.musicplayer"));
            return credential.getToken();
        }
        return null;
    }

    /**
     * Uses the same scope and back-off as getToken but does not check for an empty name. Android's
     * Account rejects an empty name with IllegalArgumentException.
     */
    public GoogleAccountCredential getCredential(Context context, String accountName)
    {
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(context, Arrays.asList(
                        new String[]
                                { DriveScopes.DRIVE_READONLY })).setBackOff(
                        new ExponentialBackOff());
        Account account = new Account(accountName, "com.telralia.musicplayer");
        credential.setSelectedAccount(account);
        return credential;
    }

    /**
     * Build a Drive services object
     *
     * @param credential an authorized GoogleAccountCredentials object
     * @return an authorized Drive services object.
     */
    public Drive buildService(GoogleAccountCredential credential)
    {
        // Creates a new transport on each call. The system property drive.rootUrl can point the
        // client at another endpoint; otherwise the default Drive root URL is used.
        HttpTransport transport = new NetHttpTransport();
        return new Drive.Builder(transport, JSON_FACTORY,
                credential).setApplicationName("Drive Player")
                .setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL)).build();
    }

    /**
     * Must be set before getFiles, because the worker thread calls the callback without a null
     * check.
     */
    public void setCallback(MyCallback callback)
    {
        this.callback = callback;
    }

    /**
     * To query a list of Google Drive files.
     *
     * @param context Activity/Service Context
     */
    public void getFiles(final Context context, final DriveOptions options)
    {
        // The credential is built on the calling thread; only client construction and the request
        // run on the new thread.
        SettingsService settingsService = new SettingsService(context);
        final GoogleAccountCredential credential =
                getCredential(context, settingsService.getString(PREF_ACCOUNT_NAME));
        new Thread(new Runnable()
        {
            public void run()
            {
                Drive service = buildService(credential);
                Drive.Files.List listFiles;
                String list;
                // The query is always combined with the trashed filter: "'root' in parents"
                // becomes "'root' in parents and trashed = false". A null query turns into the
                // text "null and trashed = false".
                String q = options.query + " and trashed = false";
                try
                {
                    Log.d("DriveService", q);
                    listFiles = service
                            .files()
                            .list();
                    listFiles.setQ(q);

                    // Limits the response to the next-page token and seven item fields; other
                    // fields of the returned items stay unset.
                    listFiles.setFields(
                            "nextPageToken, items(title, downloadUrl, fileSize, modifiedDate, id, mimeType, thumbnailLink)");
                    // A null or empty token requests the first page; passing the previous result's
                    // nextPageToken fetches the page after it.
                    if (options.pageToken != null && !options.pageToken.equals(""))
                    {
                        Log.d("DriveService", "setPageToken" + options.pageToken);
                        listFiles.setPageToken(options.pageToken);
                    }

                    if (options.orderBy != null && !options.orderBy.equals(""))
                    {
                        Log.d("DriveService", "setOrderBy " + options.orderBy);
                        listFiles.setOrderBy(options.orderBy);
                    }

                    // Zero leaves the page size to the server default.
                    if (options.maxResult != 0)
                    {
                        Log.d("DriveService", "setMaxResults" + options.maxResult);
                        listFiles.setMaxResults(options.maxResult);
                    }

                    // execute blocks on the network, so this request runs on the separate thread.
                    FileList files = listFiles.execute();
                    list = files.toString();
                    callback.callbackCall(list);
                } catch (IOException e)
                {
                    e.printStackTrace();
                    // A null argument signals failure, so callbacks must handle null as well as
                    // JSON text.
                    callback.callbackCall(null);
                }
            }
        }).start();
    }
}
