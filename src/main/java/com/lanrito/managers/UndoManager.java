/*
 * Holds at most one undo snapshot: saving replaces whatever was stored, pop hands it out once and
 * clears it, and peek looks without clearing.
 */
package com.lanrito.managers;

import com.lanrito.data.VaultEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores a single snapshot for undoing the most recent destructive operation.
 */
public class UndoManager {

    /**
     * DELETE is the only operation kind this can record.
     */
    public enum OperationType { DELETE }

    public static class UndoSnapshot {
        private final OperationType type;
        private final List<VaultEntry> entries;
        private final String label;
        private final long timestamp;

        public UndoSnapshot(OperationType type, List<VaultEntry> entries, String label) {
            this.type      = type;
            // Copies the list so later changes to the caller's list leave the snapshot unchanged;
            // the entries themselves are shared.
            this.entries   = new ArrayList<>(entries);
            this.label     = label;
            this.timestamp = System.currentTimeMillis();
        }

        public OperationType getType()          { return type; }
        public List<VaultEntry> getEntries()    { return entries; }
        public String getLabel()                { return label; }
        public long getTimestamp()              { return timestamp; }
    }

    /**
     * Null means there is nothing to undo.
     */
    private UndoSnapshot lastSnapshot = null;

    public void saveSnapshot(OperationType type, List<VaultEntry> entries, String label) {
        this.lastSnapshot = new UndoSnapshot(type, entries, label);
    }

    public boolean hasSnapshot() { return lastSnapshot != null; }

    /** Returns and clears the pending snapshot (one-shot undo). */
    public UndoSnapshot pop() {
        UndoSnapshot snap = lastSnapshot;
        lastSnapshot = null;
        return snap;
    }

    /**
     * Unlike pop, leaves the snapshot in place, so a later pop still returns it.
     */
    public UndoSnapshot peek() { return lastSnapshot; }

    public void clear() { lastSnapshot = null; }
}
