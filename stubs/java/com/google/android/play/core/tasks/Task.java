// Stand-in for the app store's task class, which no registry here serves: a result or a
// failure that is set once, on the main thread, and handed to the listeners added before or after.
package com.google.android.play.core.tasks;

import java.util.ArrayList;

public class Task<ResultT> {
    private boolean complete;
    private ResultT result;
    private Exception exception;
    private final ArrayList<OnCompleteListener<ResultT>> completeListeners = new ArrayList<>();
    private final ArrayList<OnSuccessListener<? super ResultT>> successListeners = new ArrayList<>();

    public ResultT getResult() {
        if (exception != null) {
            throw new RuntimeExecutionException(exception);
        }
        return result;
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        completeListeners.add(listener);
        if (complete) {
            listener.onComplete(this);
        }
        return this;
    }

    public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        successListeners.add(listener);
        if (complete && exception == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public void setResult(ResultT result) {
        this.result = result;
        finish();
    }

    public void setException(Exception exception) {
        this.exception = exception;
        finish();
    }

    private void finish() {
        complete = true;
        if (exception == null) {
            for (OnSuccessListener<? super ResultT> listener: successListeners) {
                listener.onSuccess(result);
            }
        }
        for (OnCompleteListener<ResultT> listener: completeListeners) {
            listener.onComplete(this);
        }
    }
}
