// Stand-in for the download library's download manager (not served here): a priority queue run by
// a pool of `concurrency` threads, HTTP through the configured downloader (ranged parts or one
// stream), events and callbacks on the main thread, rows kept in the SQLite store (h_2).
package d.i.a;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2.database.h_2;
import com.tonyodev.fetch2.database.h_2.Record;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import d.i.b.n;
import d.i.b.r;
import lib.download.core.DownloadRequest;
import lib.download.core.queue.DownloadEnqueuer;

public class j_2 implements DownloadEnqueuer {

    /** Holder of the default manager: b sets the configuration, a returns the one live instance. */
    public static final class a_4 {
        private static k_2 config;
        private static j_2 instance;

        /** Sets the configuration used when the default instance is next created. */
        public static synchronized void b(k_2 configuration) {
            config = configuration;
        }

        /** The default instance, created on first use (or after close()). */
        public static synchronized j_2 a() {
            if (instance == null || instance.closed) {
                instance = new j_2(config);
            }
            return instance;
        }
    }

    private static final long PROGRESS_INTERVAL_NANOS = 300_000_000L;

    private final k_2 config;
    private final h_2 db;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService ctl = Executors.newSingleThreadExecutor(daemon());
    private final ThreadPoolExecutor pool;
    private final ExecutorService parts = Executors.newCachedThreadPool(daemon());
    private final CopyOnWriteArraySet<q> listeners = new CopyOnWriteArraySet<>();
    private final Object lock = new Object();
    private final Map<Integer, Record> cache = new TreeMap<>();
    private final Map<Integer, Job> jobs = new HashMap<>();
    private long sequence;
    private volatile boolean closed;

    public j_2(k_2 config) {
        this.config = config;
        db = new h_2(config.context);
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

    public void A(q listener) {
        listeners.add(listener);
    }

    public void k(q listener) {
        listeners.remove(listener);
    }

    /** Posts the event to every listener and the download's notification (call under lock). */
    private void emit(Record r, boolean notify, Event event) {
        final Record s = r.copy();
        main.post(() -> {
            if (notify && config.notificationManager != null) {
                config.notificationManager.post(new f_2(s, s.downloaded, s.total, config.namespace));
            }
            for (q l : listeners) {
                event.a(l, s);
            }
        });
    }

    private interface Event {
        void a(q listener, e_2 download);
    }

    private <T> void deliver(n<T> callback, T value) {
        if (callback != null) {
            main.post(() -> callback.a(value));
        }
    }

    /** Enqueues a request; err gets FILE_ALREADY_EXISTS if its file is in the store. */
    public void H(y request, n<y> ok, n<i_2> err) {
        ctl.execute(() -> {
            synchronized (lock) {
                if (db.w(request.file) != null) {
                    deliver(err, i_2.FILE_ALREADY_EXISTS);
                    return;
                }
                // As the library does by default, the file is made on enqueue: a queued download has it.
                File file = new File(request.file);
                file.getParentFile().mkdirs();
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    deliver(err, i_2.FILE_NOT_FOUND);
                    return;
                }
                Record r = new Record();
                r.url = request.url;
                r.file = request.file;
                r.group = request.group;
                r.priority = request.priority;
                r.retries = request.retries;
                r.status = a0.QUEUED;
                r.created = System.currentTimeMillis();
                r.id = db.insert(r);
                cache.put(r.id, r);
                emit(r, true, (l, s) -> l.h(s));
                emit(r, true, (l, s) -> l.y(s, false));
                schedule(r);
            }
            deliver(ok, request);
        });
    }

    /** Adds COMPLETED downloads for existing files (group = request id); alerts ADDED (h) if asked. */
    @Override
    public void enqueue(List<DownloadRequest> list, boolean alertListeners, n<List<e_2>> ok, n<i_2> err) {
        ctl.execute(() -> {
            List<e_2> added = new ArrayList<>();
            synchronized (lock) {
                for (DownloadRequest request : list) {
                    File file = new File(request.getFilePath());
                    if (!file.isFile() || db.w(request.getFilePath()) != null) {
                        deliver(err, file.isFile() ? i_2.FILE_ALREADY_EXISTS : i_2.FILE_NOT_FOUND);
                        continue;
                    }
                    Record r = new Record();
                    r.url = Uri.fromFile(file).toString();
                    r.file = request.getFilePath();
                    r.group = request.getId();
                    r.status = a0.COMPLETED;
                    r.downloaded = r.total = file.length();
                    r.created = file.lastModified() > 0 ? file.lastModified() : System.currentTimeMillis();
                    r.id = db.insert(r);
                    cache.put(r.id, r);
                    added.add(r.copy());
                    if (alertListeners) {
                        emit(r, false, (l, s) -> l.h(s));
                    }
                }
            }
            deliver(ok, added);
        });
    }

    /** Downloads of a group, by id. */
    public void B(int group, n<List<e_2>> callback) {
        ctl.execute(() -> {
            List<e_2> list = new ArrayList<>();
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
    public void E(int id, n<e_2> callback) {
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
    public void F(boolean includeAdded, n<Boolean> callback) {
        ctl.execute(() -> {
            boolean active = false;
            synchronized (lock) {
                for (Record r : cache.values()) {
                    active |= r.status == a0.QUEUED || r.status == a0.DOWNLOADING
                            || (includeAdded && r.status == a0.ADDED);
                }
            }
            deliver(callback, active);
        });
    }

    /** Pause. */
    public void z(int id) {
        change(id, r -> {
            if (r.status == a0.QUEUED || r.status == a0.DOWNLOADING) {
                stop(r.id);
                r.status = a0.PAUSED;
                db.update(r);
                emit(r, true, (l, s) -> l.q(s));
            }
        });
    }

    /** Resume a paused download (it starts over). */
    public void I(int id) {
        change(id, r -> {
            if (r.status == a0.PAUSED) {
                requeue(r, true);
            }
        });
    }

    /** Retry a failed or cancelled download. */
    public void C(int id) {
        change(id, r -> {
            if (r.status == a0.FAILED || r.status == a0.CANCELLED) {
                requeue(r, false);
            }
        });
    }

    /** Cancel: the download stops and keeps its record and file. */
    public void cancel(int id) {
        change(id, r -> {
            if (r.status != a0.COMPLETED && r.status != a0.CANCELLED) {
                stop(r.id);
                r.status = a0.CANCELLED;
                db.update(r);
                emit(r, true, (l, s) -> l.n(s));
            }
        });
    }

    /** Remove the record; the file stays. */
    public void y(int id) {
        change(id, r -> {
            drop(r);
            r.status = a0.REMOVED;
            emit(r, true, (l, s) -> l.o(s));
        });
    }

    /** Delete the record and the file. */
    public void remove(int id) {
        change(id, r -> {
            drop(r);
            new File(r.file).delete();
            r.status = a0.DELETED;
            emit(r, true, (l, s) -> l.s(s));
        });
    }

    /** Renames a completed download's file to newFilePath. */
    public void G(int id, String newFilePath, n<e_2> ok, n<i_2> err) {
        ctl.execute(() -> {
            synchronized (lock) {
                Record r = cache.get(id);
                File target = new File(newFilePath);
                if (r == null) {
                    deliver(err, i_2.DOWNLOAD_NOT_FOUND);
                } else if (r.status != a0.COMPLETED) {
                    deliver(err, i_2.INVALID_STATUS);
                } else if (target.exists()) {
                    deliver(err, i_2.FILE_ALREADY_EXISTS);
                } else if (!new File(r.file).renameTo(target)) {
                    deliver(err, i_2.FILE_NOT_FOUND);
                } else {
                    r.file = newFilePath;
                    db.update(r);
                    deliver(ok, r.copy());
                }
            }
        });
    }

    /** Re-queues the downloads the store holds as queued/downloading that have no running work. */
    public void D() {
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
            main.post(config.notificationManager::c);
        }
    }

    private void change(int id, n<Record> action) {
        ctl.execute(() -> {
            synchronized (lock) {
                Record r = cache.get(id);
                if (r != null) {
                    action.a(r);
                }
            }
        });
    }

    private void requeueActive() {
        synchronized (lock) {
            for (Record r : cache.values()) {
                if ((r.status == a0.QUEUED || r.status == a0.DOWNLOADING) && !jobs.containsKey(r.id)) {
                    requeue(r, false);
                }
            }
        }
    }

    private void requeue(Record r, boolean resumed) {
        r.status = a0.QUEUED;
        r.error = i_2.NONE;
        r.downloaded = 0;
        db.update(r);
        if (resumed) {
            emit(r, true, (l, s) -> l.u(s));
        }
        emit(r, true, (l, s) -> l.y(s, false));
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
    private final class Job implements Runnable, Comparable<Job>, r {
        final int id;
        final int priority;
        final long order;
        final List<d.i.b.e_2.b> open = new ArrayList<>();
        volatile boolean stopped;
        volatile long lastProgress;

        Job(int id, int priority, long order) {
            this.id = id;
            this.priority = priority;
            this.order = order;
        }

        public boolean a() {
            return stopped;
        }

        void stop() {
            stopped = true;
            synchronized (open) {
                for (d.i.b.e_2.b response : open) {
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
        final i_2 error;

        HttpFailure(i_2 error, int code) {
            super("HTTP " + code);
            this.error = error;
        }
    }

    /** The record if the job still owns it and it is downloading (call under lock). */
    private Record owned(Job job) {
        Record r = cache.get(job.id);
        return job.stopped || r == null || r.status != a0.DOWNLOADING ? null : r;
    }

    private void download(Job job) {
        Record r;
        synchronized (lock) {
            r = cache.get(job.id);
            if (job.stopped || r == null || r.status != a0.QUEUED) {
                return;
            }
            r.status = a0.DOWNLOADING;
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
                i_2 error = cause instanceof HttpFailure ? ((HttpFailure) cause).error
                        : cause instanceof FileNotFoundException ? i_2.FILE_NOT_FOUND
                        : cause instanceof IOException ? i_2.CONNECTION_FAILED : i_2.UNKNOWN;
                synchronized (lock) {
                    Record live = owned(job);
                    if (live == null) {
                        return;
                    }
                    if (config.autoRetry && error == i_2.CONNECTION_FAILED && live.retries > 0) {
                        live.retries--;
                        db.update(live);
                    } else {
                        live.status = a0.FAILED;
                        live.error = error;
                        db.update(live);
                        emit(live, true, (l, s) -> l.b(s, error, cause));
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
                live.status = a0.COMPLETED;
                live.downloaded = live.total = new File(live.file).length();
                db.update(live);
                emit(live, true, (l, s) -> l.x(s));
            }
        }
    }

    /** Fetches the file: ranged parts when PARALLEL and the server allows, otherwise one stream. */
    private void transfer(Job job, Record r) throws Exception {
        d.i.c.a downloader = config.downloader;
        File file = new File(r.file);
        file.getParentFile().mkdirs();
        d.i.b.e_2.b probe = open(job, request(r, "bytes=0-"));
        long total = probe.total;
        int buffer = downloader.F(request(r, null));
        AtomicLong done = new AtomicLong();
        AtomicBoolean abort = new AtomicBoolean();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(0);
        }
        try {
            if (total > 0 && probe.ranges && downloader.u0(request(r, null),
                    EnumSet.allOf(d.i.b.e_2.a.class)) == d.i.b.e_2.a.PARALLEL) {
                finish(job, probe);
                int count = (int) Math.max(1, Math.min(downloader.O(request(r, null), total), total));
                long size = total / count;
                List<Future<Object>> futures = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    long start = i * size;
                    long end = i == count - 1 ? total - 1 : start + size - 1;
                    futures.add(parts.submit(() -> {
                        if (abort.get()) {
                            throw new IOException("aborted");
                        }
                        d.i.b.e_2.b part = open(job, request(r, "bytes=" + start + "-" + end));
                        try {
                            if (part.code != 206) {
                                throw new HttpFailure(i_2.REQUEST_NOT_SUCCESSFUL, part.code);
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
                                for (d.i.b.e_2.b response : job.open) {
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

    private d.i.b.e_2.c_2 request(Record r, String range) {
        Map<String, String> headers = range == null ? Collections.<String, String>emptyMap()
                : Collections.singletonMap("Range", range);
        return new d.i.b.e_2.c_2(r.id, r.url, r.file, headers);
    }

    /** Executes a request, tracked so that stop() can abort it; fails on a non-2xx reply. */
    private d.i.b.e_2.b open(Job job, d.i.b.e_2.c_2 request) throws IOException {
        d.i.b.e_2.b response = config.downloader.l0(request, job);
        synchronized (job.open) {
            job.open.add(response);
        }
        if (job.stopped) {
            response.cancel();
            throw new IOException("stopped");
        }
        if (response.code < 200 || response.code > 299) {
            finish(job, response);
            throw new HttpFailure(response.code == 404 ? i_2.HTTP_NOT_FOUND
                    : i_2.REQUEST_NOT_SUCCESSFUL, response.code);
        }
        return response;
    }

    private void finish(Job job, d.i.b.e_2.b response) {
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
            emit(live, true, (l, s) -> l.c(s, downloaded, total));
        }
    }
}
