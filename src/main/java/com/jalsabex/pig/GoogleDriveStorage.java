/*
 * Acts as a Pig store function that writes comma-delimited output through PigStorage and, once the
 * job succeeds, publishes that output to Google Drive. cleanupOnSuccess merges every output file
 * into one local CSV and checks it against size, column and cell limits. It then gets credentials
 * from getCredentials and uploads the file with a linear-backoff retry loop. The upload either
 * updates the first file whose title matches or inserts a new one. Credentials come from the
 * constructor, from static fields left by an earlier instance, or from a token URL in the job
 * configuration.
 */
package com.jalsabex.pig;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.pig.builtin.PigStorage;

public class GoogleDriveStorage extends PigStorage {
    /**
     * Job configuration keys: an endpoint that returns a bare access token, the Drive root URL and
     * the OAuth token server URL.
     */
    private static final String AUTH_TOKEN_URL_PARAM = "google_drive.storage.auth_url";
    private static final String ROOT_URL_PARAM = "google_drive.storage.root_url";
    private static final String TOKEN_SERVER_URL_PARAM = "google_drive.storage.token_server_url";
    /**
     * The constructor arguments must equal these strings exactly to enable the option; any other
     * value disables it, and a null argument fails in equals.
     */
    private static final String YES_CONVERT_SHEETS_STR = "YES_CONVERT";
    private static final String YES_OVERWRITE_STR = "YES_OVERWRITE";
    /**
     * Shared by every instance in the JVM: only the six-argument constructor sets them, so later
     * instances built without credentials reuse the last values set. An instance built with
     * them signs in with its own.
     */
    private static String CLIENT_ID, REFRESH_TOKEN, CLIENT_SECRET;
    /**
     * Per-instance credentials, left null unless the six-argument constructor is used.
     */
    private String clientId, refreshToken, clientSecret;

    /**
     * Only the one-argument constructor keeps these true defaults.
     */
    private boolean convertToSheets = true;
    private boolean overwriteExisting = true;
    private String fileName;

    /**
     * 20 MB is 20,971,520 bytes, and maxSize is 1,073,741,824 bytes; the cell limit is compared
     * against an estimate, not an exact count.
     */
    private static final long maxConvertSize = 1024*1024*20; //20 MB
    private static final int maxConvertCells = 400000;
    private static final int maxConvertColumns = 256;
    private static final long maxSize = 1024*1024*1024;

    private static final int numRetries = 3;
    private static final int sleepTime = 1000;

    /**
     * Returns null when the key is unset, which makes getCredentials skip the token URL path.
     */
    public static String getAuthTokenUrl(Configuration conf) {
        return conf.get(AUTH_TOKEN_URL_PARAM);
    }
    public GoogleDriveStorage(String fileName, String convertToSheets, String overwriteExisting, String clientId, String clientSecret, String refreshToken) {
        super(",");
        this.fileName = fileName;
        this.convertToSheets = convertToSheets.equals(YES_CONVERT_SHEETS_STR);
        this.overwriteExisting = overwriteExisting.equals(YES_OVERWRITE_STR);
        // Also overwrites the shared static credentials, so instances built later without them
        // reuse these values.
        this.clientId = CLIENT_ID = clientId;
        this.refreshToken = REFRESH_TOKEN = refreshToken;
        this.clientSecret = CLIENT_SECRET = clientSecret;
    }
    public GoogleDriveStorage(String fileName, String convertToSheets, String overwriteExisting) {
        super(",");
        this.fileName = fileName;
        this.convertToSheets = convertToSheets.equals(YES_CONVERT_SHEETS_STR);
        this.overwriteExisting = overwriteExisting.equals(YES_OVERWRITE_STR);
    }
    public GoogleDriveStorage(String fileName) {
        super(",");
        this.fileName = fileName;
    }

    /**
     * Every non-directory entry directly under the output location is appended, in listing order,
     * to one temp file. Because readLine strips line terminators, each line is rewritten with the
     * local line separator, including the last one.
     */
    public void cleanupOnSuccess(String location, Job job) {
        Configuration conf = job.getConfiguration();
        Path outputPath = new Path(location);

        HttpTransport httpTransport = new NetHttpTransport();
        JsonFactory jsonFactory = new JacksonFactory();

        try {
            File tempFile = File.createTempFile("temp", "csv");
            FileSystem fs = outputPath.getFileSystem(conf);
            FileStatus[] fileStatuses = fs.listStatus(outputPath);
            FileWriter fileWriter = new FileWriter(tempFile);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

            int totalLines = 0;
            int numCommas = 0;
            for (FileStatus status : fileStatuses) {
                if (status.isDir()) {
                    continue;
                }
                Path filePath = status.getPath();
                System.out.println(filePath.toString());
                FSDataInputStream stream = fs.open(filePath);
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                String data;
                while ((data = reader.readLine()) != null) {
                    // Counts every comma, including any inside quoted fields, so the column and
                    // cell figures are estimates.
                    numCommas += StringUtils.countMatches(data, ",");
                    String dataWithNewLine = data + System.getProperty("line.separator");
                    bufferedWriter.write(dataWithNewLine);
                    totalLines++;
                }
                reader.close();
            }

            bufferedWriter.close();
            fileWriter.close();

            // The length is read only after the writers are closed, so all buffered data is
            // counted.
            long fileSize = tempFile.length();

            // The Sheets size check runs before the 1 GB check, so a 30 MB file with conversion on
            // reports the 20 MB limit.
            if (convertToSheets && fileSize > maxConvertSize)
                throw new FileTooLargeException("Uploaded file is " + convertBytesToMB(fileSize) + " MB which exceeds the " + convertBytesToMB(maxConvertSize) + "MB limit Google imposes on Google Sheets");

            if (fileSize > maxSize)
                throw new FileTooLargeException("Uploaded file is " + convertBytesToMB(fileSize) + " MB which exceeds the 1 GB limit on uploads");

            if (convertToSheets && numColumns(totalLines, numCommas) > maxConvertColumns)
                throw new FileTooLargeException("Uploaded file exceeds the " + maxConvertColumns + " column limit Google imposes on Google Sheets");

            if (convertToSheets && totalCellCount(totalLines, numCommas) > maxConvertCells)
                throw new FileTooLargeException("Uploaded file exceeds the 400,000 cell limit Google imposes on Google Sheets");

            // Credentials are requested only after every limit check passes; an IOException here
            // reaches the outer catch and is not retried.
            GoogleCredential credential = getCredentials(httpTransport, jsonFactory, conf);

            Drive service = new Drive.Builder(httpTransport, jsonFactory, credential).setRootUrl(conf.get(ROOT_URL_PARAM, Drive.DEFAULT_ROOT_URL)).setApplicationName("Mortar Data").build();

            FileContent fileContent = new FileContent("text/csv", tempFile);

            boolean success = false;
            // This metadata is used only for inserts; an update sends the metadata of the existing
            // file instead.
            com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
            body.setTitle(fileName);
            body.setMimeType("text/csv");

            int numAttempts = 0;
            // Three attempts in total, waiting 0, 1000 and 2000 ms before each. An IOException is
            // logged and the upload is tried again; an interrupt is logged and ends the upload. A
            // FileTooLargeException is unchecked, so it passes the IOException handler below.
            while (!success) {
                // The count is checked before each attempt, so the third failure ends the loop
                // with this exception.
                if (numAttempts >= numRetries)
                    throw new RuntimeException("Number of retries exceeded");
                try {
                    Thread.sleep(getSleepTime(numAttempts));
                    numAttempts++;
                    if (overwriteExisting)
                        success = overwriteExisting(service, fileContent, body);
                    else
                        success = insertNew(service, fileContent, body);
                } catch (IOException e) {
                    mLog.error("Caught exception", e);
                } catch (InterruptedException e) {
                    mLog.error("Caught thread exception", e);
                    // Restores the interrupt flag so code further up can still see the interrupt.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
            }
            tempFile.delete();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Instance credentials are tried first, and the static ones are used only when all three
     * instance values are null. If all three resolved values are set, a refresh-token credential
     * is built. Otherwise the token URL is tried, and if that is unset the method throws. With a
     * partial set, such as a clientId but no refresh token, neither source applies and the token
     * URL is used.
     */
    private GoogleCredential getCredentials(HttpTransport httpTransport, JsonFactory jsonFactory, Configuration conf) throws IOException {
        String clientId = this.clientId, clientSecret = this.clientSecret, refreshToken = this.refreshToken;
        if (clientId == null && clientSecret == null && refreshToken == null) {
            clientId = CLIENT_ID;
            clientSecret = CLIENT_SECRET;
            refreshToken = REFRESH_TOKEN;
        }
        if (clientId != null && clientSecret != null && refreshToken != null) {
            GoogleCredential credential = new GoogleCredential.Builder().setTransport(httpTransport).setJsonFactory(jsonFactory).setClientSecrets(clientId, clientSecret).setTokenServerEncodedUrl(conf.get(TOKEN_SERVER_URL_PARAM, GoogleOAuthConstants.TOKEN_SERVER_URL)).build();
            credential.setRefreshToken(refreshToken);
            // Requests an access token right away, so bad credentials fail here rather than during
            // the upload.
            credential.refreshToken();
            return credential;
        }

        if (GoogleDriveStorage.getAuthTokenUrl(conf) != null) {
            String url = GoogleDriveStorage.getAuthTokenUrl(conf);
            HttpRequest request = httpTransport.createRequestFactory().buildGetRequest(new GenericUrl(url));
            // The whole response body is used as the access token.
            String accessToken = request.execute().parseAsString();
            return new GoogleCredential().setAccessToken(accessToken);
        }

        throw new RuntimeException("No credentials provided for connecting to Google Drive");
    }

    /**
     * Updates the first match the list call returns, and inserts only when no untrashed file has
     * the title. It always returns true; failures surface as IOException.
     */
    private boolean overwriteExisting(Drive service, FileContent fileContent, com.google.api.services.drive.model.File body) throws IOException {
        com.google.api.services.drive.model.File file;
        // escape backslashes and quotes so the file name cannot alter the query
        String escapedName = fileName.replace("\\", "\\\\").replace("'", "\\'");
        FileList files = service.files().list().setQ("title='" + escapedName + "' and trashed=false").execute();
        if (!files.getItems().isEmpty()) {
            file = files.getItems().get(0);
            // Resets the stored type to CSV before the new content is sent, which lets the convert
            // flag apply to it.
            file.setMimeType("text/csv");
            service.files().update(file.getId(), file, fileContent).setConvert(convertToSheets).execute();
        } else {
            file = service.files().insert(body, fileContent).setConvert(convertToSheets).execute();
            System.out.println("File ID: " + file.getId());
        }
        return true;
    }

    private boolean insertNew(Drive service, FileContent fileContent, com.google.api.services.drive.model.File body) throws IOException {
        // Always creates a new file, even when files with the same title already exist.
        service.files().insert(body, fileContent).setConvert(convertToSheets).execute();
        return true;
    }

    /**
     * Linear backoff: attempts 0, 1 and 2 wait 0, 1000 and 2000 ms. Subclasses may override it.
     */
    protected int getSleepTime(int numAttempts) {
        return sleepTime * numAttempts;
    }

    /**
     * Assumes each line holds its comma count plus one fields, so 10 lines with 25 commas give 35
     * cells.
     */
    private int totalCellCount(int numLines, int numCommas) {
        return numCommas + numLines;
    }

    // estimates the column count from the average number of commas per line
    private int numColumns(int numLines, int numCommas) {
        if (numLines == 0)
            return 0;
        // Integer division truncates, so 10 lines with 25 commas give 25/10 + 1 = 3 columns.
        return (numCommas/numLines) + 1;
    }

    /**
     * Truncates toward zero, so a 1.5 MB file is reported as 1 MB.
     */
    private static long convertBytesToMB(long bytes) {
        return bytes / (1024 * 1024);
    }

    /**
     * Unchecked, so it passes the IOException handlers in cleanupOnSuccess and reaches Pig
     * directly.
     */
    public class FileTooLargeException extends RuntimeException {
        public FileTooLargeException(String message) {
            super(message);
        }
    }

}
