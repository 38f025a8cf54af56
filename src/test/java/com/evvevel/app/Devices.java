package com.evvevel.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Another device for two-device tests: the start (com.evvevel.host.DeviceHost) run in device namespace N of the set
 * that the test JVM itself runs in (build/netns/bin/java), at 10.77.0.N. Steps run inside it through its shell's
 * "instrument" command: a step is a public class with a no-argument constructor implementing
 * Function&lt;String[], String&gt;, run on that device's main thread.
 */
final class Devices implements AutoCloseable {
    private final Process process;
    private final PrintStream shell;
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    final String address;

    private Devices(Process process, String address) {
        this.process = process;
        this.address = address;
        shell = new PrintStream(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.equals("ready") || line.startsWith("result ") || line.startsWith("error ")) answers.add(line);
                }
            } catch (IOException ignored) {
                // the device ended
            }
        }, "device-" + address);
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts device N and waits until its first activity is up. */
    static Devices start(int index) throws Exception {
        String set = System.getenv("MUPLEX_NETNS");
        if (set == null) throw new IllegalStateException("run the tests through build/netns/bin/java");
        Properties config = new Properties();
        try (InputStream in = Devices.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        File log = new File("target/devices/" + set + "-d" + index + ".log");
        log.getParentFile().mkdirs();
        Process process = new ProcessBuilder("ip", "netns", "exec", set + "-d" + index,
                System.getProperty("java.home") + "/bin/java", "-Xmx2g", "--add-opens=java.base/java.io=ALL-UNNAMED",
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "com.evvevel.host.DeviceHost", "--seconds", "600", "--png", "target/devices/d" + index + ".png",
                "--manifest", config.getProperty("android_merged_manifest"),
                "--resources", config.getProperty("android_resource_apk"))
                .redirectError(log).start();
        Devices device = new Devices(process, "10.77.0." + index);
        String first = device.answers.poll(180, TimeUnit.SECONDS);
        if (!"ready".equals(first)) {
            device.close();
            throw new IllegalStateException("device " + index + " did not start: " + first + " (see " + log + ")");
        }
        return device;
    }

    /** Runs a step on the device and returns its answer. */
    String call(Class<?> step, String... args) throws InterruptedException {
        answers.clear(); // a late answer to a call that timed out
        shell.println("instrument " + step.getName() + (args.length == 0 ? "" : " " + String.join(" ", args)));
        String answer = answers.poll(60, TimeUnit.SECONDS);
        if (answer == null || !answer.startsWith("result ")) throw new IllegalStateException(step.getSimpleName() + ": " + answer);
        return answer.substring("result ".length());
    }

    /** Runs a step every half second until its answer passes, and returns that answer. */
    String await(Predicate<String> done, long timeoutMs, Class<?> step, String... args) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        String answer = call(step, args);
        while (!done.test(answer)) {
            if (System.currentTimeMillis() > end) throw new AssertionError(step.getSimpleName() + " never passed: " + answer);
            Thread.sleep(500);
            answer = call(step, args);
        }
        return answer;
    }

    @Override public void close() throws InterruptedException {
        shell.println("quit");
        if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
    }
}
