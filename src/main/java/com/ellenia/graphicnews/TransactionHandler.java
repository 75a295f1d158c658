/*
 * A callback pair a caller implements to learn a transaction's outcome.
 */
package com.ellenia.graphicnews;

public interface TransactionHandler {

    public void onSuccess();
    public void onFailed();

}
