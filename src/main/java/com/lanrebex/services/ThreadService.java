/*
 * Starts a thread on construction that immediately sends "Thread Start" to the given callback, off
 * the caller's thread.
 */
package com.lanrebex.services;

public class ThreadService
{
    Thread tokenThread;

    ThreadService(final MyCallback callback)
    {
        tokenThread = new Thread(new Runnable()
        {
            public void run()
            {
                callback.callbackCall("Thread Start");
            }
        });
        tokenThread.start();
    }
}
