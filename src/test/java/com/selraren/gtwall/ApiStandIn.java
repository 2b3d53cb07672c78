package com.selraren.gtwall;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the HTTP API stand-in (stubs/api/ApiStub.java) once per test JVM: a fresh state in the data
 * folder that the pom's setting names (gtwall.apistub.dir: its certificate, trust store and hosts
 * file), a loopback address of its own (127.x.y.z, so that runs in other checkouts never meet it) on
 * port 443. The stand-in writes the hosts file for that address, so the code's host names reach it.
 * Kept in a system property, since each Robolectric sandbox loads this class anew.
 */
final class ApiStandIn {
    static final Path DIR = Paths.get(System.getProperty("gtwall.apistub.dir", "target/api-stub"));

    private ApiStandIn() {}

    /** Starts it if this JVM has not yet; returns its data folder. */
    static Path start() throws Exception {
        synchronized (System.class) {
            if (System.getProperty("gtwall.apistub.ip") != null) return DIR;
            for (String name : new String[]{"state.json", "outbox.txt", "settings.json"}) {
                Files.deleteIfExists(DIR.resolve(name));
            }
            Random random = new Random();
            String ip = "127." + (1 + random.nextInt(254)) + "." + random.nextInt(256) + "." + (1 + random.nextInt(254));
            String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
            Process p = new ProcessBuilder(java, "stubs/api/ApiStub.java", DIR.toString(), "bind=" + ip, "stdin=exit")
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            CountDownLatch up = new CountDownLatch(1);
            Thread log = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
                     PrintStream out = new PrintStream(new File(DIR.toFile(), "stub.log"), "UTF-8")) {
                    for (String line; (line = in.readLine()) != null; ) {
                        out.println(line);
                        out.flush();
                        if (line.startsWith("api stand-in on")) up.countDown();
                    }
                } catch (IOException ignored) {
                }
            }, "api-stand-in-log");
            log.setDaemon(true);
            log.start();
            if (!up.await(120, TimeUnit.SECONDS)) {
                p.destroy();
                throw new IllegalStateException("API stand-in did not start, see " + DIR.resolve("stub.log"));
            }
            System.setProperty("gtwall.apistub.ip", ip);
            return DIR;
        }
    }

    /** The last login code the stand-in mailed to this address. */
    static String mailedCode(String email) throws IOException {
        List<String> lines = Files.readAllLines(DIR.resolve("outbox.txt"), StandardCharsets.UTF_8);
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = lines.get(i);
            if (line.contains(" to " + email + " code ")) return line.substring(line.lastIndexOf(' ') + 1);
        }
        throw new IOException("no mail to " + email);
    }
}
