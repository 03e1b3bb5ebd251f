/*
 * Callback pair for success and failure, each receiving a result of type T.
 */
package com.brivitec.aboutme.DynamoDB;

public interface ResultListener<T> {
    void onResultsSucceded(T result);

    void onResultsFail(T result);
}
