/*
 * Stand-in for the Corona (Solar2D) engine's CoronaView, which no registry serves: no Lua app
 * runs in it. It keeps the events that the app sends to the Lua side, and dispatchLuaEvent()
 * hands an event from the Lua side to the app's listener, as the engine does for the Lua app.
 */
package com.ansca.corona;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CoronaView extends FrameLayout {

    /** The app's handler of events that the Lua side sends; its answer goes back to Lua. */
    public interface CoronaEventListener {
        Object onReceivedCoronaEvent(CoronaView view, Hashtable<Object, Object> event);
    }

    private final List<Hashtable<Object, Object>> sentEvents = new CopyOnWriteArrayList<>();
    private CoronaEventListener listener;
    private String path;

    public CoronaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Records the Lua app's folder; the engine would start it from there. */
    public void init(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /** The engine's drawing surface order; nothing is drawn here. */
    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
    }

    public void setCoronaEventListener(CoronaEventListener listener) {
        this.listener = listener;
    }

    /** An event for the Lua side: kept, in order, where a run can read it. */
    public void sendEvent(Hashtable<Object, Object> event) {
        sentEvents.add(event);
    }

    public List<Hashtable<Object, Object>> getSentEvents() {
        return sentEvents;
    }

    /** Host side: an event from the Lua side, handed to the listener; returns its answer. */
    public Object dispatchLuaEvent(Hashtable<Object, Object> event) {
        return listener == null ? null : listener.onReceivedCoronaEvent(this, event);
    }

    /** The engine's life cycle; no engine runs. */
    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
