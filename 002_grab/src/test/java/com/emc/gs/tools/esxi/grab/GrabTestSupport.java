package com.emc.gs.tools.esxi.grab;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.esxi.EsxiStandIn;

/**
 * Runs the grab as its users do, in a process of its own, against the ESXi stand-in.
 */
public final class GrabTestSupport {

    /** The address of the stand-in that serves the default host description. */
    public static final String HOST = "127.0.0.2";
    public static final String USER = "root";
    public static final String PASSWORD = "standin";

    private static EsxiStandIn shared;

    private GrabTestSupport() {
    }

    public static File stubs(String path) {
        return new File(System.getProperty("stubs.dir", "../stubs"), path);
    }

    /** Starts, once for all tests, the stand-in on HOST with stubs/esxi/host.xml. */
    public static synchronized void startStandIn() throws Exception {
        if (shared == null) {
            shared = new EsxiStandIn(stubs("esxi/host.xml"), HOST);
            shared.start();
        }
    }

    /** Starts a stand-in on another address with the default description changed by replacing texts, each followed by its replacement. */
    public static EsxiStandIn startStandIn(String address, String... textsAndReplacements) throws Exception {
        String description = new String(Files.readAllBytes(stubs("esxi/host.xml").toPath()), StandardCharsets.UTF_8);
        for (int i = 0; i < textsAndReplacements.length; i += 2) {
            description = description.replace(textsAndReplacements[i], textsAndReplacements[i + 1]);
        }
        File file = File.createTempFile("host", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), description.getBytes(StandardCharsets.UTF_8));
        EsxiStandIn standIn = new EsxiStandIn(file, address);
        standIn.start();
        return standIn;
    }

    public static File newFolder() throws Exception {
        return Files.createTempDirectory("grab").toFile();
    }

    /** A folder holding a naviseccli whose -help prints the given line. */
    public static String naviPrinting(String line) throws Exception {
        File dir = newFolder();
        File exe = new File(dir, "naviseccli");
        Files.write(exe.toPath(), ("#!/bin/sh\necho 'Usage: naviseccli'\necho '" + line + "'\n").getBytes(StandardCharsets.UTF_8));
        exe.setExecutable(true);
        return dir.getPath();
    }

    /** Exit code and everything the grab printed. */
    public static class Run {
        public final int exitCode;
        public final String output;

        Run(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    /** Runs App in the folder with the arguments, typing input on its console. */
    public static Run runGrab(File folder, String input, String... args) throws Exception {
        return runGrab(folder, input, Collections.<String, String> emptyMap(), args);
    }

    /** Runs App as above with these variables added to its environment. */
    public static Run runGrab(File folder, String input, Map<String, String> environment, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-Djavax.net.ssl.trustStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"), App.class.getName()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(folder).redirectErrorStream(true);
        builder.environment().putAll(environment);
        Process process = builder.start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream stdout = process.getInputStream();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                for (int n; (n = stdout.read(buffer)) > 0;) {
                    synchronized (output) {
                        output.write(buffer, 0, n);
                    }
                }
            } catch (IOException e) {
                // the process ended
            }
        });
        reader.start();
        // Typed a line at a time, each once its question ending in ": " is asked, as a user answers.
        OutputStream stdin = process.getOutputStream();
        int answered = 0;
        for (String line : input.split("(?<=\n)")) {
            if (line.isEmpty()) {
                continue;
            }
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
                String asked;
                synchronized (output) {
                    asked = output.toString("UTF-8");
                }
                if (asked.length() > answered && asked.endsWith(": ")) {
                    answered = asked.length();
                    break;
                }
                Thread.sleep(50);
            }
            stdin.write(line.getBytes(StandardCharsets.UTF_8));
            stdin.flush();
        }
        stdin.close();
        if (!process.waitFor(240, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("the grab did not end: " + output);
        }
        reader.join();
        return new Run(process.exitValue(), output.toString("UTF-8"));
    }
}
