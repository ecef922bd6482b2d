/*
 * Contract for starting, stopping, querying and checking synchronization of one event by its id.
 */
package com.valvoza.jetcontacts.controller.send;

public interface ISendService {

    void start(long id);
    void stop(long id);
    void status(long id);
    boolean isSynchronizing(long id);
}
