/*
 * Exercises CMD.execRootCmd, which passes each result string to a callback. It handles cd and ls
 * itself, keeping a current directory from one call to the next, and sends other commands through
 * su. run notes the output count before each call and waits for one new string.
 */
package com.galronor.cmd;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tech.caldania.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CMDTest {
    private final List<String> out = new ArrayList<>();

    /**
     * Returns only the first new string, so it fits commands that answer once.
     */
    private String run(String cmd) throws Exception {
        int n = out.size();
        CMD.execRootCmd(cmd, out::add);
        TestSupport.waitFor(() -> out.size() > n);
        return out.get(n);
    }

    @Test
    public void lsAndCd() throws Exception {
        File dir = Files.createTempDirectory("cmd").toFile();
        new File(dir, "inside.txt").createNewFile();
        // cd answers with the new path and a newline, or with a lone newline when the target is
        // missing, which leaves the directory as it was; ls frames the listing in dashed lines.
        assertEquals(dir.getPath() + "\n", run("cd " + dir.getPath()));
        assertEquals("------------------------\ninside.txt\n------------------------\n", run("ls"));
        assertEquals("\n", run("cd no-such-dir"));
        assertEquals(dir.getParent() + "\n", run("cd .."));
        assertTrue(run("ls").contains("\n" + dir.getName() + "\n"));
        assertEquals(dir.getPath() + "\n", run("cd " + dir.getName()));
        run("cd ..");
        // After going up to the parent, "/" plus the name still lands in the temp directory, so a
        // leading slash is taken relative to the current directory.
        assertEquals(dir.getPath() + "\n", run("cd /" + dir.getName()));
        new File(dir, "inside.txt").delete();
        dir.delete();
        // Once the current directory is deleted, ls reports it and moves to "/", where cd .. stays
        // at "/" and answers without a newline.
        assertEquals("该目录不存在，已转到'/'\n", run("ls"));
        assertEquals("/", run("cd .."));
        assertTrue(run("ls").contains("\netc\n"));
    }

    @Test
    public void commandThroughSu() throws Exception {
        assertTrue(CMD.haveRoot());
        // Each output line of the su command reaches the callback as its own string, so two lines
        // give two entries.
        CMD.execRootCmd("echo one; whoami", out::add);
        TestSupport.waitFor(() -> out.size() == 2);
        assertEquals("one", out.get(0));
        assertEquals("root", out.get(1));
        // the su shell ends once the command is done
        TestSupport.waitFor(() -> ProcessHandle.current().children()
                .noneMatch(p -> p.info().command().orElse("").endsWith("/su")));
    }
}
