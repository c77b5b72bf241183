/*
 * Caches remote audio files on disk and streams them to callers, even while a file is still
 * downloading. A public open call checks the URL against the configured prefixes. A reader thread
 * then either serves a completed file, after checking its size and SHA-256 against its properties
 * marker, or starts or joins the one download for that URL key. A download writes to a UUID-named
 * data file and publishes its byte count under the Transfer's monitor, which readers of the
 * growing file wait on; on success a properties marker is moved atomically into place. A lease
 * count per data file, kept under the cache monitor, protects files from cleanup and eviction, and
 * dropping the last lease on an unfinished download cancels it.
 */
package com.talneren.etchedhostedaudio.audio;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

/**
 * Owns three bounded thread pools and an exclusive lock on the cache directory; close shuts the
 * pools down and releases the lock.
 */
public final class ProgressiveCache implements AutoCloseable {
    /**
     * Per-file cap of 100 MiB; the constructor also uses it as the smallest allowed budget, so the
     * budget can hold at least one file of the largest size.
     */
    private static final long MAX_FILE = 100L * 1024L * 1024L;
    /**
     * Overall download limit as a multiple of the stall deadline: with the default 120 s deadline,
     * a download may run at most 1800 s in total.
     */
    private static final long MAX_DURATION_FACTOR = 15L;

    private final Path directory;
    private final List<URI> prefixes;
    /**
     * Byte budget that covers completed data files plus the Content-Length reserved by each
     * in-flight transfer.
     */
    private final long budget;
    /**
     * Readers are released once min(bufferBytes, length) bytes are written, so a file smaller than
     * this is released only when it is fully written.
     */
    private final int bufferBytes;
    /**
     * Used both as the longest allowed gap between download progress and, plus one second, as the
     * longest reader startup wait.
     */
    private final long deadlineMillis;
    /**
     * Two threads and six queue slots, eight tasks in all, which matches the limit of eight
     * transfers in startOrJoin; the concrete type is kept so release can remove a queued task.
     */
    private final ThreadPoolExecutor downloads = pool("Etched hosted download", 2, 6);
    /**
     * Runs open lookups, manage actions and the cleanup passes that release schedules.
     */
    private final ExecutorService readers = pool("Etched hosted cache IO", 2, 16);
    /**
     * Runs connection disconnects for abandoned transfers, so release does not call disconnect
     * itself while holding the cache monitor.
     */
    private final ExecutorService aborts = pool("Etched hosted disconnect", 2, 6);
    /**
     * Keyed by the SHA-256 hex of the URL text and guarded by the cache monitor; it holds at most
     * one transfer per key.
     */
    private final Map<String, Transfer> transfers = new HashMap<>();
    /**
     * Reference count per data file; a key is removed when its count reaches zero, so containsKey
     * means the file is in use.
     */
    private final Map<Path, Integer> leases = new HashMap<>();
    private final FileChannel lockChannel;
    private final FileLock directoryLock;
    /**
     * Volatile because checkDeadline and close read or write it without holding the cache monitor.
     */
    private volatile boolean closed;

    public ProgressiveCache(Path directory, List<URI> prefixes, long budget) throws IOException {
        this(directory, prefixes, budget, 64 * 1024, Duration.ofSeconds(120));
    }

    /**
     * Rejects a budget below MAX_FILE, a buffer below 4096 bytes, and a zero or negative deadline
     * before any file is touched.
     */
    ProgressiveCache(Path directory, List<URI> prefixes, long budget, int bufferBytes, Duration deadline) throws IOException {
        this.directory = directory.toAbsolutePath().normalize();
        this.prefixes = List.copyOf(prefixes);
        if (budget < MAX_FILE || bufferBytes < 4096 || deadline.isNegative() || deadline.isZero()) {
            throw new IllegalArgumentException("Invalid hosted cache limits");
        }
        this.budget = budget;
        this.bufferBytes = bufferBytes;
        this.deadlineMillis = deadline.toMillis();
        Files.createDirectories(this.directory);
        this.lockChannel = FileChannel.open(this.directory.resolve("cache.lock"), StandardOpenOption.CREATE,
                StandardOpenOption.WRITE);
        FileLock acquired;
        try {
            // tryLock returns null when another process holds the lock and throws
            // OverlappingFileLockException when this JVM already holds it; both cases close the
            // channel and are reported as in use.
            acquired = lockChannel.tryLock();
        } catch (IOException | OverlappingFileLockException exception) {
            lockChannel.close();
            throw new IOException("Hosted cache is already in use");
        }
        if (acquired == null) {
            lockChannel.close();
            throw new IOException("Hosted cache is already in use");
        }
        this.directoryLock = acquired;
        try {
            // With no leases or transfers yet, this cleanup and eviction pass trims data left from
            // earlier runs to the budget; on failure the lock is released before rethrowing so the
            // directory is not left held.
            reserve(0L);
        } catch (IOException exception) {
            directoryLock.release();
            lockChannel.close();
            throw exception;
        }
    }

    /**
     * Fixed-size pool of named virtual threads with a bounded queue; AbortPolicy makes a full
     * queue throw RejectedExecutionException, which callers turn into retry-later errors.
     */
    private static ThreadPoolExecutor pool(String name, int threads, int queue) {
        return new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(queue), Thread.ofVirtual().name(name + "-", 0).factory(),
                new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * Malformed URL text makes URI.create throw IllegalArgumentException, which is reported as no
     * match instead of an error.
     */
    public boolean matches(String url) {
        try {
            return allowed(URI.create(url));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private boolean allowed(URI uri) {
        if (uri.getHost() == null || uri.getUserInfo() != null || uri.getFragment() != null || uri.getQuery() != null) {
            return false;
        }
        String path = uri.getPath();
        // Splitting with limit -1 keeps trailing empty segments; rejecting dot segments keeps a
        // path such as /a/../b/x.mp3 from passing the prefix check below.
        if (path == null || path.contains("\\") || Arrays.stream(path.split("/", -1)).anyMatch(p -> p.equals(".") || p.equals(".."))) {
            return false;
        }
        String lower = path.toLowerCase(Locale.ROOT);
        if (!(lower.endsWith(".mp3") || lower.endsWith(".ogg") || lower.endsWith(".wav"))) {
            return false;
        }
        // Prefix paths end in "/", so startsWith matches only whole directories: /a/ matches
        // /a/x.mp3 but not /ab/x.mp3.
        return prefixes.stream().anyMatch(p -> Objects.equals(p.getScheme(), uri.getScheme())
                && p.getHost().equalsIgnoreCase(uri.getHost()) && port(p) == port(uri) && path.startsWith(p.getPath()));
    }

    /**
     * Parses one configured prefix: https for any host, http only for loopback hosts. URI.getHost
     * returns IPv6 literals with brackets, hence the "[::1]" entry.
     */
    public static URI prefix(String text) {
        URI uri = URI.create(text);
        boolean local = uri.getHost() != null && Set.of("localhost", "127.0.0.1", "[::1]").contains(uri.getHost());
        if (("https".equals(uri.getScheme()) || ("http".equals(uri.getScheme()) && local))
                && uri.getHost() != null && uri.getUserInfo() == null && uri.getQuery() == null && uri.getFragment() == null
                && uri.getPath().endsWith("/") && !uri.getPath().contains("\\")
                && Arrays.stream(uri.getPath().split("/", -1)).allMatch(p -> !p.equals(".") && !p.equals(".."))) {
            return uri;
        }
        throw new IllegalArgumentException("Use an HTTPS audio URL prefix ending in / (HTTP only for loopback tests)");
    }

    /**
     * Fills in the default port, 443 for https and 80 otherwise, so an explicit default port
     * compares equal to an omitted one.
     */
    private static int port(URI uri) {
        return uri.getPort() < 0 ? ("https".equals(uri.getScheme()) ? 443 : 80) : uri.getPort();
    }

    /**
     * Snapshot of completed files with a valid marker and an existing data file, their total
     * bytes, the current transfer count, and the number of distinct leased paths.
     */
    public record Status(int completedFiles, long completedBytes, int pendingDownloads, int protectedFiles) {
    }

    /**
     * Only marker names of 64 lowercase hex characters, the form of a URL key, are counted; one
     * malformed marker makes metadata or dataPath throw, and the whole future then fails with a
     * generic error.
     */
    public CompletableFuture<Status> status() {
        return manage(() -> {
            int files = 0;
            long bytes = 0;
            try (Stream<Path> entries = Files.list(directory)) {
                for (Path marker : entries.filter(p -> p.getFileName().toString().matches("[a-f0-9]{64}\\.properties")).toList()) {
                    Path data = dataPath(metadata(marker));
                    if (Files.isRegularFile(data, LinkOption.NOFOLLOW_LINKS)) {
                        files++;
                        bytes += Files.size(data);
                    }
                }
            }
            return new Status(files, bytes, transfers.size(), leases.size());
        });
    }

    /**
     * Removes each marker, and its data file, whose data is neither leased nor being downloaded,
     * and counts the markers removed even if the data file was already gone; a malformed marker
     * fails the call partway through.
     */
    public CompletableFuture<Integer> clearUnused() {
        return manage(() -> {
            int removed = 0;
            Set<Path> active = new HashSet<>(leases.keySet());
            transfers.values().forEach(t -> active.add(t.data));
            try (Stream<Path> entries = Files.list(directory)) {
                for (Path marker : entries.filter(p -> p.getFileName().toString().matches("[a-f0-9]{64}\\.properties")).toList()) {
                    Path data = dataPath(metadata(marker));
                    if (!active.contains(data)) {
                        Files.deleteIfExists(marker);
                        Files.deleteIfExists(data);
                        removed++;
                    }
                }
            }
            clean();
            return removed;
        });
    }

    /**
     * Runs the action on the reader pool while holding the cache monitor, so it sees transfers and
     * leases together and cannot overlap a download's commit step; errors reach the caller only
     * through safe.
     */
    private <T> CompletableFuture<T> manage(Callable<T> action) {
        CompletableFuture<T> result = new CompletableFuture<>();
        try {
            readers.execute(() -> {
                synchronized (ProgressiveCache.this) {
                    try {
                        if (closed) {
                            throw new IOException("Hosted cache is closed");
                        }
                        result.complete(action.call());
                    } catch (Exception exception) {
                        result.completeExceptionally(safe(exception));
                    }
                }
            });
        } catch (RejectedExecutionException exception) {
            result.completeExceptionally(new IOException("Hosted cache IO busy; retry later"));
        }
        return result;
    }

    public CompletableFuture<InputStream> open(String url) {
        return open(url, Proxy.NO_PROXY);
    }

    /**
     * The prefix check runs on the caller's thread; a rejected URL or a full queue gives a failed
     * future instead of a thrown exception.
     */
    public CompletableFuture<InputStream> open(String url, Proxy proxy) {
        CompletableFuture<InputStream> result = new CompletableFuture<>();
        if (!matches(url)) {
            return CompletableFuture.failedFuture(new IOException("Hosted audio URL is outside configured prefixes"));
        }
        try {
            readers.execute(() -> {
                try {
                    InputStream stream = openBlocking(URI.create(url), proxy);
                    // complete returns false when the future already finished, for example after a
                    // caller cancelled it; the stream is then closed so its lease is released.
                    if (!result.complete(stream)) {
                        stream.close();
                    }
                } catch (Exception exception) {
                    result.completeExceptionally(safe(exception));
                }
            });
        } catch (RejectedExecutionException exception) {
            result.completeExceptionally(new IOException("Hosted cache IO queue full; retry later"));
        }
        return result;
    }

    /**
     * Fields read from a marker for an entry whose data file now holds a lease taken by
     * claimCached.
     */
    private record Cached(Path data, long size, String sha256) {
    }

    private InputStream openBlocking(URI uri, Proxy proxy) throws IOException {
        // The key hashes the exact URI text, so two spellings of the same resource get separate
        // cache entries.
        String key = hex(digest().digest(uri.toString().getBytes(StandardCharsets.UTF_8)));
        Path marker = directory.resolve(key + ".properties");
        // On each of two attempts, take a lease, check size and checksum, and return a leased
        // stream; on mismatch, invalidate drops the marker and the lease, and the next attempt
        // normally finds no marker.
        for (int attempt = 0; attempt < 2; attempt++) {
            Cached cached = claimCached(marker);
            if (cached == null) {
                break;
            }
            boolean valid = false;
            InputStream input = null;
            try {
                // The checksum reads the whole file on every cache hit, so the cost grows with
                // file size, up to 100 MiB.
                valid = Files.size(cached.data()) == cached.size() && checksum(cached.data()).equals(cached.sha256());
                if (valid) {
                    input = Files.newInputStream(cached.data());
                    try {
                        // Touch the marker so eviction treats it as recently used
                        Files.setLastModifiedTime(marker, FileTime.fromMillis(System.currentTimeMillis()));
                    } catch (IOException ignored) {
                    }
                }
            } catch (Exception ignored) {
                valid = false;
            }
            if (valid && input != null) {
                return leased(input, cached.data());
            }
            // Also releases the lease that claimCached took.
            invalidate(marker, cached.data());
        }
        // Reached when there is no usable marker, or after both attempts failed verification.
        return startOrJoin(key, uri, proxy);
    }

    /**
     * Runs under the cache monitor so the lease is taken before clean or reserve could delete the
     * data file. Any malformed marker, such as a missing size (parseLong throws), a size out of
     * range, a missing sha256 or a missing data file, is deleted and treated as a miss.
     */
    private synchronized Cached claimCached(Path marker) throws IOException {
        if (closed) {
            throw new IOException("Hosted cache is closed");
        }
        if (!Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS)) {
            return null;
        }
        try {
            Properties meta = metadata(marker);
            Path data = dataPath(meta);
            long size = Long.parseLong(meta.getProperty("size"));
            String sha = meta.getProperty("sha256");
            if (size <= 0 || size > MAX_FILE || sha == null || !Files.isRegularFile(data, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("Cache integrity mismatch");
            }
            retain(data);
            return new Cached(data, size, sha);
        } catch (Exception exception) {
            Files.deleteIfExists(marker);
            clean();
            return null;
        }
    }

    /**
     * Deletes the marker only if it still names the same data file, so a marker that a newer
     * download for the same key committed meanwhile survives; a missing marker is ignored and an
     * unreadable one is deleted.
     */
    private synchronized void invalidate(Path marker, Path data) {
        try {
            if (dataPath(metadata(marker)).equals(data)) {
                Files.deleteIfExists(marker);
            }
        } catch (NoSuchFileException ignored) {
        } catch (Exception exception) {
            deleteQuietly(marker);
        } finally {
            // The lease is dropped whatever happened to the marker.
            release(data);
        }
        try {
            clean();
        } catch (IOException ignored) {
        }
    }

    /**
     * Joins the existing transfer for the key, or starts one when fewer than eight are active. The
     * DeferredStream takes its lease while this monitor is still held, so another reader's release
     * cannot cancel the transfer in between.
     */
    private synchronized InputStream startOrJoin(String key, URI uri, Proxy proxy) throws IOException {
        if (closed) {
            throw new IOException("Hosted cache is closed");
        }
        Transfer transfer = transfers.get(key);
        if (transfer == null) {
            if (transfers.size() >= 8) {
                throw new IOException("Hosted download queue full; retry later");
            }
            transfer = new Transfer(key, uri, proxy);
            transfers.put(key, transfer);
            Transfer task = transfer;
            // Wrapped in a FutureTask so release can cancel it and remove it from the pool queue.
            task.task = new FutureTask<>(() -> {
                download(task);
                return null;
            });
            try {
                downloads.execute(task.task);
            } catch (RejectedExecutionException exception) {
                // Removing the entry lets a later call for the same URL start over.
                transfers.remove(key);
                throw new IOException("Hosted download queue full; retry later");
            }
        }
        return new DeferredStream(transfer);
    }

    /**
     * Stream returned before the download is ready; the first read waits for readiness and then
     * opens a growing view. It holds one lease on the transfer's data file from construction until
     * close.
     */
    private final class DeferredStream extends InputStream {
        private final Transfer transfer;
        private volatile InputStream delegate;
        private volatile boolean streamClosed;
        private final CompletableFuture<Void> closedSignal = new CompletableFuture<>();

        DeferredStream(Transfer transfer) {
            this.transfer = transfer;
            retain(transfer.data);
        }

        private InputStream stream() throws IOException {
            if (streamClosed) {
                throw new IOException("Hosted audio stream closed");
            }
            if (delegate == null) {
                try {
                    // Wakes on the transfer's ready future or on this stream's close, up to
                    // deadline plus one second; a close during the wait returns normally and is
                    // caught by the streamClosed check below.
                    CompletableFuture.anyOf(transfer.ready, closedSignal).get(deadlineMillis + 1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Hosted playback interrupted");
                } catch (ExecutionException exception) {
                    // Failures on ready were already passed through safe in download or release;
                    // any other cause becomes a generic message.
                    throw exception.getCause() instanceof IOException io ? safe(io)
                            : new IOException("Hosted audio did not become ready");
                } catch (TimeoutException exception) {
                    throw new IOException("Hosted audio startup deadline exceeded");
                }
                // Checked again under this stream's lock because close may have run during the
                // wait; growing takes a second lease, so the delegate and this stream each release
                // their own.
                synchronized (this) {
                    if (streamClosed) {
                        throw new IOException("Hosted audio stream closed");
                    }
                    if (delegate == null) {
                        synchronized (ProgressiveCache.this) {
                            delegate = growing(transfer);
                        }
                    }
                }
            }
            return delegate;
        }

        @Override
        public int read() throws IOException {
            return stream().read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            Objects.checkFromIndexSize(off, len, b.length);
            // A zero-length read returns 0 without waiting for the download.
            return len == 0 ? 0 : stream().read(b, off, len);
        }

        @Override
        public synchronized void close() throws IOException {
            if (streamClosed) {
                return;
            }
            streamClosed = true;
            closedSignal.complete(null);
            try {
                if (delegate != null) {
                    delegate.close();
                }
            } finally {
                release(transfer.data);
            }
        }
    }

    /**
     * State shared by one download and its readers. published, done and failure are guarded by the
     * Transfer's own monitor; committed and reserved are written under the cache monitor.
     */
    private final class Transfer {
        final String key;
        final URI uri;
        final Proxy proxy;
        /**
         * A random UUID is 36 characters of hex and dashes, which is the name form dataPath
         * accepts.
         */
        final Path data = directory.resolve(UUID.randomUUID() + ".data");
        final CompletableFuture<Void> ready = new CompletableFuture<>();
        /**
         * Nanosecond timestamps used by checkDeadline for the total and the stall limits.
         */
        final long started = System.nanoTime();
        volatile long progressed = started;
        volatile HttpURLConnection connection;
        FutureTask<Void> task;
        volatile boolean cancelled;
        boolean committed;
        /**
         * Bytes written to the data file so far; growing readers never read past this count.
         */
        long published;
        /**
         * Declared length counted by reserve while this transfer is listed, since its data file is
         * left out of completedDiskBytes.
         */
        long reserved;
        boolean done;
        IOException failure;

        Transfer(String key, URI uri, Proxy proxy) {
            this.key = key;
            this.uri = uri;
            this.proxy = proxy == null ? Proxy.NO_PROXY : proxy;
        }
    }

    /**
     * Runs on the download pool. It follows redirects by hand, requires HTTP 200 with a
     * Content-Length, reserves budget, then streams to the data file while hashing, checking the
     * format and publishing progress; a marker is committed only after the full declared length
     * has arrived.
     */
    private void download(Transfer t) {
        // Local copy of the commit result, read by the finally block to decide whether the data
        // file is kept.
        boolean committed = false;
        try {
            URI uri = t.uri;
            int redirect = 0;
            while (true) {
                checkDeadline(t);
                if (!allowed(uri)) {
                    throw new IOException("Hosted redirect outside configured prefixes");
                }
                HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection(t.proxy);
                t.connection = connection;
                checkDeadline(t);
                // Capped by the deadline: the default of 120 s gives a 5 s connect timeout and a
                // 10 s read timeout.
                connection.setConnectTimeout((int) Math.min(5000, deadlineMillis));
                connection.setReadTimeout((int) Math.min(10000, deadlineMillis));
                // Redirects are followed by hand so each Location is checked by allowed before any
                // connection to it is opened.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept-Encoding", "identity");
                int status = connection.getResponseCode();
                if (Set.of(301, 302, 303, 307, 308).contains(status)) {
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    // The post-increment lets three redirects through: the fourth sees redirect ==
                    // 3 and throws.
                    if (redirect++ >= 3 || location == null) {
                        throw new IOException("Hosted redirect limit exceeded");
                    }
                    // A relative Location is resolved against the current URI, not the original
                    // one.
                    uri = uri.resolve(location);
                    continue;
                }
                if (status != 200) {
                    throw new IOException("Hosted audio HTTP " + status);
                }
                long length = connection.getContentLengthLong();
                // A missing length reads as -1 and is rejected, so responses without a known size
                // are never cached.
                if (length <= 0 || length > MAX_FILE) {
                    throw new IOException("Hosted audio requires Content-Length of 1–100 MiB");
                }
                // Here this is the cache instance, so eviction and the sum of other transfers'
                // reservations are computed under the same monitor as leases.
                synchronized (this) {
                    reserve(length);
                    t.reserved = length;
                }
                MessageDigest hash = digest();
                long count = 0;
                byte[] bytes = new byte[8192];
                ByteArrayOutputStream signature = new ByteArrayOutputStream(16);
                boolean checked = false;
                // CREATE_NEW refuses to write over an existing file at this UUID path.
                try (InputStream input = connection.getInputStream(); OutputStream output = Files.newOutputStream(t.data, StandardOpenOption.CREATE_NEW)) {
                    int n;
                    while ((n = input.read(bytes)) != -1) {
                        checkDeadline(t);
                        count += n;
                        // Stops a server that sends more than its declared Content-Length.
                        if (count > length || count > MAX_FILE) {
                            throw new IOException("Hosted audio exceeds declared size");
                        }
                        if (!checked) {
                            // Gathers the first 16 bytes across reads: if the first read gives 5
                            // bytes and the next gives 8192, 11 more are taken and sniff runs once
                            // 12 or more are present.
                            signature.write(bytes, 0, Math.min(n, 16 - signature.size()));
                            if (signature.size() >= 12) {
                                sniff(t.uri, signature.toByteArray());
                                checked = true;
                            }
                        }
                        output.write(bytes, 0, n);
                        hash.update(bytes, 0, n);
                        t.progressed = System.nanoTime();
                        // Readers may start once the header is verified and enough bytes are buffered
                        synchronized (t) {
                            t.published = count;
                            // Example: with a 64 KiB buffer and a 10 KiB file, readers wait for
                            // all 10 KiB; with a 5 MiB file they start after 64 KiB.
                            if (checked && count >= Math.min(bufferBytes, length)) {
                                t.ready.complete(null);
                            }
                            t.notifyAll();
                        }
                    }
                }
                // The !checked case covers bodies shorter than 12 bytes, which never reach sniff.
                if (count != length || !checked) {
                    throw new IOException("Hosted audio download incomplete");
                }
                checkDeadline(t);
                Properties meta = new Properties();
                meta.setProperty("file", t.data.getFileName().toString());
                meta.setProperty("size", Long.toString(count));
                meta.setProperty("sha256", hex(hash.digest()));
                // Marker is written to a per-key temp file and moved atomically, so readers see
                // either no marker or a complete one, replacing any older marker for this URL.
                Path temp = directory.resolve(t.key + ".tmp");
                // Committing under the cache monitor means a cancel from release either happens
                // first, so checkDeadline throws, or sees committed set and leaves the transfer
                // alone.
                synchronized (ProgressiveCache.this) {
                    checkDeadline(t);
                    try (OutputStream out = Files.newOutputStream(temp)) {
                        meta.store(out, "Completed encoded audio cache");
                    }
                    Files.move(temp, directory.resolve(t.key + ".properties"), StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                    committed = true;
                    t.committed = true;
                }
                synchronized (t) {
                    t.done = true;
                    t.ready.complete(null);
                    t.notifyAll();
                }
                return;
            }
        } catch (Exception e) {
            // Recording the failure under the transfer's monitor wakes growing readers, which then
            // throw it; ready fails any DeferredStream still waiting.
            synchronized (t) {
                t.failure = safe(e);
                t.done = true;
                t.ready.completeExceptionally(t.failure);
                t.notifyAll();
            }
        } finally {
            if (t.connection != null) {
                t.connection.disconnect();
            }
            synchronized (ProgressiveCache.this) {
                // Removes only this transfer, since a cancelled key may already belong to a newer
                // transfer.
                transfers.remove(t.key, t);
                // Uncommitted data still leased by a reader stays until its last release schedules
                // a clean.
                if (!committed && !leases.containsKey(t.data)) {
                    deleteQuietly(t.data);
                }
                deleteQuietly(directory.resolve(t.key + ".tmp"));
            }
        }
    }

    private void checkDeadline(Transfer t) throws IOException {
        // Also called by waiting readers; progressed changes only on download writes, so a reader
        // detects a stalled download as well.
        if (closed || t.cancelled || Thread.currentThread().isInterrupted()) {
            throw new IOException("Hosted audio download stopped");
        }
        long now = System.nanoTime();
        long limit = TimeUnit.MILLISECONDS.toNanos(deadlineMillis);
        // With the 120 s default, it throws after 120 s without new bytes or 1800 s in total.
        if (now - t.progressed > limit || now - t.started > limit * MAX_DURATION_FACTOR) {
            throw new IOException("Hosted audio download deadline exceeded");
        }
    }

    // Checks the leading magic bytes against the format implied by the file extension
    private static void sniff(URI uri, byte[] b) throws IOException {
        // Receives 12 to 16 bytes, enough for the WAV check at offsets 8 to 11; the format comes
        // from the requested URI, not from any redirect target.
        String path = uri.getPath().toLowerCase(Locale.ROOT);
        boolean valid;
        if (path.endsWith(".ogg")) {
            valid = b[0] == 'O' && b[1] == 'g' && b[2] == 'g' && b[3] == 'S';
        } else if (path.endsWith(".wav")) {
            valid = b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F' && b[8] == 'W' && b[9] == 'A' && b[10] == 'V' && b[11] == 'E';
        } else {
            valid = (b[0] == 'I' && b[1] == 'D' && b[2] == '3')
                    || ((b[0] & 0xFF) == 0xFF && (b[1] & 0xE0) == 0xE0);
        }
        if (!valid) {
            throw new IOException("Hosted response is not the advertised audio format");
        }
    }

    // Stream over a file that is still being written, blocking until more bytes are published
    private InputStream growing(Transfer t) throws IOException {
        // The file exists here, since ready completes only after bytes were written; this view
        // takes its own lease, which close releases.
        RandomAccessFile file = new RandomAccessFile(t.data.toFile(), "r");
        retain(t.data);
        return new InputStream() {
            // Bytes consumed by this reader; compared with the transfer's published count.
            long position;
            volatile boolean ended;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                // Returns the byte as 0 to 255, or -1 at the end.
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                Objects.checkFromIndexSize(off, len, b.length);
                if (len == 0) {
                    return 0;
                }
                synchronized (t) {
                    // Waits in 250 ms slices so checkDeadline runs regularly; notifyAll from
                    // download, close and release can wake it sooner.
                    while (!ended && t.failure == null && position >= t.published && !t.done) {
                        checkDeadline(t);
                        try {
                            t.wait(250);
                        } catch (InterruptedException exception) {
                            Thread.currentThread().interrupt();
                            throw new IOException("Hosted playback interrupted");
                        }
                    }
                    if (ended) {
                        throw new IOException("Hosted audio stream closed");
                    }
                    // A failure is thrown even when unread bytes remain, so a partly downloaded
                    // file is not played to its end.
                    if (t.failure != null) {
                        throw t.failure;
                    }
                    // The end is reported only once the download is done and every published byte
                    // has been read.
                    if (position >= t.published && t.done) {
                        return -1;
                    }
                    // The count is capped at published minus position, so reads stay within bytes
                    // already written; the int cast is bounded by len.
                    int n = file.read(b, off, (int) Math.min(len, t.published - position));
                    // Since published exceeds position, the bytes should exist, so 0 or -1 here is
                    // treated as an error.
                    if (n <= 0) {
                        throw new IOException("Hosted audio cache read failed");
                    }
                    position += n;
                    return n;
                }
            }

            @Override
            public void close() throws IOException {
                // Setting ended under the transfer's monitor wakes any thread blocked in read on
                // this stream, which then throws; the file is closed outside that monitor.
                synchronized (t) {
                    if (ended) {
                        return;
                    }
                    ended = true;
                    t.notifyAll();
                }
                try {
                    file.close();
                } finally {
                    release(t.data);
                }
            }
        };
    }

    private synchronized void retain(Path file) {
        // Each retain is matched by a release in a stream's close or in invalidate.
        leases.merge(file, 1, Integer::sum);
    }

    // Drops one lease; an uncommitted download with no remaining readers is cancelled
    private synchronized void release(Path file) {
        // A count of one removes the key; releasing a path with no lease changes nothing.
        leases.computeIfPresent(file, (p, n) -> n == 1 ? null : n - 1);
        if (!leases.containsKey(file)) {
            // Only a transfer that has not committed is cancelled; a committed download's file
            // stays as a completed entry.
            Transfer abandoned = transfers.values().stream().filter(t -> t.data.equals(file)).findFirst().orElse(null);
            if (abandoned != null && !abandoned.committed) {
                abandoned.cancelled = true;
                transfers.remove(abandoned.key, abandoned);
                // Fails the transfer so anything still waiting on ready or on its monitor wakes
                // with an error.
                synchronized (abandoned) {
                    abandoned.failure = new IOException("Hosted audio playback stopped");
                    abandoned.done = true;
                    abandoned.ready.completeExceptionally(abandoned.failure);
                    abandoned.notifyAll();
                }
                // cancel(true) interrupts a running download; remove drops the task from the queue
                // if it has not started.
                abandoned.task.cancel(true);
                downloads.remove(abandoned.task);
                HttpURLConnection connection = abandoned.connection;
                if (connection != null) {
                    try {
                        // The disconnect runs on the aborts pool; if that pool rejects it, the
                        // interrupt and the cancelled flag still stop the download at its next
                        // checkDeadline.
                        aborts.execute(connection::disconnect);
                    } catch (RejectedExecutionException ignored) {
                    }
                }
            }
        }
        // Queues a cleanup, run under the cache monitor, to delete files that no longer have any
        // lease or marker.
        if (!closed) {
            try {
                readers.execute(() -> {
                    synchronized (ProgressiveCache.this) {
                        try {
                            clean();
                        } catch (IOException ignored) {
                        }
                    }
                });
            } catch (RejectedExecutionException ignored) {
            }
        }
    }

    private InputStream leased(InputStream input, Path file) {
        // Wraps a completed file's stream so its lease is released once, on the first close.
        return new FilterInputStream(input) {
            boolean ended;

            @Override
            public void close() throws IOException {
                if (ended) {
                    return;
                }
                ended = true;
                try {
                    super.close();
                } finally {
                    release(file);
                }
            }
        };
    }

    private Properties metadata(Path marker) throws IOException {
        Properties p = new Properties();
        // Markers larger than 4096 bytes are rejected before loading.
        if (Files.size(marker) > 4096) {
            throw new IOException("Invalid cache marker");
        }
        try (InputStream in = Files.newInputStream(marker)) {
            p.load(in);
        }
        return p;
    }

    private Path dataPath(Properties p) throws IOException {
        String name = p.getProperty("file", "");
        // A missing property defaults to "", which fails the pattern; only names of 36 hex-or-dash
        // characters plus .data are accepted, so a marker cannot point outside the directory.
        if (!name.matches("[a-f0-9-]{36}\\.data")) {
            throw new IOException("Invalid cache filename");
        }
        return directory.resolve(name);
    }

    // Removes temp files and data files not referenced by a marker, lease or transfer
    private synchronized void clean() throws IOException {
        Set<Path> referenced = new HashSet<>(leases.keySet());
        transfers.values().forEach(t -> referenced.add(t.data));
        try (Stream<Path> entries = Files.list(directory)) {
            // References come from leases, transfers and every readable marker; unreadable markers
            // are deleted.
            for (Path p : entries.filter(p -> p.getFileName().toString().endsWith(".properties")).toList()) {
                try {
                    referenced.add(dataPath(metadata(p)));
                } catch (Exception ignored) {
                    deleteQuietly(p);
                }
            }
        }
        try (Stream<Path> entries = Files.list(directory)) {
            for (Path p : entries.toList()) {
                String n = p.getFileName().toString();
                // Deleting every .tmp file does not disturb downloads, because they write and move
                // their temp marker while holding this monitor, which clean also holds.
                if (n.endsWith(".tmp") || (n.endsWith(".data") && !referenced.contains(p))) {
                    deleteQuietly(p);
                }
            }
        }
    }

    // Evicts least recently used unleased entries until the requested bytes fit the budget
    private void reserve(long bytes) throws IOException {
        // Callers hold the cache monitor: the constructor before any other thread starts, and
        // download inside its synchronized block.
        clean();
        List<Path> markers;
        try (Stream<Path> entries = Files.list(directory)) {
            markers = new ArrayList<>(entries.filter(p -> p.getFileName().toString().endsWith(".properties")).toList());
        }
        // Oldest modification time first; cache hits touch markers, and a marker whose time cannot
        // be read sorts as 0 and is evicted first. Each time is read once, so a hit touching a
        // marker during the sort cannot break the comparison contract.
        Map<Path, Long> times = new HashMap<>();
        markers.sort(Comparator.comparingLong(q -> times.computeIfAbsent(q, p -> {
            try {
                return Files.getLastModifiedTime(p).toMillis();
            } catch (IOException e) {
                return 0L;
            }
        })));
        // Completed bytes exclude in-flight data files, whose declared lengths are counted in
        // reserved instead.
        long used = completedDiskBytes();
        long reserved = transfers.values().stream().mapToLong(t -> t.reserved).sum();
        for (Path marker : markers) {
            // Example: a 200 MiB budget with 150 MiB used, nothing reserved and an 80 MiB request
            // gives 230 MiB, so the oldest unleased entries are removed until the total fits.
            if (used + reserved + bytes <= budget) {
                break;
            }
            // A malformed marker here throws and fails the whole reservation.
            Path data = dataPath(metadata(marker));
            if (!leases.containsKey(data)) {
                Files.deleteIfExists(marker);
                Files.deleteIfExists(data);
                // Recomputed by listing the directory again after each deletion.
                used = completedDiskBytes();
            }
        }
        // Still over budget when leased entries alone leave too little room.
        if (used + reserved + bytes > budget) {
            throw new IOException("Hosted cache disk budget exhausted");
        }
    }

    /**
     * Sums every .data file except those of current transfers, which includes uncommitted files
     * still held by readers of cancelled downloads.
     */
    private long completedDiskBytes() throws IOException {
        long total = 0;
        try (Stream<Path> entries = Files.list(directory)) {
            Set<Path> active = new HashSet<>();
            transfers.values().forEach(t -> active.add(t.data));
            for (Path p : entries.filter(p -> p.getFileName().toString().endsWith(".data")).toList()) {
                if (!active.contains(p)) {
                    total += Files.size(p);
                }
            }
        }
        return total;
    }

    private static MessageDigest digest() {
        try {
            // SHA-256 is required on every Java platform, so this failure path is not expected to
            // run.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * Streams the file in 8 KiB blocks; HexFormat gives lowercase hex, matching the form that
     * download stores in the marker.
     */
    private static String checksum(Path file) throws IOException {
        MessageDigest hash = digest();
        byte[] b = new byte[8192];
        try (InputStream in = Files.newInputStream(file)) {
            int n;
            while ((n = in.read(b)) != -1) {
                hash.update(b, 0, n);
            }
        }
        return hex(hash.digest());
    }

    // Only passes through this class's own messages; anything else becomes a generic error
    private static IOException safe(Exception e) {
        // Builds a new exception with only the message, so causes and stack traces are not passed
        // on to callers.
        if (e instanceof IOException io && io.getMessage() != null && io.getMessage().startsWith("Hosted ")) {
            return new IOException(io.getMessage());
        }
        return new IOException("Hosted audio IO failed");
    }

    private static void deleteQuietly(Path p) {
        try {
            // Errors are ignored; a later clean pass tries the deletion again.
            Files.deleteIfExists(p);
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() throws IOException {
        closed = true;
        synchronized (this) {
            // Iterates over a copy of the transfer list.
            for (Transfer t : List.copyOf(transfers.values())) {
                synchronized (t) {
                    t.failure = new IOException("Hosted cache is closed");
                    t.done = true;
                    t.ready.completeExceptionally(t.failure);
                    t.notifyAll();
                }
                if (t.connection != null) {
                    t.connection.disconnect();
                }
            }
        }
        downloads.shutdownNow();
        readers.shutdownNow();
        aborts.shutdownNow();
        try {
            downloads.awaitTermination(12, TimeUnit.SECONDS);
            readers.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            // An interrupt restores the flag but still goes on to release the directory lock.
            Thread.currentThread().interrupt();
        }
        directoryLock.release();
        lockChannel.close();
    }
}
