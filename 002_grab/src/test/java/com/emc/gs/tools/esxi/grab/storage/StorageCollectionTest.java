package com.emc.gs.tools.esxi.grab.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.emc.gs.tools.esxi.grab.GrabTestSupport;
import com.emc.gs.tools.esxi.grab.config.CustomerProfile;
import com.emc.gs.tools.esxi.grab.navi.NaviCliLinux;
import com.emc.gs.tools.esxi.grab.pp.RemotePowerPath;
import com.emc.gs.tools.esxi.grab.se.SymCliLinux;
import com.emc.gs.tools.esxi.grab.utils.CommandOutputFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The CLARiiON, SYMCLI and PowerPath collections through the stand-in CLIs of stubs/bin, which
 * the tests have on PATH.
 */
public class StorageCollectionTest {

    private File grabFolder;
    private CommandOutputFile commandOutputFile;

    @Before
    public void newGrabFolder() throws Exception {
        grabFolder = GrabTestSupport.newFolder();
        // A new CommandOutputFile for each test, writing into that test's folder.
        commandOutputFile = new CommandOutputFile(grabFolder, new CustomerProfile(), null);
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(grabFolder, path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void clariionCollectionRunsEveryCommandOnKnownStorageProcessorsOnly() throws Exception {
        new NaviCliLinux(commandOutputFile, true, true).executeCommands(Arrays.asList("127.0.0.21", "127.0.0.9", "127.0.0.1"));
        String[] files = new File(grabFolder, "clariion/127.0.0.21").list();
        // 18 files, one for each command run against that processor.
        assertEquals(18, files.length);
        String getLun = read("clariion/127.0.0.21/naviseccli_getlun_-ismetalun.txt");
        assertTrue(getLun, getLun.contains("# Command used to generate this file : NaviSECCli -h 127.0.0.21 getlun -ismetalun"));
        assertTrue(getLun, getLun.contains("Storage processor: 127.0.0.21"));
        assertFalse(getLun, getLun.contains("User:"));
        assertFalse(new File(grabFolder, "clariion/127.0.0.9").exists());
        assertFalse(new File(grabFolder, "clariion/127.0.0.1").exists());
    }

    @Test
    public void clariionCollectionAsksForTheLoginAndPassesItOn() throws Exception {
        InputStream console = System.in;
        // With the first flag false, the collection reads from System.in: the user name, the
        // password, then scope 2, one per line. The console is put back in finally so other tests
        // keep the real one.
        System.setIn(new ByteArrayInputStream("admin\nsecret\n2\n".getBytes(StandardCharsets.UTF_8)));
        try {
            new NaviCliLinux(commandOutputFile, false, true).executeCommands(Arrays.asList("127.0.0.22"));
        } finally {
            System.setIn(console);
        }
        String metaLun = read("clariion/127.0.0.22/naviseccli_metalun_-list.txt");
        assertTrue(metaLun, metaLun.contains("Command: metalun -list"));
        assertTrue(metaLun, metaLun.contains("User: admin"));
        assertTrue(metaLun, metaLun.contains("Scope: 2"));
    }

    @Test
    public void symcliCollectionRunsEveryCommandThroughTheSymApiServer() throws Exception {
        SymCliLinux symCli = new SymCliLinux("symapi01", commandOutputFile, true, true);
        symCli.executeCommands();
        // 15 files, one for each command.
        assertEquals(15, new File(grabFolder, "se").list().length);
        String symcfg = read("se/symcfg_-v_list.txt");
        assertTrue(symcfg, symcfg.contains("Command: symcfg -v list"));
        assertTrue(symcfg, symcfg.contains("SYMCLI_CONNECT: symapi01"));
        assertTrue(symcfg, symcfg.contains("SYMCLI_CONNECT_TYPE: REMOTE"));
    }

    private File powerPathInstall(boolean withLockbox) throws Exception {
        File dir = GrabTestSupport.newFolder();
        File exe = new File(dir, "rpowermt.exe");
        Files.copy(GrabTestSupport.stubs("bin/rpowermt.exe").toPath(), exe.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        if (withLockbox) {
            new File(dir, "rpowermt_lockbox.clb").createNewFile();
        }
        return dir;
    }

    @Test
    public void powerPathRunsItsCommandsWhenTheLockboxIsFound() throws Exception {
        RemotePowerPath powerPath = new RemotePowerPath(commandOutputFile, true);
        powerPath.setInstallDirPath(powerPathInstall(true).getPath());
        // getVersion reads the version from the copied executable, which reports 5.7.0.
        assertTrue(powerPath.getVersion(), powerPath.getVersion().startsWith("5.7.0"));
        // Host, user and password reach every command, and 8 files land under pp.
        powerPath.executeCommands("127.0.0.2", "root", "pw");
        assertEquals(8, new File(grabFolder, "pp").list().length);
        String devices = read("pp/rpowermt_display_dev_all.txt");
        assertTrue(devices, devices.contains("Command: display dev=all"));
        assertTrue(devices, devices.contains("Host: 127.0.0.2"));
        assertTrue(read("pp/rpowermt_dump.txt").contains("Profile of host 127.0.0.2"));
    }

    @Test
    public void powerPathIsSkippedWithoutItsLockbox() throws Exception {
        RemotePowerPath powerPath = new RemotePowerPath(commandOutputFile, true);
        powerPath.setInstallDirPath(powerPathInstall(false).getPath());
        // The executable is found, but without the lockbox executeCommands runs nothing and no pp
        // folder is made.
        assertTrue(powerPath.isExecutableFound());
        assertFalse(powerPath.isLockboxFound());
        powerPath.executeCommands("127.0.0.2", "root", "pw");
        assertFalse(new File(grabFolder, "pp").exists());
    }
}
