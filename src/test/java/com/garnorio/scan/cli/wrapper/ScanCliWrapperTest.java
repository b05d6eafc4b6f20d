package com.garnorio.scan.cli.wrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnorio.scan.hoststandin.HostWebAppStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The wrapper downloads the scan client jar the build made from the host's /clientimpl/, runs it from its cache, and
 * downloads it again only when the server's checksum differs from the cached file's.
 */
public class ScanCliWrapperTest {

    /** The jar the build makes (maven-jar-plugin, before the tests). */
    public static Path clientImplJar() throws Exception {
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(Paths.get("target"), "*-scan.cli.impl-standalone.jar")) {
            return jars.iterator().next();
        }
    }

    /** Runs a main class in a JVM of its own (the scan client ends with System.exit); returns its exit status. */
    public static int run(Path log, List<String> env, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile());
        for (int i = 0; i < env.size(); i += 2) {
            builder.environment().put(env.get(i), env.get(i + 1));
        }
        Process process = builder.start();
        assertTrue(process.waitFor(3, TimeUnit.MINUTES), "still running: " + String.join(" ", args));
        return process.exitValue();
    }

    @Test
    void downloadsOnceThenRunsFromItsCache(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("a.txt"), "hello\n".getBytes(StandardCharsets.UTF_8));
        HostWebAppStandIn host = new HostWebAppStandIn(0, "http://127.0.0.1:1", clientImplJar());
        // The wrapper keeps its cache beside its own classes: target/classes -> target/<cachedir>.
        File cached = new File("target/wrapper-test-cache/scan.cli.impl-standalone.jar");
        FileUtils.deleteDirectory(cached.getParentFile());
        try {
            String[] wrapper = { "-cp", System.getProperty("java.class.path"), ScanCliWrapper.class.getName(), "--host", "127.0.0.1",
                    "--port", String.valueOf(host.port()), "--cachedir", "wrapper-test-cache", "--dryRunWriteDir",
                    dir.resolve("out").toString(), dir.resolve("a.txt").toString() };
            assertEquals(0, run(dir.resolve("1.log"), List.of(), wrapper), FileUtils.readFileToString(dir.resolve("1.log").toFile(), "UTF-8"));
            assertTrue(cached.isFile());
            long downloaded = cached.lastModified();

            Thread.sleep(1100);
            assertEquals(0, run(dir.resolve("2.log"), List.of(), wrapper));
            assertEquals(downloaded, cached.lastModified(), "same checksum: no second download");

            Files.write(cached.toPath(), "not the jar".getBytes(StandardCharsets.UTF_8));
            assertEquals(0, run(dir.resolve("3.log"), List.of(), wrapper));
            assertNotEquals(downloaded, cached.lastModified());
            assertEquals(Files.size(clientImplJar()), cached.length(), "other checksum: downloaded again");
            // Each run scanned the file into the output folder.
            assertEquals(3, dir.resolve("out/data").toFile().list().length);
        } finally {
            host.stop();
        }
    }
}
