// Stand-in for Honeywell AIDC's TriggerStateChangeEvent (the scanner SDK is not served here).
// Tells that the scan trigger was pressed (state true) or released (state false).
package com.honeywell.aidc;

public class TriggerStateChangeEvent {

    private final boolean state;

    public TriggerStateChangeEvent(boolean state) {
        this.state = state;
    }

    public boolean getState() {
        return state;
    }
}
