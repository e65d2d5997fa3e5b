/*
 * Holds one recent-call entry as Gson parses it: a call ID, the calling and called strings, a
 * start value and whether the call was received.
 */
package com.galrilia.dialer.api.DTO;

import com.google.gson.annotations.SerializedName;

public class RecentsResponseDTO {

    @SerializedName("callId")
    public Long    callId;
    @SerializedName("calling")
    public String  calling;
    @SerializedName("called")
    public String  called;
    @SerializedName("started")
    public Long    started;
    /**
     * A primitive, so an entry without this key reads as false, while the boxed fields above read
     * as null.
     */
    @SerializedName("received")
    public boolean received;

    public RecentsResponseDTO() {
    }

    /**
     * Sets every field directly, with no null checks.
     */
    public RecentsResponseDTO(Long callId, String calling, String called, Long started, boolean received) {
        this.callId = callId;
        this.calling = calling;
        this.called = called;
        this.started = started;
        this.received = received;
    }

    public Long getCallId() {
        return callId;
    }

    public String getCalled() {
        return called;
    }

    public String getCalling() {
        return calling;
    }

    public Long getStarted() {
        return started;
    }

    public boolean isReceived() {
        return received;
    }

    @Override
    public String toString() {
        // Quotes calling and called but not the numeric or boolean fields.
        return "RecentsResponseDTO{" +
                "callId=" + callId +
                ", calling='" + calling + '\'' +
                ", called='" + called + '\'' +
                ", started=" + started +
                ", received=" + received +
                '}';
    }
}
