/*
 * Runs the network work that task subclasses do inside call(): it fetches text into a
 * StringBuilder, saves a URL to a file, and downloads with resume and progress reporting. The
 * httpRequestGet overloads and getInputStream make up to MAX_ATTEMPTS tries. They record the
 * outcome in responseCode and the inherited exceptionMessage, which callers read after the method
 * returns. Cancellation is polled through isCancelled() between buffer reads, so abort() from
 * another thread stops a transfer at the next chunk. The resumable downloadFile fills the shared
 * progress array, with progress[0] as the current value and progress[1] as the maximum, and hands
 * it to publishProgress.
 */
package com.galleza.tasks;

import com.galleza.data.consts.NETWORK;
import com.galleza.utils.IOUtils;
import com.galleza.utils.InStream;
import com.galleza.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

import timber.log.Timber;

public class BaseNetworkTask<T> extends BaseTask<T> {

    /**
     * Counts the first try, so a failing request is tried at most twice.
     */
    public static final int MAX_ATTEMPTS = 2;
    /**
     * Stored in responseCode so callers can tell a timeout apart from the generic ERROR (0).
     */
    public static final int SOCKET_TIMED_OUT = -99;
    protected static final String NO_SPACE = "No Space";
    protected static final String NOT_FOUND = "Not Found";

    /**
     * Starts at ERROR, so a task that never ran a request reports failure.
     */
    protected int responseCode = ERROR;

    /**
     * Returns response code for network request:
     * - 1 = success response
     * - 0 = error
     * - -99 = socket timed out
     *
     * @return response code
     */
    public final int getResponseCode() {
        return responseCode;
    }

    /**
     * Executes a GET request and reads the response text into the provided builder
     *
     * @param result builder the response text is written into
     * @param url    request URL
     * @return True if the response was read, else false
     */
    protected boolean httpRequestGet(StringBuilder result, String url) {
        if (result == null || StringUtils.isBlank(url)) {
            return false;
        }

        // Retry loop: each caught exception on the first attempt falls through to the while test
        // and tries again unless cancelled; a failure on the last attempt returns false from
        // inside the catch.
        int attempt = 0;
        do {
            attempt++;
            Timber.i("Http Request: Attempt(%d)", attempt);
            Reader reader = null;
            try {
                reader = getInputReader(url);

                char[] buffer = new char[8192];
                int read;
                // Clears text from an earlier partial attempt so a retry does not append to it.
                result.setLength(0);
                while ((read = reader.read(buffer)) > 0) {
                    // A cancel stops reading, but the partial text stays in result and the method
                    // still marks SUCCESS and returns true.
                    if (isCancelled()) {
                        break;
                    }
                    result.append(buffer, 0, read);
                }
                responseCode = SUCCESS;
                return true;
            } catch (SocketTimeoutException e) {
                exceptionMessage = e.getMessage();
                responseCode = SOCKET_TIMED_OUT;
                Timber.e(e);
                if (attempt >= MAX_ATTEMPTS) {
                    // try only 2 times (including original)
                    return false;
                }
            } catch (Exception e) {
                Timber.e(e);
                exceptionMessage = e.getMessage();
                responseCode = ERROR;
                if (attempt >= MAX_ATTEMPTS) {
                    // try only 2 times (including original)
                    return false;
                }
            } finally {
                // Runs on every attempt, including the early returns, so each failed attempt's
                // reader is closed before the retry.
                IOUtils.safeClose(reader);
            }
        } while (attempt < MAX_ATTEMPTS && !isCancelled());

        // Reached only when the loop exits after a failed first attempt because the task was
        // cancelled, so this yields false.
        return !isCancelled();
    }

    /**
     * Saves requestUrl into targetFile, overwriting it each attempt; true only when the finished
     * file is non-empty, and a failed attempt deletes the partial file before retrying.
     */
    protected boolean httpRequestGet(File targetFile, String requestUrl) {
        if (targetFile == null) {
            return false;
        }

        int attempt = 0;
        do {
            attempt++;
            Timber.i("Http Request: Attempt(%d)", attempt);
            InputStream input = null;
            OutputStream output = null;

            try {
                input = InStream.streamFromUrl(requestUrl);
                output = new FileOutputStream(targetFile);
                byte[] buffer = new byte[8192];
                int read;
                // Cancellation is checked after each read, so at most one more buffer is fetched
                // and then dropped.
                while ((read = input.read(buffer)) > 0 && !isCancelled()) {
                    output.write(buffer, 0, read);
                }
                output.flush();
                responseCode = SUCCESS;
                // return true if file was downloaded: the length is bigger than 0
                return targetFile.length() > 0;
            } catch (SocketTimeoutException e) {
                responseCode = SOCKET_TIMED_OUT;
                exceptionMessage = e.getMessage();
                Timber.e(e);
                // Removes the partial file so a failed download never leaves truncated data
                // behind.
                targetFile.delete();
                if (attempt >= MAX_ATTEMPTS) {
                    // try only 2 times (including original)
                    return false;
                }
            } catch (Exception e) {
                responseCode = ERROR;
                exceptionMessage = e.getMessage();
                Timber.e(e);
                targetFile.delete();
                if (attempt >= MAX_ATTEMPTS) {
                    // try only 2 times (including original)
                    return false;
                }
            } finally {
                IOUtils.safeClose(input);
                IOUtils.safeClose(output);
            }
        } while (attempt < MAX_ATTEMPTS && !isCancelled());

        // Reached only when the first attempt failed and the task was then cancelled.
        return false;
    }

    /**
     * Downloads file from provided URL to specified Target File
     *
     * @param url        request URL
     * @param targetFile Target File to be written into
     * @return True if the file is not empty and the task was not cancelled, else false
     */
    protected boolean downloadFile(String url, File targetFile) {
        // Single attempt with no retry; only IOException is caught, and responseCode is not
        // updated here.
        byte[] buffer = new byte[8192];
        int readSize;

        InputStream input = null;
        BufferedOutputStream output = null;
        try {
            input = InStream.streamFromUrl(url);
            output = new BufferedOutputStream(new FileOutputStream(targetFile), 524288);

            // The cancel check comes first, so a cancelled task stops before issuing another read.
            while (!isCancelled() && (readSize = input.read(buffer)) != -1) {
                output.write(buffer, 0, readSize);
            }
            output.flush();
            return targetFile.length() > 0 && !isCancelled();
        } catch (IOException e) {
            Timber.e(e);
            // After this delete the length is 0, so the final return below gives false for any
            // IOException.
            targetFile.delete();
        } finally {
            IOUtils.safeClose(output);
            IOUtils.safeClose(input);
        }
        return targetFile.length() > 0 && !isCancelled();
    }

    /**
     * Downloads file from provided URL to specified Target File, resuming a partial download if present
     *
     * @param hostname      request URL
     * @param document      Target File to be written into
     * @param index         index of the file among the downloaded files
     * @param progressCount number of files sharing the published progress
     * @return True if the download finished without being cancelled, else false
     */
    protected boolean downloadFile(URL hostname, File document, int index, int progressCount) {
        BufferedOutputStream output = null;
        BufferedInputStream input = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) hostname.openConnection();

            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", NETWORK.USER_AGENT);
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);

            // An existing non-empty file is treated as a partial download, and its length becomes
            // the byte offset to resume from.
            long responseOffset = document.length();
            if (responseOffset > 0) {
                connection.addRequestProperty("Range", "bytes=" + responseOffset + '-');
            }

            connection.connect();
            // This local shadows the responseCode field, so the field keeps its previous value for
            // this download.
            int responseCode = connection.getResponseCode();
            long totalLength;
            // 206 means the server honoured the Range header; the body is appended. Example: 1000
            // bytes on disk and a Content-Length of 4000 give totalLength 5000.
            if (responseCode == 206) {
                totalLength = connection.getContentLength() + responseOffset;
                output = new BufferedOutputStream(new FileOutputStream(document, true), 524288);
            } else if (responseCode == 200) {
                totalLength = connection.getContentLength();
                responseOffset = 0;
                output = new BufferedOutputStream(new FileOutputStream(document), 524288);
            } else {
                Timber.e(connection.getResponseMessage());
                // Any other status discards the partial file, so the next call starts from
                // scratch.
                document.delete();
                exceptionMessage = responseCode == 404 || responseCode == 400 ?
                        NOT_FOUND : connection.getResponseMessage();
                return false;
            }

            // Requires free space above one eighth of the total size, e.g. a totalLength of
            // 8,000,000 needs more than 1,000,000 usable bytes.
            if (document.getUsableSpace() <= totalLength / 8) {
                exceptionMessage = NO_SPACE;
                return false;
            }

            input = new BufferedInputStream(connection.getInputStream(), 8192);

            // With several files, progress[1] is treated as progressCount equal slices. Example:
            // progress[1] 300 and count 3 give a step of 100; a 500-byte file raises the step to
            // 500 and progress[1] to 1500.
            if (progressCount > 1) {
                long step = progress[1] / progressCount;
                if (step < totalLength) {
                    step = totalLength;
                    progress[1] = (int) (progressCount * totalLength);
                }
                writeWithIndexAndMultiplier(input, output, index, totalLength, step);
            } else {
                // For a single file the maximum is its full length, and counting starts at
                // responseOffset so a resumed download shows the bytes already on disk.
                progress[1] = (int) totalLength;
                writeWithProgress(input, output, responseOffset);
            }

            // A cancel during the copy leaves the partial file in place, which a later call can
            // resume via the Range header.
            return !isCancelled();
        } catch (IOException e) {
            Timber.e(e);
            exceptionMessage = e.getLocalizedMessage();
        } finally {
            IOUtils.safeClose(output);
            IOUtils.safeClose(input);
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    /**
     * Publishes the absolute byte count after every chunk; progress[1] must already hold the
     * total.
     */
    private void writeWithProgress(InputStream input, OutputStream output, long responseOffset) throws IOException {
        int readBytes;
        byte[] buffer = new byte[8192];
        long downloaded = responseOffset;
        while ((readBytes = input.read(buffer)) > 0 && !isCancelled()) {
            output.write(buffer, 0, readBytes);
            downloaded += readBytes;
            // Publishing the progress....
            progress[0] = (int) downloaded;
            publishProgress(progress);
        }
        output.flush();
    }

    /**
     * Maps file number index into its own slice of width multiplier: slice start index*multiplier
     * plus the downloaded fraction of fileLength scaled to multiplier.
     */
    private void writeWithIndexAndMultiplier(InputStream input, OutputStream output, int index, long fileLength, long multiplier) throws IOException {
        byte[] buffer = new byte[8192];
        int readBytes;
        long downloaded = 0;
        while ((readBytes = input.read(buffer)) > 0 && !isCancelled()) {
            output.write(buffer, 0, readBytes);
            downloaded += readBytes;
            // Publishing the progress....
            progress[0] = (int) (index * multiplier + (int) ((double) downloaded / fileLength * multiplier));
            publishProgress(progress);
        }
        output.flush();
    }

    protected Reader getInputReader(String requestUrl) throws IOException {
        return getInputReader(requestUrl, null);
    }
    protected Reader getInputReader(String requestUrl, Map<String, String> headers) throws IOException {
        // Goes through getInputStream, so it inherits its retries and responseCode updates.
        return InStream.fixBOM(getInputStream(requestUrl, headers));
    }
    protected InputStream getInputStream(String requestUrl) {
        return getInputStream(requestUrl, null);
    }

    /**
     * Returns the first non-null stream. A null from InStream without an exception also counts as
     * an attempt but leaves responseCode unchanged, and two such results make this return null.
     */
    protected InputStream getInputStream(String requestUrl, Map<String, String> headers) {
        int attempt = 0;
        InputStream input = null;
        do {
            attempt++;
            Timber.i("Http Request: Attempt(%d)", attempt);
            try {
                if (headers == null) {
                    input = InStream.streamFromUrl(requestUrl);
                } else {
                    input = InStream.streamFromUrl(requestUrl, headers);
                }
                if (input != null) {
                    responseCode = SUCCESS;
                    return input;
                }
            } catch (SocketTimeoutException e) {
                exceptionMessage = e.getMessage();
                responseCode = SOCKET_TIMED_OUT;
                Timber.e(e);
                if (attempt >= MAX_ATTEMPTS) {
                    // try only 2 times (including original)
                    return null;
                }
            } catch (Exception e) {
                Timber.e(e);
                exceptionMessage = e.getMessage();
                responseCode = ERROR;
                if (attempt >= MAX_ATTEMPTS) {
                    // try only 2 times (including original)
                    return null;
                }
            }
        } while (attempt < MAX_ATTEMPTS && !isCancelled());
        // Null here, since every non-null stream has already been returned.
        return input;
    }
}
