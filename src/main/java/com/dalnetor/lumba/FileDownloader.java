package com.dalnetor.lumba;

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
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time. Every broadcast carries the
 * request's extras, which the receivers read.
 */
public class FileDownloader extends IntentService {

    /**
     * Cancels not yet handled, counted by URI. A download for a URI counted here was queued
     * before the cancel, so it is the one the cancel means.
     */
    private final Map<String, Integer> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is seen here on the main thread because onHandleIntent would see it only after
        // the download it cancels.
        if (intent != null && "com.dalnetor.lumba.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancels.merge(intent.getStringExtra("com.dalnetor.lumba.extra.FROM_URI"), 1, Integer::sum);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.dalnetor.lumba.extra.FROM_URI");
        if ("com.dalnetor.lumba.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Every download queued before this cancel has been handled by now.
            cancels.computeIfPresent(fromUri, (uri, count) -> count > 1 ? count - 1 : null);
            return;
        }
        if (cancels.containsKey(fromUri)) {
            broadcast("com.dalnetor.lumba.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }
        broadcast("com.dalnetor.lumba.FileDownloader.broadcast.DOWNLOADING", intent);
        try {
            broadcast(download(intent)
                    ? "com.dalnetor.lumba.FileDownloader.broadcast.DOWNLOADED"
                    : "com.dalnetor.lumba.FileDownloader.broadcast.CANCELLED", intent);
        } catch (IOException e) {
            Intent error = new Intent("com.dalnetor.lumba.FileDownloader.broadcast.ERROR");
            error.putExtra("com.dalnetor.lumba.extra.ERROR_MESSAGE",
                    getString(R.string.unable_to_download_file, fromUri, e.getMessage()));
            send(error, intent);
        }
    }

    /**
     * Returns false when cancelled. Throws for an HTTP error, a refused type or a failed transfer.
     */
    private boolean download(Intent request) throws IOException {
        String fromUri = request.getStringExtra("com.dalnetor.lumba.extra.FROM_URI");
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            String accept = request.getStringExtra("com.dalnetor.lumba.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            // A cancel may have come while the server was answering.
            if (cancels.containsKey(fromUri)) {
                return false;
            }
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.dalnetor.lumba.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // The media type without parameters such as "; charset=utf-8"
                type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(type)) {
                    throw new IOException(type);
                }
            }
            return writeBody(connection, request);
        } finally {
            connection.disconnect();
        }
    }

    // Writes the body to TO_PATH, reporting progress. A cancelled or failed copy leaves no part
    // file behind.
    private boolean writeBody(HttpURLConnection connection, Intent request) throws IOException {
        String fromUri = request.getStringExtra("com.dalnetor.lumba.extra.FROM_URI");
        File file = new File(request.getStringExtra("com.dalnetor.lumba.extra.TO_PATH"));
        long total = connection.getContentLength();
        long done = 0;
        long reported = 0;
        boolean complete = false;
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) >= 0; ) {
                if (cancels.containsKey(fromUri)) {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                // At most four reports a second: each one redraws the notification.
                long now = System.currentTimeMillis();
                if (now - reported >= 250) {
                    reported = now;
                    Intent progress = new Intent("com.dalnetor.lumba.FileDownloader.broadcast.PROGRESS");
                    progress.putExtra("com.dalnetor.lumba.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.dalnetor.lumba.extra.TOTAL_BYTES", total);
                    send(progress, request);
                }
            }
            complete = true;
            return true;
        } finally {
            if (!complete) {
                file.delete();
            }
        }
    }

    private void broadcast(String action, Intent request) {
        send(new Intent(action), request);
    }

    private void send(Intent broadcast, Intent request) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
