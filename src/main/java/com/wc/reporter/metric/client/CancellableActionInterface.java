/*
 * Lets an action listener hold the Cancellable of its in-flight request so cancel() aborts it;
 * before setCancelTask runs, or after it gets null, cancel() does nothing.
 */
package com.wc.reporter.metric.client;

import java.util.Optional;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.client.Cancellable;

public abstract class CancellableActionInterface<T> implements ActionListener<T> {
    private Optional<Cancellable> cancelTask = Optional.empty();

    void setCancelTask(Cancellable task) {
        this.cancelTask = Optional.ofNullable(task);
    }
    
    public void cancel() {
        cancelTask.ifPresent(Cancellable::cancel);
    }
}
