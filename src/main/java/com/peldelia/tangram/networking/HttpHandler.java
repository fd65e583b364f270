package com.peldelia.tangram.networking;

import java.io.IOException;

/**
 * Provides an interface for providing data to Tangram.
 */
public interface HttpHandler {

    /**
     * Implemented to handle fetching requested data and passing the results back to Tangram.
     * {@link Callback} provides methods for passing data back to Tangram.
     *
     * @param url      The url represents the resource that data should be fetched for
     * @param callback The interface Tangram provides to pass data back with
     * @return a unique object so the request can be identified for cancellation
     */
    Object startRequest(String url, Callback callback);

    /**
     * Called when the request should be cancelled.
     *
     * @param task The unique object referencing the request, returned by startRequest
     */
    void cancelRequest(Object task);

    /**
     * Represents callbacks into Tangram that operate on the data provided to Tangram.
     */
    interface Callback {
        /**
         * Called when the server has received the request and responds with data.
         *
         * @param statusCode An HTTP status code
         * @param responseBytes Response contents made available to Tangram
         */
        void onResponse(int statusCode, byte[] responseBytes);

        /**
         * Called when the request fails.
         *
         * @param exception The exception indicating why the request failed
         */
        void onFailure(IOException exception);

        /**
         * Called when the request was cancelled.
         */
        void onCancel();
    }
}
