/*
 * Runs LocalBooksTask directly on a temporary tree and reads getFileList once the task completes.
 * A file is found at any depth when its name ends in .txt, in either case, and contains the word
 * in any case. Other extensions and names without the word are skipped.
 */
package com.alrilio.voicebook;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The local books search: .txt files under a folder whose names hold a word, in any case. */
@RunWith(RobolectricTestRunner.class)
public class LocalBooksTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file(String path) throws Exception {
        File f = new File(folder.getRoot(), path);
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write("text");
        w.close();
        return f;
    }

    @Test
    public void findsTxtFilesByWordInAnyCaseInAllSubfolders() throws Exception {
        File nested = file("a/b/my kite.TXT");
        File top = file("a/Kite_B.txt");
        file("a/kite.jpg");
        file("other.txt");

        LocalBooksTask task = new LocalBooksTask(RuntimeEnvironment.getApplication());
        // execute takes the folder and then the word; get waits up to ten seconds for the
        // background work before the list is read.
        task.execute(folder.getRoot().getPath(), "KITE").get(10, TimeUnit.SECONDS);

        // Sorted by name, upper case first.
        assertEquals(Arrays.asList(top, nested), task.getFileList());
    }
}
