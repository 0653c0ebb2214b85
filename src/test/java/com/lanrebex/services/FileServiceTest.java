/*
 * Tests FileService's library of downloaded files, recorded in files.json, from a fresh state.
 * Each test clears the static paths and cache through MusicServiceTest.resetLibrary and then calls
 * init. downloaded writes a file of a chosen byte count into the media folder and returns a model
 * claiming a possibly different size. That lets a file whose recorded size matches be told apart
 * from a partial one.
 */
package com.lanrebex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrebex.MusicServiceTest;
import com.lanrebex.models.LocalFileModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileServiceTest {
    @Before
    public void setUp() {
        MusicServiceTest.resetLibrary();
        FileService.init();
    }

    /** A file downloaded into the media folder, recorded with the given size. */
    private static LocalFileModel downloaded(String title, int bytes, String recordedSize) throws Exception {
        LocalFileModel file = new LocalFileModel();
        file.title = title;
        file.path = new File(FileService.getMediaFolder(), title + ".cp").getPath();
        // A recordedSize unlike bytes makes a partial download, as "Partial" does with 1 byte
        // against 9.
        file.fileSize = recordedSize;
        file.isSynced = true;
        Files.write(new File(file.path).toPath(), new byte[bytes]);
        return file;
    }

    @Test
    public void saveFileThenGetFileByTitleReadsItBackFromFilesJson() throws Exception {
        FileService.saveFile(downloaded("Song", 2, "2"));
        // Clearing the cache makes getFileByTitle read files.json rather than the list saveFile
        // kept.
        FileService.files = null;

        LocalFileModel found = FileService.getFileByTitle("Song");

        assertEquals(new File(FileService.getMediaFolder(), "Song.cp").getPath(), found.path);
        // The record's hash is md5Encode of the title.
        assertEquals(FileService.md5Encode("Song"), found.fileHash);
        assertNull(FileService.getFileByTitle("Other"));
        // Non-ASCII titles that differ in one character still give different hashes.
        assertNotEquals(FileService.md5Encode("さくら.wav"), FileService.md5Encode("さくま.wav"));
    }

    @Test
    public void getAllLocalFilesKeepsOnlyFilesPresentWithTheirRecordedSizeOldestFirst() throws Exception {
        LocalFileModel first = downloaded("First", 1, "1");
        FileService.saveFile(first);
        // The 5 ms pauses give the saves distinct times; saving First again last puts it after
        // Second, and Partial is dropped since its 1 byte misses the recorded 9, leaving Second
        // then First.
        Thread.sleep(5);
        FileService.saveFile(downloaded("Second", 1, "1"));
        FileService.saveFile(downloaded("Partial", 1, "9"));
        Thread.sleep(5);
        FileService.saveFile(first);

        List<String> titles = new ArrayList<>();
        for (LocalFileModel file : FileService.getAllLocalFiles()) {
            titles.add(file.title);
        }

        assertEquals(Arrays.asList("Second", "First"), titles);
    }

    @Test
    public void isFileSyncedTurnsFalseWhenTheFileIsGone() throws Exception {
        LocalFileModel file = downloaded("Song", 2, "2");
        assertTrue(FileService.isFileSynced(file));

        new File(file.path).delete();

        assertFalse(FileService.isFileSynced(file));
        // A missing file also gives an empty path, and the record found by title reports isSynced
        // false.
        assertEquals("", FileService.getFilePath(file));
        assertFalse(FileService.getFileByTitle("Song").isSynced);
    }
}
