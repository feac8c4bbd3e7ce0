/*
 * Implements IServerControl with plain sockets and daemon threads. start runs the app's init
 * callbacks, and from then on every message to the app goes through post onto one worker thread;
 * NodeServer's replies come back the same way. addPin binds a listener, and each connection it
 * accepts is routed by onRouter to one of two paths: served locally through the registered
 * protocol parsers and onService, or relayed byte for byte to an endpoint. The first
 * registerCommand opens a loopback text console, and setTimer posts 8213 at the interval the app
 * last returned. shutdown closes every socket, clears the registrations and stops the worker. App
 * callbacks that throw are printed and yield a fallback value.
 */
package com.framework.core.engine;
// Stands in for the framework's native network engine: plain Java sockets and threads.

import com.framework.core.callback.base.IServerControl;
import com.framework.core.callback.base.IServerEvents;
import com.framework.core.caller.conf_netstat;
import com.framework.core.caller.conf_pin;
import com.framework.core.caller.conf_pointstat;
import com.framework.core.caller.conf_server;
import com.framework.core.caller.infoNotify;
import com.framework.core.caller.info_endpoint;
import com.framework.core.caller.info_point_route;
import com.framework.core.caller.info_status_report;

import framework.infoCommonRouter;
import framework.infoRouter;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ServerEngine implements IServerControl {
    private static final int BACKLOG = 50;

    private static class Pin {
        conf_pin conf;
        int serial;
        ServerSocket listener;
        final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    }

    private final IServerEvents events;
    private final NodeServer node;
    private final List<Pin> pins = new CopyOnWriteArrayList<Pin>();
    private final List<Method> protocols = new CopyOnWriteArrayList<Method>();
    private final Map<String, Integer> commands = new ConcurrentHashMap<String, Integer>();
    private final Set<Thread> threads = ConcurrentHashMap.newKeySet();
    private final Set<Socket> sessions = ConcurrentHashMap.newKeySet();
    private final AtomicInteger serials = new AtomicInteger();
    private final AtomicInteger busy = new AtomicInteger();

    private volatile boolean running = false;
    private volatile ThreadPoolExecutor worker;
    private volatile conf_server conf;
    private ServerSocket console;
    private boolean consoleTried = false;
    private volatile Thread timer;

    public ServerEngine(IServerEvents events) {
        this.events = events;
        this.node = new NodeServer(this::post);
    }

    public boolean start(String libPath) {
        synchronized (this) {
            if (running) {
                return true;
            }
            running = true;
            worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(), r -> daemon(new Thread(r, "engine-worker")));
        }
        System.out.println("[engine] starting, native library path: " + libPath);
        conf_server sc = new conf_server();
        if (!app(() -> {
            events.onSetControler(this);
            return events.onBeforeServerStart() && events.onServerInit(sc);
        }, false)) {
            System.out.println("[engine] server initialization failed");
            shutdown();
            return false;
        }
        post(8201, sc.getNodeID(), 0, null);
        return true;
    }

    public void stop() {
        synchronized (this) {
            if (!running) {
                return;
            }
            shutdown();
        }
        app(events::onServerStop, false);
    }

    private synchronized void shutdown() {
        running = false;
        setTimer(false);
        closeQuietly(console);
        console = null;
        consoleTried = false;
        sessions.forEach(ServerEngine::closeQuietly);
        pins.forEach(ServerEngine::closePin);
        pins.clear();
        protocols.clear();
        commands.clear();
        worker.shutdownNow();
    }

    public boolean serverInint(conf_server conf) {
        this.conf = conf;
        return null != conf;
    }

    public boolean registerTransferProtocol(char protocol, String className) {
        try {
            ClassLoader loader = events.getClass().getClassLoader();
            protocols.add(Class.forName(className, true, loader).getMethod("attach", byte[].class));
            return true;
        } catch (Exception e) {
            System.out.println("[engine] transfer protocol " + className + " unusable: " + e);
            return false;
        }
    }

    public synchronized boolean registerCommand(String name, int command) {
        if (null == name || name.isEmpty()) {
            return false;
        }
        commands.put(name, command);
        if (!consoleTried) {
            consoleTried = true;
            openConsole();
        }
        return true;
    }

    public int addPin(conf_pin conf, boolean bfix) {
        if (null == conf) {
            return 0;
        }
        Pin pin = new Pin();
        int port = conf.getListenerPort();
        if (1 == conf.getIsInput() && 1 == conf.getIsBind() && port > 0) {
            try {
                pin.listener = new ServerSocket();
                pin.listener.setReuseAddress(true);
                pin.listener.bind(new InetSocketAddress(port), BACKLOG);
            } catch (IOException e) {
                closeQuietly(pin.listener);
                System.out.println("[engine] can't listen on port " + port + ": " + e.getMessage());
                return 0;
            }
        }
        pin.conf = conf;
        pin.serial = serials.incrementAndGet();
        pins.add(pin);
        if (null != pin.listener) {
            spawn("engine-listener-" + port, () -> acceptLoop(pin));
        }
        return pin.serial;
    }

    public boolean removePin(String localPort) {
        int port;
        try {
            port = Integer.parseInt(localPort.trim());
        } catch (RuntimeException e) {
            return false;
        }
        boolean found = false;
        for (Pin pin : pins) {
            if (pin.conf.getListenerPort() == port && pins.remove(pin)) {
                closePin(pin);
                found = true;
            }
        }
        return found;
    }

    public boolean sendCommand(long serialNO, short command, Object param) {
        return running && node.handle(serialNO, command, param);
    }

    public boolean sendCommand(long serialNO, short command, byte[] data, info_endpoint endpoint, boolean bsync) {
        return running && node.handle(serialNO, command, data);
    }

    public synchronized boolean setTimer(boolean enable) {
        if (!enable && null != timer) {
            timer.interrupt();
            timer = null;
        } else if (enable && running && null == timer) {
            timer = spawn("engine-timer", this::timerLoop);
        }
        return !enable || running;
    }

    public info_status_report netStatus() {
        info_status_report report = new info_status_report();
        report.setCpuCores(Runtime.getRuntime().availableProcessors());
        report.setFdLimits(readFdLimit());
        int open = 0, maxQueue = 0;
        for (Pin pin : pins) {
            conf_pin cp = pin.conf;
            boolean listening = null != pin.listener && !pin.listener.isClosed();
            open += pin.connections.size();
            maxQueue += cp.getMaxConnections();
            conf_pointstat ps = new conf_pointstat();
            ps.setKey(cp.getKey() + ":" + cp.getListenerPort());
            ps.setCurrentConnections(pin.connections.size());
            ps.setMaxConnections(cp.getMaxConnections());
            ps.setMaxWaittings(listening ? BACKLOG : 0);
            ps.setBindRequire(1 == cp.getIsBind());
            ps.setDynamicAddress(0 != (cp.getOptionalType() & 4));
            ps.setConnectable(listening || 0 == cp.getIsInput());
            ps.setActivity(listening || !pin.connections.isEmpty());
            report.getStatusPoint().add(ps);
        }
        conf_server sc = conf;
        ThreadPoolExecutor w = running ? worker : null;
        int free = Math.max(0, (null == sc ? 0 : sc.getMaxThreads()) - busy.get());
        conf_netstat ns = new conf_netstat();
        ns.setID(null == sc ? 0 : sc.getNodeID());
        ns.setMaxQueue(maxQueue);
        ns.setTotolCount(open);
        ns.setCurrentWorkers(threads.size() + (null == w ? 0 : w.getPoolSize()));
        ns.setSchedulableThreads(busy.get() + (null == w ? 0 : w.getActiveCount()));
        ns.setCheckers(null != timer ? 1 : 0);
        ns.setFreeWorkers(free);
        ns.setFreeNormalThreads(free);
        ns.setFreeEmergeThreads(null != w && 0 == w.getActiveCount() ? 1 : 0);
        ns.setWaitNormalTasks(null == w ? 0 : w.getQueue().size());
        ns.setDelayTasks(null != timer ? 1 : 0);
        report.getStatusVecotr().add(ns);
        return report;
    }

    /** Queues a message for the app on the worker thread; null when the engine is stopped. */
    Future<Long> post(int control, long serialNO, long arg, Object param) {
        infoNotify notify = new infoNotify();
        notify.setControl(control);
        try {
            return worker.submit(() -> app(() -> events.onMessage(notify, serialNO, arg, param,
                    new StringBuffer()), 0L));
        } catch (RejectedExecutionException e) {
            return null;
        }
    }

    /** Runs until interrupted by setTimer(false) or stop(). */
    private void timerLoop() {
        long interval = 1000;
        try {
            while (true) {
                Thread.sleep(interval);
                Future<Long> answer = post(8213, interval, 0, null);
                if (null == answer) {
                    return;
                }
                long next = answer.get();
                interval = next > 0 ? next : interval;
            }
        } catch (Exception e) {
            // interrupted: stopped
        }
    }

    private void acceptLoop(Pin pin) {
        ServerSocket listener = pin.listener;
        try {
            while (true) {
                Socket socket = listener.accept();
                pin.connections.add(socket);
                if (listener.isClosed()) {
                    closeQuietly(socket);
                    return;
                }
                spawn("engine-conn-" + socket.getPort(), () -> serve(pin, socket));
            }
        } catch (IOException e) {
        }
    }

    private void serve(Pin pin, Socket socket) {
        busy.incrementAndGet();
        try {
            info_point_route route = new info_point_route();
            route.getOption().setType_route(0);
            infoCommonRouter router = pin.conf.getRouter();
            if (!app(() -> events.onRouter(null == router ? new byte[0] : router.toArray(), route), false)) {
                return;
            }
            if (2 == route.getResult().getEndpoint_type()) {
                serveLocal(route.getServer_key_or_ID(), socket);
            } else if (0 == route.getResult().getType()) {
                relay(route.getServer_key_or_ID(), socket);
            } else if (3 == route.getResult().getType() && router instanceof infoRouter
                    && node.isEntry(route.getSwitcher().getSwitchKey(), true)) {
                // the access point's part: it connects to the pin's own route
                infoRouter target = (infoRouter) router;
                byte[] ip = ByteBuffer.allocate(4).putInt(target.getIp()).array();
                relay(new InetSocketAddress(InetAddress.getByAddress(ip), target.getPort()), socket);
            }
            // any other type 3 goes through a node the stand-in doesn't know: closed
        } catch (IOException e) {
        } finally {
            closeQuietly(socket);
            pin.connections.remove(socket);
            busy.decrementAndGet();
        }
    }

    private void serveLocal(long serviceId, Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) {
            byte[] chunk = Arrays.copyOf(buf, n);
            Object request = null;
            for (int i = 0; i < protocols.size() && null == request; i++) {
                Method attach = protocols.get(i);
                request = app(() -> attach.invoke(null, (Object) chunk), null);
            }
            StringBuffer answer = new StringBuffer();
            Object req = request;
            if (null == req || !app(() -> events.onService(serviceId, req, chunk, answer), false)) {
                return;
            }
            out.write(answer.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private void relay(long serverId, Socket client) throws IOException {
        info_endpoint ep = new info_endpoint();
        if (app(() -> events.onGetEndpointInfo(serverId, ep), false)
                && null != ep.getAddress() && ep.getPort() > 0) {
            relay(new InetSocketAddress(ep.getAddress(), ep.getPort()), client);
        }
    }

    private void relay(InetSocketAddress address, Socket client) throws IOException {
        try (Socket remote = new Socket()) {
            remote.connect(address, 10000);
            Thread back = spawn("engine-relay-" + client.getPort(), () -> pump(remote, client));
            pump(client, remote);
            back.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Copies until end of stream, then passes the end on; an error closes both sides. */
    private static void pump(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private void openConsole() {
        int port = Integer.getInteger("engine.console.port", 9527);
        ServerSocket server = null;
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            closeQuietly(server);
            System.out.println("[engine] command console off: port " + port + " is taken");
            return;
        }
        ServerSocket listener = console = server;
        System.out.println("[engine] command console on 127.0.0.1:" + listener.getLocalPort());
        spawn("engine-console", () -> {
            try {
                while (true) {
                    Socket session = listener.accept();
                    sessions.add(session);
                    spawn("engine-console-session", () -> consoleSession(session));
                }
            } catch (IOException e) {
                // console closed
            }
        });
    }

    private void consoleSession(Socket session) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    session.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = session.getOutputStream();
            String line;
            while (null != (line = reader.readLine())) {
                String[] words = line.trim().split("\\s+");
                String name = words[0];
                if (name.isEmpty()) {
                    continue;
                } else if ("quit".equals(name) || "exit".equals(name) || "bye".equals(name)) {
                    break;
                }
                String[] args = words.length > 1 ? Arrays.copyOfRange(words, 1, words.length) : null;
                Integer id = commands.get(name);
                String answer = "unknown command: " + name;
                if (null != id) {
                    StringBuffer buffer = new StringBuffer();
                    try {
                        answer = events.onCommand(id, args, buffer) ? buffer.toString() : "command failed: " + name;
                    } catch (Throwable t) {
                        answer = "command error: " + t;
                    }
                }
                out.write((answer + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
        } finally {
            sessions.remove(session);
            closeQuietly(session);
        }
    }

    /** Calls into the app; an exception is printed and gives the fallback. */
    private static <T> T app(Callable<T> call, T fallback) {
        try {
            T result = call.call();
            return null == result ? fallback : result;
        } catch (Throwable t) {
            t.printStackTrace();
            return fallback;
        }
    }

    private static void closePin(Pin pin) {
        closeQuietly(pin.listener);
        pin.connections.forEach(ServerEngine::closeQuietly);
    }

    private Thread spawn(String name, Runnable body) {
        Thread thread = daemon(new Thread(() -> {
            try {
                body.run();
            } finally {
                threads.remove(Thread.currentThread());
            }
        }, name));
        threads.add(thread);
        thread.start();
        return thread;
    }

    private static Thread daemon(Thread thread) {
        thread.setDaemon(true);
        return thread;
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (null != closeable) {
                closeable.close();
            }
        } catch (IOException e) {
        }
    }

    /** The soft limit of open files, -1 when unknown. */
    private static long readFdLimit() {
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/self/limits"))) {
                if (line.startsWith("Max open files")) {
                    return Long.parseLong(line.substring(14).trim().split("\\s+")[0]);
                }
            }
        } catch (IOException | RuntimeException e) {
            // unknown or unlimited
        }
        return -1;
    }
}
