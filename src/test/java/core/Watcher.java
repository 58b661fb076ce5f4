/*
 * Test helper that joins a running server as a spectator and records each message it receives,
 * plus small utilities for picking a free port, running a main class in a child JVM and filtering
 * messages by type. watch starts a daemon reader thread that calls readMessages, which hands
 * messages to the handleMessage overloads; each appends under this object's monitor and wakes
 * waiters. The test thread blocks in awaitCount or awaitEnd, which return once enough messages
 * came, the game ended, the connection failed or the timeout passed. The running flag, read under
 * the lock by both threads, stops the reader after a game end or a failure.
 */
package core;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import network.MalformedMessageException;
import network.Message;
import network.MessageGameEnd;
import network.MessageGameStart;
import network.MessageKickPlayer;
import network.MessageMove;
import network.MessagePlayerInfo;
import network.MessageYourTurn;
import network.NetworkController;

/**
 * A spectator made with NetworkController that records what it receives.
 */
public class Watcher implements NetworkController.Listener {

    /**
     * awaitCount and awaitEnd return copies taken under the lock, so callers can use them while
     * the reader keeps appending.
     */
    public final List<Message> messages = new ArrayList<>();
    /**
     * Cleared by a game-end message or by fail; the reader loop and both waiting loops stop once
     * it is false.
     */
    private boolean running = true;

    public static int freePort() throws IOException {
        // Port 0 lets the operating system pick an unused port; the socket closes on return, so
        // the port is free for the server to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Connects as a spectator to the server on the port, once it listens. */
    public static Watcher watch(int port) throws Exception {
        Watcher watcher = new Watcher();
        NetworkController controller = null;
        // Retries every 50 ms while the connection is refused, because the server may still be
        // starting, and fails the test once 10 seconds have passed.
        for (long end = System.currentTimeMillis() + 10000; controller == null;) {
            try {
                controller = NetworkController.connect("localhost", port, "");
            } catch (ConnectException ex) {
                assertTrue("no server on port " + port, System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
        }
        final NetworkController connection = controller;
        // Each readMessages call hands received messages to this watcher's handlers; the loop ends
        // when a game end or fail clears running, and a malformed message ends it through fail.
        Thread thread = new Thread(() -> {
            try {
                while (watcher.isRunning()) {
                    connection.readMessages(watcher);
                }
            } catch (MalformedMessageException ex) {
                watcher.fail();
            }
        });
        // A daemon thread does not keep the JVM alive, so a reader still blocked in readMessages
        // cannot stop the test run from exiting.
        thread.setDaemon(true);
        thread.start();
        return watcher;
    }

    private synchronized boolean isRunning() {
        return running;
    }

    private synchronized void add(Message message) {
        messages.add(message);
        notifyAll();
    }

    /** Waits until n messages have come, and returns a copy of them. */
    public synchronized List<Message> awaitCount(int n, int seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        // wait releases the monitor so add can run, and the 100 ms bound rechecks the deadline
        // even without a notify. Example: awaitCount(3, 5) returns once a third message is added,
        // after about 5 seconds, or when running turns false; the assertion then fails the test if
        // fewer than 3 came.
        while (messages.size() < n && running && System.nanoTime() < end) {
            wait(100);
        }
        assertTrue("got " + messages, messages.size() >= n);
        return new ArrayList<>(messages);
    }

    /** Waits for the end of the game, and returns all messages. */
    public synchronized List<Message> awaitEnd(int seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        // Only a cleared running flag or the deadline ends the wait; the check then needs the last
        // message to be MessageGameEnd, so a failure without a game end fails the test.
        while (running && System.nanoTime() < end) {
            wait(100);
        }
        assertTrue("the game did not end", !messages.isEmpty()
                && messages.get(messages.size() - 1) instanceof MessageGameEnd);
        return new ArrayList<>(messages);
    }

    /** Runs a main class in a new JVM, and returns what it printed. */
    public static String runJava(String... args) throws Exception {
        // Uses the java binary of the running JVM and its class path, so the child sees the same
        // classes.
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout captures both in one stream, and reading it fully before
        // waitFor keeps the child from blocking on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String res = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return res;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> of(List<Message> messages, Class<T> type) {
        List<T> res = new ArrayList<>();
        for (Message message : messages) {
            if (type.isInstance(message)) {
                res.add((T) message);
            }
        }
        return res;
    }

    @Override
    public void handleMessage(MessageGameStart msg) {
        add(msg);
    }

    @Override
    public synchronized void handleMessage(MessageGameEnd msg) {
        add(msg);
        running = false;
    }

    @Override
    public void handleMessage(MessageMove msg) {
        add(msg);
    }

    @Override
    public void handleMessage(MessageYourTurn msg) {
        add(msg);
    }

    @Override
    public void handleMessage(MessageKickPlayer msg) {
        add(msg);
    }

    @Override
    public void handleMessage(MessagePlayerInfo msg) {
        add(msg);
    }

    @Override
    public synchronized void fail() {
        running = false;
        notifyAll();
    }
}
