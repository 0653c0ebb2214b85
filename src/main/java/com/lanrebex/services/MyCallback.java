/*
 * Receives string results from background work; DriveService passes listing JSON, or null on
 * failure, to callbackCall.
 */
package com.lanrebex.services;

public interface MyCallback
{
    void callbackCall(String data);
    void callbackStatusCall(String data);
}
