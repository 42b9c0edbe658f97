/*
 * Stand-in for the Corona engine's CoronaRuntimeTask, which no registry serves: work to run on a
 * Corona runtime.
 */
package com.ansca.corona;

public interface CoronaRuntimeTask {
    void executeUsing(CoronaRuntime runtime);
}
