/*
 * Carries one dialing job as Gson reads it from JSON, with the keys "wait" and "talk" bound to
 * waitSeconds and maxTalk; CallJob copies these four fields when it is built from one.
 */
package com.galrilia.dialer.api.DTO;

import com.google.gson.annotations.SerializedName;

public class JobsDTO {

    @SerializedName("destination")
    public String destination;
    /**
     * Boxed Long, so a job whose JSON lacks this key keeps null rather than 0.
     */
    @SerializedName("wait")
    public Long   waitSeconds;
    @SerializedName("talk")
    public Long   maxTalk;
    @SerializedName("comment")
    public String comment;

    public JobsDTO() {
    }

    public JobsDTO(String destination, Long waitSeconds, Long maxTalk, String comment) {
        this.destination = destination;
        this.waitSeconds = waitSeconds;
        this.maxTalk = maxTalk;
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    public String getDestination() {
        return destination;
    }

    public Long getMaxTalk() {
        return maxTalk;
    }

    public Long getWaitSeconds() {
        return waitSeconds;
    }

    @Override
    public String toString() {
        // Puts both string fields in quotes, so a null one shows as 'null'.
        return "JobsDTO{" +
                "destination='" + destination + '\'' +
                ", waitSeconds=" + waitSeconds +
                ", maxTalk=" + maxTalk +
                ", comment='" + comment + '\'' +
                '}';
    }
}
