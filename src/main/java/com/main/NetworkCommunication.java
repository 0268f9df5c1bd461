/*
 * Contract for sending server requests, with or without an XML body.
 */
package com.main;

public interface NetworkCommunication {

    public String sendRequestToServer(String url, String xml);
    public String sendRequestToServer(String url);
}
