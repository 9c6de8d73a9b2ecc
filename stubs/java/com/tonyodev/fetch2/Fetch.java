// Stand-in for the Fetch download library (com.tonyodev.fetch2), not served by any registry here.
// A small working replacement: each queued request is fetched over HTTP into its file on a
// background thread, at most the configured number at once, with progress, pause and resume,
// automatic retries and listeners. Instances for one namespace share one list in the process,
// which outlives them as Fetch's database does.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public interface Fetch {

    Fetch enqueue(Request request, Func<Request> onQueued, Func<Error> onError);

    Fetch getDownloads(Func<List<Download>> func);

    Fetch addListener(FetchListener listener);

    Fetch removeListener(FetchListener listener);

    Fetch pause(int id);

    Fetch resume(int id);

    Fetch retry(int id);

    Fetch delete(int id);

    Fetch remove(int id);

    /** Releases this instance: the listeners it added hear no more, and it may not be used again. */
    void close();

    boolean isClosed();

    /** One instance: a handle on its namespace's downloads, which go on after it is closed. */
    class Impl implements Fetch {

        private static final Map<String, Namespace> NAMESPACES = new HashMap<>();

        /** A new instance for the namespace; the configuration given last applies. */
        public static synchronized Fetch getInstance(FetchConfiguration configuration) {
            Namespace namespace = NAMESPACES.get(configuration.namespace);
            if (namespace == null) {
                namespace = new Namespace();
                NAMESPACES.put(configuration.namespace, namespace);
            }
            namespace.configuration = configuration;
            return new Impl(namespace);
        }

        private final Namespace namespace;
        private final List<FetchListener> added = new ArrayList<>();
        private boolean closed;

        private Impl(Namespace namespace) {
            this.namespace = namespace;
        }

        private synchronized Namespace open() {
            if (closed) {
                throw new IllegalStateException("This Fetch instance is closed");
            }
            return namespace;
        }

        @Override
        public Fetch enqueue(Request request, Func<Request> onQueued, Func<Error> onError) {
            open().enqueue(request, onQueued, onError);
            return this;
        }

        @Override
        public Fetch getDownloads(Func<List<Download>> func) {
            open().getDownloads(func);
            return this;
        }

        @Override
        public synchronized Fetch addListener(FetchListener listener) {
            open().addListener(listener);
            added.add(listener);
            return this;
        }

        @Override
        public synchronized Fetch removeListener(FetchListener listener) {
            open().removeListener(listener);
            added.remove(listener);
            return this;
        }

        @Override
        public Fetch pause(int id) {
            open().pause(id);
            return this;
        }

        @Override
        public Fetch resume(int id) {
            open().resume(id);
            return this;
        }

        @Override
        public Fetch retry(int id) {
            open().retry(id);
            return this;
        }

        @Override
        public Fetch delete(int id) {
            open().delete(id);
            return this;
        }

        @Override
        public Fetch remove(int id) {
            open().remove(id);
            return this;
        }

        @Override
        public synchronized void close() {
            if (!closed) {
                closed = true;
                for (FetchListener listener : added) {
                    namespace.removeListener(listener);
                }
            }
        }

        @Override
        public synchronized boolean isClosed() {
            return closed;
        }
    }

    /** A namespace's downloads, kept for the process. */
    class Namespace {

        volatile FetchConfiguration configuration;
        private final List<Download> downloads = new ArrayList<>();
        private final List<FetchListener> listeners = new CopyOnWriteArrayList<>();
        private final ExecutorService executor = Executors.newCachedThreadPool();
        private int running;

        private interface Event {
            void tell(FetchListener listener, Download download);
        }

        /**
         * Listeners run on the thread that caused the event: the caller's thread for enqueue,
         * pause, resume, retry, delete and remove, and a pool thread for progress, completion and
         * errors. Fetch instead posts them to the main thread by default.
         */
        private void tell(Download download, Event event) {
            Download copy;
            synchronized (this) {
                copy = download.copy();
            }
            for (FetchListener listener : listeners) {
                event.tell(listener, copy);
            }
        }

        private synchronized Download find(int id) {
            for (Download download : downloads) {
                if (download.id == id) {
                    return download;
                }
            }
            return null;
        }

        /**
         * onQueued or onError runs on the calling thread before this returns, where Fetch calls it
         * back later on the main thread.
         */
        void enqueue(Request request, Func<Request> onQueued, Func<Error> onError) {
            Download download = new Download(request);
            synchronized (this) {
                for (Download other : downloads) {
                    if (other.file.equals(download.file)) {
                        onError.call(Error.REQUEST_WITH_FILE_PATH_ALREADY_EXIST);
                        return;
                    }
                }
                downloads.add(download);
            }
            onQueued.call(request);
            tell(download, (listener, d) -> listener.onQueued(d, false));
            startNext();
        }

        /**
         * func gets the copies on the calling thread before this returns, not later on the main
         * thread as in Fetch.
         */
        void getDownloads(Func<List<Download>> func) {
            List<Download> copies = new ArrayList<>();
            synchronized (this) {
                for (Download download : downloads) {
                    copies.add(download.copy());
                }
            }
            func.call(copies);
        }

        void addListener(FetchListener listener) {
            listeners.add(listener);
        }

        void removeListener(FetchListener listener) {
            listeners.remove(listener);
        }

        void pause(int id) {
            Download download = find(id);
            if (download != null && (download.status == Status.DOWNLOADING || download.status == Status.QUEUED)) {
                download.status = Status.PAUSED;
                tell(download, FetchListener::onPaused);
            }
        }

        void resume(int id) {
            Download download = find(id);
            if (download != null && download.status == Status.PAUSED) {
                download.status = Status.QUEUED;
                tell(download, FetchListener::onResumed);
                startNext();
            }
        }

        void retry(int id) {
            Download download = find(id);
            if (download != null && download.status == Status.FAILED) {
                synchronized (this) {
                    download.autoRetryAttempts = 0;
                    download.error = Error.NONE;
                    download.status = Status.QUEUED;
                }
                tell(download, (listener, d) -> listener.onQueued(d, false));
                startNext();
            }
        }

        void delete(int id) {
            Download download = drop(id, Status.DELETED);
            if (download != null) {
                new File(download.file).delete();
                tell(download, FetchListener::onDeleted);
            }
        }

        void remove(int id) {
            Download download = drop(id, Status.REMOVED);
            if (download != null) {
                tell(download, FetchListener::onRemoved);
            }
        }

        /** Takes the record out of the list; a running transfer sees the status and stops. */
        private synchronized Download drop(int id, Status status) {
            Download download = find(id);
            if (download != null) {
                downloads.remove(download);
                download.status = status;
            }
            return download;
        }

        /** Starts queued downloads while fewer than the configured limit run. */
        private void startNext() {
            synchronized (this) {
                for (Download download : downloads) {
                    if (running >= configuration.concurrentLimit) {
                        return;
                    }
                    if (download.status == Status.QUEUED) {
                        download.status = Status.DOWNLOADING;
                        running++;
                        executor.execute(() -> transfer(download));
                    }
                }
            }
        }

        private void transfer(Download download) {
            Error error = Error.UNKNOWN_IO_ERROR;
            try {
                long from = download.downloaded;
                HttpURLConnection connection = configuration.downloader.open(download.url, from);
                try {
                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                        error = Error.REQUEST_NOT_SUCCESSFUL;
                        throw new IOException("HTTP " + code + " for " + download.url);
                    }
                    // A server that ignores the range sends the whole file again.
                    boolean append = code == HttpURLConnection.HTTP_PARTIAL;
                    if (!append) {
                        from = 0;
                    }
                    long length = connection.getContentLengthLong();
                    synchronized (this) {
                        download.downloaded = from;
                        download.total = length < 0 ? -1 : from + length;
                    }
                    File file = new File(download.file);
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    copy(download, connection.getInputStream(), new FileOutputStream(file, append), from);
                } finally {
                    connection.disconnect();
                }
                if (download.status == Status.DOWNLOADING) {
                    synchronized (this) {
                        download.total = download.downloaded;
                        download.bytesPerSecond = 0;
                        download.etaInMilliSeconds = 0;
                        download.status = Status.COMPLETED;
                    }
                    tell(download, FetchListener::onCompleted);
                }
            } catch (IOException e) {
                failed(download, e instanceof SocketTimeoutException ? Error.CONNECTION_TIMED_OUT : error, e);
            } finally {
                synchronized (this) {
                    running--;
                }
                startNext();
            }
        }

        /** Copies while the download is wanted, reporting progress, speed and ETA twice a second. */
        private void copy(Download download, InputStream in, OutputStream out, long from) throws IOException {
            long start = System.currentTimeMillis();
            long lastReport = start;
            byte[] buffer = new byte[8192];
            try (InputStream input = in; OutputStream output = out) {
                int read;
                while (download.status == Status.DOWNLOADING && (read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    long now = System.currentTimeMillis();
                    synchronized (this) {
                        download.downloaded += read;
                        download.bytesPerSecond = (download.downloaded - from) * 1000 / Math.max(1, now - start);
                        download.etaInMilliSeconds = download.total < 0 || download.bytesPerSecond == 0 ? -1
                                : (download.total - download.downloaded) * 1000 / download.bytesPerSecond;
                    }
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        tell(download, (listener, d) -> listener.onProgress(d, d.etaInMilliSeconds, d.bytesPerSecond));
                    }
                }
            }
        }

        /** Retries up to the configured attempts, then marks the download failed. */
        private void failed(Download download, Error error, IOException cause) {
            synchronized (this) {
                if (download.status != Status.DOWNLOADING) {
                    return;
                }
                if (download.autoRetryAttempts < configuration.autoRetryMaxAttempts) {
                    download.autoRetryAttempts++;
                    download.status = Status.QUEUED;
                    return;
                }
                download.error = error;
                download.status = Status.FAILED;
            }
            tell(download, (listener, d) -> listener.onError(d, error, cause));
        }
    }
}
