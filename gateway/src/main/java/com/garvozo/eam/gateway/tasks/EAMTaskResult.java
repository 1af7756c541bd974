/*
 * Holds one target gateway's outcome and a future that is completed when the outcome is set, so
 * listeners react to success, failure or cancellation alike. The state and error are serialized;
 * the future is not, and it is rebuilt on read.
 */
package com.garvozo.eam.gateway.tasks;

import com.garvozo.metro.api.ServerId;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.concurrent.CompletableFuture;

public class EAMTaskResult implements Serializable {

    public enum ResultState {
        Incomplete,
        Good,
        Canceled,
        Errored
    }

    ServerId targetNode;
    ResultState result = ResultState.Incomplete;
    Exception error;

    /**
     * Completed with null on success or cancel, and exceptionally with the error on failure.
     */
    transient CompletableFuture cf = new CompletableFuture();

    public EAMTaskResult(ServerId targetNode) {
        this.targetNode = targetNode;
    }

    public ServerId getTargetNode() {
        return targetNode;
    }

    public EAMTaskResult success() {
        this.result = ResultState.Good;

        cf.complete(null);
        return this;
    }

    public EAMTaskResult failed(Exception e) {
        this.result = ResultState.Errored;
        // The exception is kept so getError can return it after the future has completed.
        this.error = e;

        cf.completeExceptionally(e);
        return this;
    }

    public EAMTaskResult canceled() {
        this.result = ResultState.Canceled;
        cf.complete(null);
        return this;
    }

    public ResultState getResult() {
        return result;
    }

    public Exception getError() {
        return error;
    }

    public CompletableFuture getCF() {
        return cf;
    }


    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Java serialization leaves the transient cf null; a new, uncompleted future is created so
        // listeners can be attached again, even to results that had already finished.
        in.defaultReadObject();
        if ( cf == null )
            cf = new CompletableFuture();
    }

}
