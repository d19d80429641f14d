/*
 * Sends a pack to a nearby device and receives one, over a TCP connection framed and sealed by
 * LanCrypto. The sender commits to its key (HELLO), the receiver answers with its key (HELLO2),
 * the sender reveals its key and name (REVEAL); both then show the same four-digit check code.
 * The sender offers the manifest (MANIFEST), the receiver's user accepts or refuses (DECISION),
 * the receiver asks for the item metadata and then for the chosen items' files (WANT), which the
 * sender streams from the pack's stored entries (FILE, CHUNK, END). The receiver rebuilds a pack
 * from them, restores it through BackupService and reports the count it took (DONE). Either side
 * may give up (CANCEL). Receivers announce themselves on the network through NSD; Browser finds
 * them.
 */
package com.garretro.takeandjam;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

final class LanShare {
    static final String SERVICE_TYPE = "_tajpack._tcp.";
    private static final int CHUNK = LanCrypto.MAX_PAYLOAD - 64 * 1024;

    private LanShare() {}

    interface ReceiverHooks {
        boolean confirm(Request request) throws InterruptedException;

        Set<String> choose(PackModel.Manifest manifest, List<PackModel.Item> items,
                           Map<String, BackupService.Status> status) throws InterruptedException;

        void progress(Progress progress);

        void state(String value, BackupService.Report report, Throwable error);
    }

    interface SenderHooks {
        void checkCode(String code, String deviceName);

        void progress(Progress progress);
    }

    static final class Request {
        final String senderName;
        final long bytes;
        final int items;
        final String checkCode;

        Request(String senderName, long bytes, int items, String checkCode) {
            this.senderName = senderName;
            this.bytes = bytes;
            this.items = items;
            this.checkCode = checkCode;
        }
    }

    static final class Progress {
        final String current;
        final long done, total;

        Progress(String current, long done, long total) {
            this.current = current;
            this.done = done;
            this.total = total;
        }

        double fraction() {
            return total <= 0 ? 0 : Math.min(1, (double) done / total);
        }
    }

    static final class Peer {
        final String name;
        final InetAddress host;
        final int port;

        Peer(String name, InetAddress host, int port) {
            this.name = name;
            this.host = host;
            this.port = port;
        }
    }

    /** One sealed, framed connection. */
    private static final class Link implements AutoCloseable {
        final Socket socket;
        final InputStream in;
        final OutputStream out;
        final LanCrypto.Decoder decoder = new LanCrypto.Decoder();
        final byte[] buffer = new byte[65536];
        LanCrypto.Channel channel;

        Link(Socket socket) throws IOException {
            this.socket = socket;
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }

        void send(int type, byte[] payload) throws Exception {
            byte[] body = channel == null ? payload : channel.seal(payload);
            out.write(LanCrypto.encodeFrame(type, body));
            out.flush();
        }

        /** The next frame as {type, opened payload}; a CANCEL from the other side ends the transfer. */
        Object[] next() throws Exception {
            Object[] frame;
            while ((frame = decoder.next()) == null) {
                int n = in.read(buffer);
                if (n < 0) throw new IOException("connection closed");
                decoder.feed(buffer, n);
            }
            byte[] payload = channel == null ? (byte[]) frame[1] : channel.open((byte[]) frame[1]);
            if ((Integer) frame[0] == LanCrypto.CANCEL) throw new LanCrypto.LanException("cancelled");
            return new Object[]{frame[0], payload};
        }

        /** The next frame's payload, which must be of the given type. */
        byte[] expect(int type) throws Exception {
            Object[] frame = next();
            if ((Integer) frame[0] != type) throw new LanCrypto.LanException("badFrame");
            return (byte[]) frame[1];
        }

        @Override public void close() {
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    private static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(byte[] value) {
        return new String(value, StandardCharsets.UTF_8);
    }

    private static byte[] names(List<String> names) {
        return PackJson.write(new ArrayList<Object>(names));
    }

    private static List<String> names(byte[] json) throws IOException {
        try {
            List<Object> raw = PackJson.list(PackJson.parse(json));
            if (raw == null) throw new LanCrypto.LanException("badFrame");
            List<String> out = new ArrayList<>();
            for (Object name : raw) out.add(String.valueOf(name));
            return out;
        } catch (PackJson.ParseException e) {
            throw new LanCrypto.LanException("badFrame");
        }
    }

    static final class Sender {
        private final SenderHooks hooks;
        private volatile Socket socket;
        private volatile boolean cancelled;

        Sender(SenderHooks hooks) {
            this.hooks = hooks;
        }

        /** Parses "host:port"; null when the text is not such an address. */
        static InetSocketAddress manual(String hostPort) {
            if (hostPort == null) return null;
            String value = hostPort.trim();
            int colon = value.lastIndexOf(':');
            if (colon <= 0 || colon == value.length() - 1) return null;
            try {
                int port = Integer.parseInt(value.substring(colon + 1));
                if (port < 1 || port > 65535) return null;
                return InetSocketAddress.createUnresolved(value.substring(0, colon), port);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        void cancel() {
            cancelled = true;
            Socket open = socket;
            if (open != null) try { open.close(); } catch (IOException ignored) { }
        }

        /** Sends the pack; returns how many items the receiver took. */
        int send(File pack, PackModel.Manifest manifest, InetSocketAddress address, Context context) throws Exception {
            InetSocketAddress target = address.isUnresolved()
                    ? new InetSocketAddress(address.getHostString(), address.getPort()) : address;
            Socket connection = new Socket();
            socket = connection;
            if (cancelled) throw new LanCrypto.LanException("cancelled");
            connection.connect(target, 10_000);
            try (Link link = new Link(connection); PackZip.Reader zip = new PackZip.Reader(pack)) {
                KeyPair keys = LanCrypto.generate();
                byte[] mine = LanCrypto.encodePublic(keys.getPublic());
                byte[] nonce = new byte[32];
                new SecureRandom().nextBytes(nonce);
                byte[] commitment = LanCrypto.commitment(mine, nonce);
                link.send(LanCrypto.HELLO, commitment);
                byte[] theirs = link.expect(LanCrypto.HELLO2);
                String name = deviceName(context);
                byte[] reveal = new byte[65 + 32 + utf8(name).length];
                System.arraycopy(mine, 0, reveal, 0, 65);
                System.arraycopy(nonce, 0, reveal, 65, 32);
                System.arraycopy(utf8(name), 0, reveal, 97, reveal.length - 97);
                link.send(LanCrypto.REVEAL, reveal);
                LanCrypto.Keys session = LanCrypto.derive(keys.getPrivate(), theirs, mine, theirs, commitment);
                link.channel = new LanCrypto.Channel(session.session, true);
                String receiverName = text(link.expect(LanCrypto.HELLO2));
                hooks.checkCode(session.checkCode, receiverName);
                link.send(LanCrypto.MANIFEST, manifest.encode());
                if (!"accept".equals(text(link.expect(LanCrypto.DECISION))))
                    throw new LanCrypto.LanException("rejected");
                long[] sent = {0, 0};
                for (PackModel.Item item : manifest.items) sent[1] += item.bytes;
                while (true) {
                    byte[] want = link.expect(LanCrypto.WANT);
                    if (want.length == 0) break;
                    for (String entry : names(want)) {
                        link.send(LanCrypto.FILE, utf8(entry));
                        String label = label(manifest, entry);
                        stream(zip, pack, entry, chunk -> {
                            link.send(LanCrypto.CHUNK, chunk);
                            sent[0] += chunk.length;
                            hooks.progress(new Progress(label, sent[0], sent[1]));
                        });
                        link.send(LanCrypto.END, new byte[0]);
                    }
                }
                return Integer.parseInt(text(link.expect(LanCrypto.DONE)));
            } catch (IOException e) {
                if (cancelled) throw new LanCrypto.LanException("cancelled");
                throw e;
            }
        }

        private static String label(PackModel.Manifest manifest, String entry) {
            for (PackModel.Item item : manifest.items) {
                if (entry.equals(item.meta)) return item.name;
                for (PackModel.FileRef file : item.files) if (entry.equals(file.path)) return item.name;
            }
            return "";
        }

        private interface Chunks {
            void accept(byte[] chunk) throws Exception;
        }

        /** Reads a stored entry straight from its byte range; other entries through the reader. */
        private static void stream(PackZip.Reader zip, File pack, String entry, Chunks chunks) throws Exception {
            long[] range = zip.storedRange(entry);
            if (range == null) {
                ArrayList<byte[]> parts = new ArrayList<>();
                zip.read(entry, (b, n) -> parts.add(Arrays.copyOf(b, n)));
                for (byte[] part : parts) chunks.accept(part);
                return;
            }
            try (RandomAccessFile in = new RandomAccessFile(pack, "r")) {
                in.seek(range[0]);
                long left = range[1];
                while (left > 0) {
                    byte[] chunk = new byte[(int) Math.min(CHUNK, left)];
                    in.readFully(chunk);
                    chunks.accept(chunk);
                    left -= chunk.length;
                }
            }
        }
    }

    static final class Receiver {
        private final Context context;
        private final BackupService backups;
        private final ReceiverHooks hooks;
        private volatile ServerSocket server;
        private volatile Socket active;
        private volatile String discoveryFailure;
        private NsdManager nsd;
        private NsdManager.RegistrationListener registration;

        Receiver(Context context, BackupService backups, ReceiverHooks hooks) {
            this.context = context;
            this.backups = backups;
            this.hooks = hooks;
        }

        /** Starts listening and announcing; returns the port. */
        int start() throws IOException {
            ServerSocket socket = new ServerSocket(0);
            server = socket;
            Thread thread = new Thread(this::serve, "lan-receiver");
            thread.setDaemon(true);
            thread.start();
            announce(socket.getLocalPort());
            return socket.getLocalPort();
        }

        /** Why others may not see this device in their list; null when announcing works. */
        String discoveryFailure() {
            return discoveryFailure;
        }

        void stop() {
            ServerSocket socket = server;
            server = null;
            if (socket != null) try { socket.close(); } catch (IOException ignored) { }
            Socket open = active;
            if (open != null) try { open.close(); } catch (IOException ignored) { }
            if (nsd != null && registration != null) {
                try { nsd.unregisterService(registration); } catch (RuntimeException ignored) { }
            }
        }

        private void announce(int port) {
            try {
                nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
                if (nsd == null) throw new IllegalStateException();
                NsdServiceInfo info = new NsdServiceInfo();
                info.setServiceName(deviceName(context));
                info.setServiceType(SERVICE_TYPE);
                info.setPort(port);
                registration = new NsdManager.RegistrationListener() {
                    @Override public void onRegistrationFailed(NsdServiceInfo s, int code) { discoveryFailure = failure(); }
                    @Override public void onUnregistrationFailed(NsdServiceInfo s, int code) { }
                    @Override public void onServiceRegistered(NsdServiceInfo s) { }
                    @Override public void onServiceUnregistered(NsdServiceInfo s) { }
                };
                nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, registration);
            } catch (RuntimeException e) {
                discoveryFailure = failure();
            }
        }

        private static String failure() {
            return L10n.t("附近设备可能看不到本机，请在对方手动输入下面的地址。");
        }

        private void serve() {
            while (server != null) {
                Socket socket;
                try {
                    socket = server.accept();
                } catch (IOException e) {
                    return;
                }
                active = socket;
                try (Link link = new Link(socket)) {
                    BackupService.Report report = receive(link);
                    hooks.state("finished", report, null);
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    if (server != null) hooks.state("failed", null, e);
                } finally {
                    active = null;
                }
            }
        }

        private BackupService.Report receive(Link link) throws Exception {
            byte[] commitment = link.expect(LanCrypto.HELLO);
            KeyPair keys = LanCrypto.generate();
            byte[] mine = LanCrypto.encodePublic(keys.getPublic());
            link.send(LanCrypto.HELLO2, mine);
            byte[] reveal = link.expect(LanCrypto.REVEAL);
            if (reveal.length < 97) throw new LanCrypto.LanException("badHandshake");
            byte[] theirs = Arrays.copyOfRange(reveal, 0, 65);
            if (!MessageDigest.isEqual(commitment,
                    LanCrypto.commitment(theirs, Arrays.copyOfRange(reveal, 65, 97))))
                throw new LanCrypto.LanException("badHandshake");
            String senderName = text(Arrays.copyOfRange(reveal, 97, reveal.length));
            LanCrypto.Keys session = LanCrypto.derive(keys.getPrivate(), theirs, theirs, mine, commitment);
            link.channel = new LanCrypto.Channel(session.session, false);
            link.send(LanCrypto.HELLO2, utf8(deviceName(context)));
            byte[] manifestBytes = link.expect(LanCrypto.MANIFEST);
            PackModel.Manifest offered = PackModel.Manifest.decode(manifestBytes);
            long bytes = 0;
            for (PackModel.Item item : offered.items) bytes += item.bytes;
            if (!hooks.confirm(new Request(senderName, bytes, offered.items.size(), session.checkCode))) {
                link.send(LanCrypto.DECISION, utf8("reject"));
                throw new LanCrypto.LanException("rejected");
            }
            link.send(LanCrypto.DECISION, utf8("accept"));
            File work = new File(context.getCacheDir(), "lan-receive-" + UUID.randomUUID());
            work.mkdirs();
            try {
                Map<String, File> received = new LinkedHashMap<>();
                List<String> metas = new ArrayList<>();
                for (PackModel.Item item : offered.items) if (!metas.contains(item.meta)) metas.add(item.meta);
                fetch(link, metas, work, received, bytes);
                File preview = pack(new File(work, "preview.tajpack"), manifestBytes, received);
                BackupService.Inspection inspection = backups.inspect(preview, new AtomicBoolean());
                Set<String> chosen = hooks.choose(inspection.manifest, inspection.items, inspection.status);
                if (chosen == null) {
                    link.send(LanCrypto.CANCEL, new byte[0]);
                    throw new LanCrypto.LanException("cancelled");
                }
                List<PackModel.Item> selected = new ArrayList<>();
                List<String> files = new ArrayList<>();
                for (PackModel.Item item : inspection.items) {
                    if (!chosen.contains(item.id)) continue;
                    selected.add(item);
                    for (PackModel.FileRef file : item.files)
                        if (!received.containsKey(file.path) && !files.contains(file.path)) files.add(file.path);
                }
                fetch(link, files, work, received, bytes);
                link.send(LanCrypto.WANT, new byte[0]);
                File complete = pack(new File(work, "received.tajpack"), manifestBytes, received);
                BackupService.Report report = backups.restore(complete, selected,
                        fraction -> hooks.progress(new Progress(L10n.t("正在还原…"), Math.round(fraction * 1000), 1000)),
                        new AtomicBoolean());
                link.send(LanCrypto.DONE, utf8(String.valueOf(report.added)));
                return report;
            } finally {
                BackupService.deleteTree(work);
            }
        }

        /** Asks for the entries and stores each in its own file under work. */
        private void fetch(Link link, List<String> entries, File work, Map<String, File> received, long total) throws Exception {
            if (entries.isEmpty()) return;
            link.send(LanCrypto.WANT, names(entries));
            long done = 0;
            for (String ignored : entries) {
                String entry = text(link.expect(LanCrypto.FILE));
                if (!entries.contains(entry) || received.containsKey(entry)) throw new LanCrypto.LanException("badFrame");
                PackZip.validateName(entry);
                File target = new File(work, "entry-" + received.size());
                try (FileOutputStream out = new FileOutputStream(target)) {
                    while (true) {
                        Object[] frame = link.next();
                        int type = (Integer) frame[0];
                        if (type == LanCrypto.END) break;
                        if (type != LanCrypto.CHUNK) throw new LanCrypto.LanException("badFrame");
                        byte[] chunk = (byte[]) frame[1];
                        out.write(chunk);
                        done += chunk.length;
                        hooks.progress(new Progress(entry, done, total));
                    }
                }
                received.put(entry, target);
            }
        }

        private static File pack(File target, byte[] manifest, Map<String, File> entries) throws IOException {
            try (PackZip.Writer writer = new PackZip.Writer(target)) {
                writer.addData(PackModel.Manifest.FILE_NAME, manifest);
                for (Map.Entry<String, File> entry : entries.entrySet()) writer.addFile(entry.getKey(), entry.getValue());
                writer.finish();
            }
            return target;
        }
    }

    /** Lists the receivers announced on the network. */
    static final class Browser {
        private final Context context;
        private final Consumer<List<Peer>> listener;
        private final Map<String, Peer> peers = Collections.synchronizedMap(new LinkedHashMap<>());
        private NsdManager nsd;
        private NsdManager.DiscoveryListener discovery;

        Browser(Context context, Consumer<List<Peer>> listener) {
            this.context = context;
            this.listener = listener;
        }

        void start() {
            try {
                nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
                if (nsd == null) return;
                discovery = new NsdManager.DiscoveryListener() {
                    @Override public void onStartDiscoveryFailed(String type, int code) { }
                    @Override public void onStopDiscoveryFailed(String type, int code) { }
                    @Override public void onDiscoveryStarted(String type) { }
                    @Override public void onDiscoveryStopped(String type) { }
                    @Override public void onServiceFound(NsdServiceInfo service) {
                        nsd.resolveService(service, new NsdManager.ResolveListener() {
                            @Override public void onResolveFailed(NsdServiceInfo s, int code) { }
                            @Override public void onServiceResolved(NsdServiceInfo s) {
                                peers.put(s.getServiceName(), new Peer(s.getServiceName(), s.getHost(), s.getPort()));
                                publish();
                            }
                        });
                    }
                    @Override public void onServiceLost(NsdServiceInfo service) {
                        peers.remove(service.getServiceName());
                        publish();
                    }
                };
                nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discovery);
            } catch (RuntimeException e) {
                discovery = null;
            }
        }

        private void publish() {
            synchronized (peers) {
                listener.accept(new ArrayList<>(peers.values()));
            }
        }

        void stop() {
            if (nsd != null && discovery != null) {
                try { nsd.stopServiceDiscovery(discovery); } catch (RuntimeException ignored) { }
            }
            discovery = null;
        }
    }

    /** A message for the user about why a transfer ended. */
    static String describe(Throwable error) {
        if (error instanceof LanCrypto.LanException) {
            switch (((LanCrypto.LanException) error).code) {
                case "badHandshake": return L10n.t("无法与对方建立安全连接，请重试。");
                case "decryptFailed": return L10n.t("数据校验失败，传输已中止。");
                case "oversize": return L10n.t("收到的数据过大，传输已中止。");
                case "badFrame": return L10n.t("收到无法识别的数据，传输已中止。");
                case "rejected": return L10n.t("对方拒绝了这次传输。");
                case "cancelled": return L10n.t("传输已取消。");
                default: break;
            }
        }
        if (error instanceof BackupService.BackupException) return error.getMessage();
        return L10n.t("连接中断，请确认两台设备在同一个 Wi-Fi 下后重试。");
    }

    /** This device's IPv4 address on the local network, or null. */
    static String localAddress() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!network.isUp() || network.isLoopback()) continue;
                for (InetAddress address : Collections.list(network.getInetAddresses()))
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) return address.getHostAddress();
            }
        } catch (Exception ignored) { }
        return null;
    }

    static String deviceName(Context context) {
        String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        return name == null || name.isEmpty() ? Build.MODEL : name;
    }
}
