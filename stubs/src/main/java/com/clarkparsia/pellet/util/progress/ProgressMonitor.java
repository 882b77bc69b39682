// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.util.progress.ProgressMonitor
package com.clarkparsia.pellet.util.progress;

/**
 * Follows the progress of a long reasoning task.
 */
public interface ProgressMonitor {

    void setProgressTitle(String theTitle);

    void setProgressLength(int theLength);

    void taskStarted();

    void taskFinished();

    void incrementProgress();

    void setProgress(int theProgress);

    int getProgress();

    /**
     * @return true if the task was asked to stop
     */
    boolean isCanceled();
}
