package com.brivinex.albakaraalkochi;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports each step as a
 * local broadcast that carries back the request's extras. The data goes to TO_PATH + ".part"
 * first and is renamed when complete, so a file at TO_PATH is always whole.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.brivinex.albakaraalkochi.FileDownloader.";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String EXTRA = "com.brivinex.albakaraalkochi.extra.";

    /**
     * URLs to stop. onStartCommand adds a CANCEL's URL on the main thread, so a running or queued
     * download of it stops. The CANCEL is queued like any request too: when its turn comes, every
     * download queued before it has ended, so it removes its URL again.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String url = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(url);
            return;
        }
        final File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        if (cancelled.contains(url)) {
            broadcaster.sendBroadcast(reply(intent, "CANCELLED"));
        } else if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            broadcaster.sendBroadcast(reply(intent, "DOWNLOADED"));
        } else {
            broadcaster.sendBroadcast(reply(intent, "DOWNLOADING"));
            final File part = new File(target.getPath() + ".part");
            try {
                if (fetch(intent, url, part)) {
                    if (!part.renameTo(target))
                        throw new IOException(getString(R.string.unable_to_save_file, target.getPath()));
                    broadcaster.sendBroadcast(reply(intent, "DOWNLOADED"));
                } else {
                    part.delete();
                    broadcaster.sendBroadcast(reply(intent, "CANCELLED"));
                }
            } catch (IOException ex) {
                part.delete();
                final String message = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
                broadcaster.sendBroadcast(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
            }
        }
    }

    /**
     * Copies the reply body to part.
     *
     * @return false if the download was cancelled meanwhile.
     * @throws IOException for a failed connection, an HTTP error status or an unacceptable
     *                     content type, with a message saying which.
     */
    private boolean fetch(Intent intent, String url, File part) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            final int code = connection.getResponseCode();
            if (code < 200 || code > 299)
                throw new IOException(getString(R.string.http_error, code, connection.getResponseMessage()));
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException(getString(R.string.unacceptable_content_type, type));
            final long total = connection.getContentLengthLong();
            long done = 0, reported = 0;
            final byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (cancelled.contains(url))
                        return false;
                    out.write(buffer, 0, n);
                    done += n;
                    // at most one progress report per 500 ms
                    final long now = System.currentTimeMillis();
                    if (now - reported >= 500) {
                        reported = now;
                        broadcaster.sendBroadcast(reply(intent, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A reply of the given kind that carries the request's extras back.
     */
    private static Intent reply(Intent request, String what) {
        final Intent reply = new Intent(PREFIX + "broadcast." + what);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        return reply.putExtras(request);
    }
}
