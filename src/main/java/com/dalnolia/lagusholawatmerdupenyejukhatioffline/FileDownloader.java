/*
 * Fetches one HTTP(S) resource per request into a file on the IntentService worker thread and
 * reports each step as a local broadcast carrying all extras of the request. onStartCommand runs
 * on the main thread and puts a cancelled URI into a concurrent set before the CANCEL intent is
 * queued. The worker reads that set before a download starts and between blocks, then clears the
 * mark and settles the outcome. A download that does not end as DOWNLOADED has its target file
 * deleted.
 */
package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the extras of the request.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = AudioCacheFileService.PREFIX;
    private static final String EXTRA = AudioCacheFileService.EXTRA;
    /**
     * The cancel action is acted on in onStartCommand; when it later reaches onHandleIntent it is
     * ignored.
     */
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    /**
     * URIs whose download is cancelled; set on the main thread, read on the worker thread before
     * the download starts and between the blocks that it reads.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A CANCEL marks its URI before it is queued, so it reaches a queued or running download. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Marking here, on the main thread, matters: the worker handles intents one after
            // another, so a cancel only seen in onHandleIntent would wait behind the download it
            // is meant to stop.
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // The outcome starts as DOWNLOADED and is changed by a failure or a cancel mark; a request
        // skipped because it was already marked ends as CANCELLED through the remove below.
        String result = "DOWNLOADED";
        String message = null;
        try {
            if (!cancelled.contains(fromUri)) {
                download(intent, fromUri, toPath);
            }
        } catch (IOException e) {
            result = "ERROR";
            // Some IOExceptions carry no message, so the exception's own text is used instead.
            message = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        // The mark is cleared only here, when a request for that URI is handled, so a mark stays
        // in the set until such a request arrives, which it then cancels.
        if (cancelled.remove(fromUri)) {
            result = "CANCELLED";
        }
        if (!"DOWNLOADED".equals(result)) {
            // Removes whatever a failed or cancelled download wrote, including a partial file.
            new File(toPath).delete();
        }
        // ERROR_MESSAGE stays null unless the download failed.
        send(broadcast(result, intent).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void download(Intent intent, String fromUri, String toPath) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                http.setRequestProperty("Accept", accept);
            }
            int code = http.getResponseCode();
            // Any status outside 2xx, such as 404, fails before the output file is opened, so no
            // file is created.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + fromUri);
            }
            String type = http.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "text/HTML; charset=utf-8" becomes "text/html", so
            // entries in the list must be lower case and without parameters.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type + ": " + fromUri);
            }
            send(broadcast("DOWNLOADING", intent));
            // getContentLength gives -1 when the server sends no length; then done never equals
            // total and progress is reported only in 64 KiB steps.
            long total = http.getContentLength();
            long done = 0;
            long reported = 0;
            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(toPath)) {
                byte[] buffer = new byte[8192];
                // The cancel mark is checked before each read, so a cancel takes effect after the
                // current block; read returns -1 at the end of the body, which ends the loop.
                for (int n; !cancelled.contains(fromUri) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Reports after each further 65536 bytes and once at the end: a 100000-byte
                    // body read in 8192-byte blocks reports at 65536 and at 100000, while a body
                    // under 64 KiB reports only once, with done equal to total.
                    if (done - reported >= 65536 || done == total) {
                        reported = done;
                        send(broadcast("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
        } finally {
            http.disconnect();
        }
    }

    private static Intent broadcast(String what, Intent request) {
        // CATEGORY_DEFAULT is added so that filters listing that category match, and putExtras
        // hands FROM_URI, TO_PATH and the other request extras back to the receivers.
        return new Intent(PREFIX + "FileDownloader.broadcast." + what)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
