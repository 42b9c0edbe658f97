/*
 * Stand-in for the Corona engine's CoronaRuntimeTaskDispatcher, which no registry serves: with no
 * engine thread, a task runs on its runtime at once, on the sending thread.
 */
package com.ansca.corona;

public class CoronaRuntimeTaskDispatcher {
    private final CoronaRuntime runtime;

    public CoronaRuntimeTaskDispatcher(CoronaRuntime runtime) {
        this.runtime = runtime;
    }

    public void send(CoronaRuntimeTask task) {
        task.executeUsing(runtime);
    }
}
