/*
 * Checks the global memo through NoteDao. The body is an empty string before any save, each save
 * returns true, and a second save replaces the first. The replacement is read through a new
 * NoteDao, so the memo is stored and not kept in the instance.
 */
package com.privinex.coletto.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoteDaoTest {

    @Test
    public void globalMemoIsEmptyThenReadsBackWhatWasSaved() {
        NoteDao dao = new NoteDao(RuntimeEnvironment.getApplication());
        assertEquals("", dao.getGlobalMemoBody());
        assertTrue(dao.saveGlobalMemo("buy milk"));
        assertTrue(dao.saveGlobalMemo("buy bread"));
        assertEquals("buy bread", new NoteDao(RuntimeEnvironment.getApplication()).getGlobalMemoBody());
    }
}
