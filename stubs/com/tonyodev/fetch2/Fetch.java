// Stand-in for the download library's download manager (not served here): a priority queue run by
// a pool of `concurrency` threads, HTTP through the configured downloader (ranged parts or one
// stream), events and callbacks on the main thread, rows kept in the SQLite store
// (FetchDatabaseManagerImpl).
package com.tonyodev.fetch2;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2.database.FetchDatabaseManagerImpl;
import com.tonyodev.fetch2.database.FetchDatabaseManagerImpl.Record;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2core.Func;
import com.tonyodev.fetch2core.InterruptMonitor;
import com.tonyodev.fetch2okhttp.OkHttpDownloader;

public class Fetch {

    /**
     * Holder of the default manager: setDefaultInstanceConfiguration sets the configuration,
     * getDefaultInstance returns the one live instance.
     */
    public static final class Impl {
        private static FetchConfiguration config;
        private static Fetch instance;

        /** Sets the configuration used when the default instance is next created. */
        public static synchronized void setDefaultInstanceConfiguration(FetchConfiguration configuration) {
            config = configuration;
        }

        /** The default instance, created on first use (or after close()). */
        public static synchronized Fetch getDefaultInstance() {
            if (instance == null || instance.closed) {
                // With no configuration set first, this stub passes null and the constructor fails
                // with a NullPointerException; the library throws a FetchException instead.
                instance = new Fetch(config);
            }
            return instance;
        }
    }

    private static final long PROGRESS_INTERVAL_NANOS = 300_000_000L;

    private final FetchConfiguration config;
    private final FetchDatabaseManagerImpl db;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService ctl = Executors.newSingleThreadExecutor(daemon());
    private final ThreadPoolExecutor pool;
    private final ExecutorService parts = Executors.newCachedThreadPool(daemon());
    private final CopyOnWriteArraySet<FetchListener> listeners = new CopyOnWriteArraySet<>();
    private final Object lock = new Object();
    private final Map<Integer, Record> cache = new TreeMap<>();
    private final Map<Integer, Job> jobs = new HashMap<>();
    private long sequence;
    private volatile boolean closed;

    public Fetch(FetchConfiguration config) {
        this.config = config;
        db = new FetchDatabaseManagerImpl(config.context);
        pool = new ThreadPoolExecutor(config.concurrency, config.concurrency, 30, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(), daemon());
        pool.allowCoreThreadTimeOut(true);
        ctl.execute(() -> {
            synchronized (lock) {
                for (Record r : db.all()) {
                    cache.put(r.id, r);
                }
            }
            if (config.autoStart) {
                requeueActive();
            }
        });
    }

    private static ThreadFactory daemon() {
        return task -> {
            Thread thread = new Thread(task, "downloads");
            thread.setDaemon(true);
            return thread;
        };
    }

    public void addListener(FetchListener listener) {
        listeners.add(listener);
    }

    public void removeListener(FetchListener listener) {
        listeners.remove(listener);
    }

    /** Posts the event to every listener and the download's notification (call under lock). */
    private void emit(Record r, boolean notify, Event event) {
        final Record s = r.copy();
        main.post(() -> {
            if (notify && config.notificationManager != null) {
                config.notificationManager.post(new DownloadNotification(s, s.downloaded, s.total, config.namespace));
            }
            for (FetchListener l : listeners) {
                event.send(l, s);
            }
        });
    }

    private interface Event {
        void send(FetchListener listener, Download download);
    }

    private <T> void deliver(Func<T> callback, T value) {
        if (callback != null) {
            main.post(() -> callback.call(value));
        }
    }

    /** Enqueues a request; err gets FILE_ALREADY_EXISTS if its file is in the store. */
    public void enqueue(Request request, Func<Request> ok, Func<Error> err) {
        ctl.execute(() -> {
            synchronized (lock) {
                if (db.getByFile(request.file) != null) {
                    deliver(err, Error.FILE_ALREADY_EXISTS);
                    return;
                }
                // As the library does by default, the file is made on enqueue: a queued download has it.
                File file = new File(request.file);
                file.getParentFile().mkdirs();
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    deliver(err, Error.FILE_NOT_FOUND);
                    return;
                }
                Record r = new Record();
                r.url = request.url;
                r.file = request.file;
                r.group = request.group;
                r.priority = request.priority;
                r.retries = request.retries;
                r.status = Status.QUEUED;
                r.created = System.currentTimeMillis();
                r.id = db.insert(r);
                cache.put(r.id, r);
                emit(r, true, (l, s) -> l.onAdded(s));
                emit(r, true, (l, s) -> l.onQueued(s, false));
                schedule(r);
            }
            deliver(ok, request);
        });
    }

    /**
     * Adds COMPLETED downloads for existing files (group = request group, total = file length) and,
     * when alertListeners, reports each as ADDED (onAdded). ok gets the added ones; err gets
     * FILE_NOT_FOUND / FILE_ALREADY_EXISTS per skipped file. Callbacks may be null.
     */
    public void addCompletedDownloads(List<CompletedDownload> list, boolean alertListeners, Func<List<Download>> ok, Func<Error> err) {
        ctl.execute(() -> {
            List<Download> added = new ArrayList<>();
            synchronized (lock) {
                for (CompletedDownload request : list) {
                    File file = new File(request.getFile());
                    if (!file.isFile() || db.getByFile(request.getFile()) != null) {
                        deliver(err, file.isFile() ? Error.FILE_ALREADY_EXISTS : Error.FILE_NOT_FOUND);
                        continue;
                    }
                    Record r = new Record();
                    r.url = Uri.fromFile(file).toString();
                    r.file = request.getFile();
                    r.group = request.getGroup();
                    r.status = Status.COMPLETED;
                    r.downloaded = r.total = file.length();
                    r.created = file.lastModified() > 0 ? file.lastModified() : System.currentTimeMillis();
                    r.id = db.insert(r);
                    cache.put(r.id, r);
                    added.add(r.copy());
                    if (alertListeners) {
                        emit(r, false, (l, s) -> l.onAdded(s));
                    }
                }
            }
            deliver(ok, added);
        });
    }

    /** Downloads of a group, by id. */
    public void getDownloadsInGroup(int group, Func<List<Download>> callback) {
        ctl.execute(() -> {
            List<Download> list = new ArrayList<>();
            synchronized (lock) {
                for (Record r : cache.values()) {
                    if (r.group == group) {
                        list.add(r.copy());
                    }
                }
            }
            deliver(callback, list);
        });
    }

    /** The download with this id, or null. */
    public void getDownload(int id, Func<Download> callback) {
        ctl.execute(() -> {
            Record r;
            synchronized (lock) {
                r = cache.get(id);
                r = r == null ? null : r.copy();
            }
            deliver(callback, r);
        });
    }

    /** Whether any download is queued or downloading. */
    public void hasActiveDownloads(boolean includeAdded, Func<Boolean> callback) {
        ctl.execute(() -> {
            boolean active = false;
            synchronized (lock) {
                for (Record r : cache.values()) {
                    active |= r.status == Status.QUEUED || r.status == Status.DOWNLOADING
                            || (includeAdded && r.status == Status.ADDED);
                }
            }
            deliver(callback, active);
        });
    }

    /** Pause. */
    public void pause(int id) {
        change(id, r -> {
            if (r.status == Status.QUEUED || r.status == Status.DOWNLOADING) {
                stop(r.id);
                r.status = Status.PAUSED;
                db.update(r);
                emit(r, true, (l, s) -> l.onPaused(s));
            }
        });
    }

    /** Resume a paused download (it starts over). */
    public void resume(int id) {
        change(id, r -> {
            if (r.status == Status.PAUSED) {
                requeue(r, true);
            }
        });
    }

    /** Retry a failed or cancelled download. */
    public void retry(int id) {
        change(id, r -> {
            if (r.status == Status.FAILED || r.status == Status.CANCELLED) {
                requeue(r, false);
            }
        });
    }

    /** Cancel: the download stops and keeps its record and file. */
    public void cancel(int id) {
        change(id, r -> {
            if (r.status != Status.COMPLETED && r.status != Status.CANCELLED) {
                stop(r.id);
                r.status = Status.CANCELLED;
                db.update(r);
                emit(r, true, (l, s) -> l.onCancelled(s));
            }
        });
    }

    /** Remove the record; the file stays. */
    public void remove(int id) {
        change(id, r -> {
            drop(r);
            r.status = Status.REMOVED;
            emit(r, true, (l, s) -> l.onRemoved(s));
        });
    }

    /** Delete the record and the file. */
    public void delete(int id) {
        change(id, r -> {
            drop(r);
            new File(r.file).delete();
            r.status = Status.DELETED;
            emit(r, true, (l, s) -> l.onDeleted(s));
        });
    }

    /** Renames a completed download's file to newFilePath. */
    public void renameCompletedDownloadFile(int id, String newFilePath, Func<Download> ok, Func<Error> err) {
        ctl.execute(() -> {
            synchronized (lock) {
                Record r = cache.get(id);
                File target = new File(newFilePath);
                if (r == null) {
                    deliver(err, Error.DOWNLOAD_NOT_FOUND);
                } else if (r.status != Status.COMPLETED) {
                    deliver(err, Error.INVALID_STATUS);
                } else if (target.exists()) {
                    deliver(err, Error.FILE_ALREADY_EXISTS);
                } else if (!new File(r.file).renameTo(target)) {
                    deliver(err, Error.FILE_NOT_FOUND);
                } else {
                    r.file = newFilePath;
                    db.update(r);
                    deliver(ok, r.copy());
                }
            }
        });
    }

    /** Re-queues the downloads the store holds as queued/downloading that have no running work. */
    public void requeueActiveDownloads() {
        ctl.execute(this::requeueActive);
    }

    /** Stops all work (statuses stay, so a new instance can pick them up) and cancels notifications. */
    public void close() {
        synchronized (lock) {
            closed = true;
            for (Job job : jobs.values()) {
                job.stop();
            }
            jobs.clear();
        }
        ctl.execute(db::close);
        ctl.shutdown();
        pool.shutdownNow();
        parts.shutdownNow();
        if (config.notificationManager != null) {
            main.post(config.notificationManager::cancelOngoingNotifications);
        }
    }

    private void change(int id, Func<Record> action) {
        ctl.execute(() -> {
            synchronized (lock) {
                Record r = cache.get(id);
                if (r != null) {
                    action.call(r);
                }
            }
        });
    }

    private void requeueActive() {
        synchronized (lock) {
            for (Record r : cache.values()) {
                if ((r.status == Status.QUEUED || r.status == Status.DOWNLOADING) && !jobs.containsKey(r.id)) {
                    requeue(r, false);
                }
            }
        }
    }

    private void requeue(Record r, boolean resumed) {
        r.status = Status.QUEUED;
        r.error = Error.NONE;
        // The byte count is reset here, and transfer() truncates the file, so both resume and
        // retry fetch from byte 0. The library continues a paused download from the bytes already
        // written.
        r.downloaded = 0;
        db.update(r);
        if (resumed) {
            emit(r, true, (l, s) -> l.onResumed(s));
        }
        emit(r, true, (l, s) -> l.onQueued(s, false));
        schedule(r);
    }

    private void drop(Record r) {
        stop(r.id);
        cache.remove(r.id);
        db.delete(r.id);
    }

    private void schedule(Record r) {
        stop(r.id);
        Job job = new Job(r.id, r.priority.ordinal(), sequence++);
        jobs.put(r.id, job);
        pool.execute(job);
    }

    private void stop(int id) {
        Job job = jobs.remove(id);
        if (job != null) {
            job.stop();
        }
    }

    /** A queued download; stop() makes its reads fail and its status updates no-ops. */
    private final class Job implements Runnable, Comparable<Job>, InterruptMonitor {
        final int id;
        final int priority;
        final long order;
        final List<Downloader.Response> open = new ArrayList<>();
        volatile boolean stopped;
        volatile long lastProgress;

        Job(int id, int priority, long order) {
            this.id = id;
            this.priority = priority;
            this.order = order;
        }

        public boolean isInterrupted() {
            return stopped;
        }

        void stop() {
            stopped = true;
            synchronized (open) {
                for (Downloader.Response response : open) {
                    response.cancel();
                }
            }
        }

        public int compareTo(Job other) {
            return priority != other.priority ? other.priority - priority : Long.compare(order, other.order);
        }

        public void run() {
            try {
                download(this);
            } finally {
                synchronized (lock) {
                    if (jobs.get(id) == this) {
                        jobs.remove(id);
                    }
                }
            }
        }
    }

    /** An HTTP failure with its error. */
    private static final class HttpFailure extends IOException {
        final Error error;

        HttpFailure(Error error, int code) {
            super("HTTP " + code);
            this.error = error;
        }
    }

    /** The record if the job still owns it and it is downloading (call under lock). */
    private Record owned(Job job) {
        Record r = cache.get(job.id);
        return job.stopped || r == null || r.status != Status.DOWNLOADING ? null : r;
    }

    private void download(Job job) {
        Record r;
        synchronized (lock) {
            r = cache.get(job.id);
            if (job.stopped || r == null || r.status != Status.QUEUED) {
                return;
            }
            r.status = Status.DOWNLOADING;
            db.update(r);
            r = r.copy();
        }
        while (true) {
            try {
                transfer(job, r);
                break;
            } catch (Exception e) {
                if (job.stopped) {
                    return;
                }
                Throwable cause = e instanceof RuntimeException && e.getCause() instanceof IOException ? e.getCause() : e;
                Error error = cause instanceof HttpFailure ? ((HttpFailure) cause).error
                        : cause instanceof FileNotFoundException ? Error.FILE_NOT_FOUND
                        : cause instanceof IOException ? Error.CONNECTION_FAILED : Error.UNKNOWN;
                synchronized (lock) {
                    Record live = owned(job);
                    if (live == null) {
                        return;
                    }
                    if (config.autoRetry && error == Error.CONNECTION_FAILED && live.retries > 0) {
                        live.retries--;
                        db.update(live);
                    } else {
                        live.status = Status.FAILED;
                        live.error = error;
                        db.update(live);
                        emit(live, true, (l, s) -> l.onError(s, error, cause));
                        return;
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }
        synchronized (lock) {
            Record live = owned(job);
            if (live != null) {
                live.status = Status.COMPLETED;
                live.downloaded = live.total = new File(live.file).length();
                db.update(live);
                emit(live, true, (l, s) -> l.onCompleted(s));
            }
        }
    }

    /** Fetches the file: ranged parts when PARALLEL and the server allows, otherwise one stream. */
    private void transfer(Job job, Record r) throws Exception {
        OkHttpDownloader downloader = config.downloader;
        File file = new File(r.file);
        file.getParentFile().mkdirs();
        Downloader.Response probe = open(job, request(r, "bytes=0-"));
        long total = probe.total;
        int buffer = downloader.getRequestBufferSize(request(r, null));
        AtomicLong done = new AtomicLong();
        AtomicBoolean abort = new AtomicBoolean();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(0);
        }
        try {
            if (total > 0 && probe.ranges && downloader.getRequestFileDownloaderType(request(r, null),
                    EnumSet.allOf(Downloader.FileDownloaderType.class)) == Downloader.FileDownloaderType.PARALLEL) {
                finish(job, probe);
                int count = (int) Math.max(1, Math.min(downloader.getFileSlicingCount(request(r, null), total), total));
                long size = total / count;
                List<Future<Object>> futures = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    long start = i * size;
                    long end = i == count - 1 ? total - 1 : start + size - 1;
                    futures.add(parts.submit(() -> {
                        if (abort.get()) {
                            throw new IOException("aborted");
                        }
                        Downloader.Response part = open(job, request(r, "bytes=" + start + "-" + end));
                        try {
                            if (part.code != 206) {
                                throw new HttpFailure(Error.REQUEST_NOT_SUCCESSFUL, part.code);
                            }
                            copy(job, abort, part.stream, file, start, buffer, done, total);
                        } finally {
                            finish(job, part);
                        }
                        return null;
                    }));
                }
                // On the first failure the other parts are aborted; all are waited for.
                Exception failure = null;
                for (Future<Object> future : futures) {
                    try {
                        future.get();
                    } catch (ExecutionException e) {
                        if (failure == null) {
                            failure = e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                            abort.set(true);
                            synchronized (job.open) {
                                for (Downloader.Response response : job.open) {
                                    response.cancel();
                                }
                            }
                        }
                    }
                }
                if (failure != null) {
                    throw failure;
                }
            } else {
                copy(job, abort, probe.stream, file, 0, buffer, done, total);
            }
        } finally {
            finish(job, probe);
        }
        if (total > 0 && done.get() != total) {
            throw new IOException("Got " + done.get() + " of " + total + " bytes");
        }
        progress(job, done.get(), done.get(), true);
    }

    private Downloader.ServerRequest request(Record r, String range) {
        Map<String, String> headers = range == null ? Collections.<String, String>emptyMap()
                : Collections.singletonMap("Range", range);
        return new Downloader.ServerRequest(r.id, r.url, r.file, headers);
    }

    /** Executes a request, tracked so that stop() can abort it; fails on a non-2xx reply. */
    private Downloader.Response open(Job job, Downloader.ServerRequest request) throws IOException {
        Downloader.Response response = config.downloader.execute(request, job);
        synchronized (job.open) {
            job.open.add(response);
        }
        if (job.stopped) {
            response.cancel();
            throw new IOException("stopped");
        }
        if (response.code < 200 || response.code > 299) {
            finish(job, response);
            throw new HttpFailure(response.code == 404 ? Error.HTTP_NOT_FOUND
                    : Error.REQUEST_NOT_SUCCESSFUL, response.code);
        }
        return response;
    }

    private void finish(Job job, Downloader.Response response) {
        synchronized (job.open) {
            job.open.remove(response);
        }
        response.close();
    }

    private void copy(Job job, AtomicBoolean abort, InputStream in, File file, long offset,
                      int bufferSize, AtomicLong done, long total) throws IOException {
        byte[] buffer = new byte[bufferSize];
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.seek(offset);
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (job.stopped || abort.get()) {
                    throw new IOException("stopped");
                }
                out.write(buffer, 0, read);
                progress(job, done.addAndGet(read), total, false);
            }
        }
    }

    /** Stores and reports progress, at most every 300 ms unless forced. */
    private void progress(Job job, long downloaded, long total, boolean force) {
        long now = System.nanoTime();
        if (!force && now - job.lastProgress < PROGRESS_INTERVAL_NANOS) {
            return;
        }
        job.lastProgress = now;
        synchronized (lock) {
            Record live = owned(job);
            if (live == null) {
                return;
            }
            live.downloaded = downloaded;
            live.total = total;
            db.update(live);
            emit(live, true, (l, s) -> l.onProgress(s, downloaded, total));
        }
    }
}
