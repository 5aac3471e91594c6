/*
 * Keeps every diagnosis pushed to it, newest at the head, behind the object's own lock so that
 * pushes and reads from different threads don't interleave; nothing is ever removed.
 */
package kr.co.zalvevik.eversafe.diagonose;

import java.util.LinkedList;

/**
 * The diagnoses received so far, newest first.
 */
public final class DiagnoseCache {
    private final LinkedList<DiagnoseResult> results = new LinkedList<DiagnoseResult>();

    public synchronized void push(DiagnoseResult result) {
        results.addFirst(result);
    }

    /**
     * The newest diagnosis, or null when there is none.
     */
    public synchronized DiagnoseResult getFirst() {
        return results.peekFirst();
    }
}
