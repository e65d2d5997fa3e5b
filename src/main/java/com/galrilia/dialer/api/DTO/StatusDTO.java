/*
 * Holds a status reply that Gson parses into a minute count and two BigInteger values,
 * calculatedAt and since, each readable through a getter.
 */
package com.galrilia.dialer.api.DTO;

import com.google.gson.annotations.SerializedName;

import java.math.BigInteger;

public class StatusDTO {

    @SerializedName("minutes")
    public Long       minutes;
    /**
     * BigInteger, not Long, so Gson accepts an integer of any width here; a missing key leaves
     * null.
     */
    @SerializedName("calculatedAt")
    public BigInteger calculatedAt;
    @SerializedName("since")
    public BigInteger since;

    public StatusDTO() {
    }

    public StatusDTO(Long minutes, BigInteger calculatedAt, BigInteger since) {
        this.minutes = minutes;
        this.calculatedAt = calculatedAt;
        this.since = since;
    }

    public BigInteger getCalculatedAt() {
        return calculatedAt;
    }

    public Long getMinutes() {
        return minutes;
    }

    public BigInteger getSince() {
        return since;
    }

    @Override
    public String toString() {
        return "StatusDTO{" +
                "minutes=" + minutes +
                ", calculatedAt=" + calculatedAt +
                ", since=" + since +
                '}';
    }
}
