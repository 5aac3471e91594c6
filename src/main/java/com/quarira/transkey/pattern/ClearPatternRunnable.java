/*
 * Clears the drawn pattern from the manager's pattern view, and does nothing while the manager is
 * in stealth mode.
 */
package com.quarira.transkey.pattern;

class ClearPatternRunnable implements Runnable {
    final TransKeyPatternManager manager;

    ClearPatternRunnable(TransKeyPatternManager manager) {
        this.manager = manager;
    }
    
    @Override
    public void run() {
        if(!this.manager.stealthMode) {
            this.manager.patternView.clearPattern();
        }
    }
}
