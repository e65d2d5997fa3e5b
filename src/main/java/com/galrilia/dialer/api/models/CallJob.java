/*
 * Represents one dialing job on the device, built from a JobsDTO and sent between Android
 * components as a Parcelable. The DTO constructor copies the four job fields and sets the status
 * to INITIAL; setStatus replaces it later. writeToParcel and the private Parcel constructor must
 * write and read the same five values in the same order. equals and hashCode both cover all five
 * fields, status included, so two jobs with the same data but different status are unequal.
 */
package com.galrilia.dialer.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.galrilia.dialer.api.DTO.JobsDTO;

public class CallJob implements Parcelable {

    /**
     * Rebuilds a job through the private Parcel constructor; newArray only allocates the array,
     * leaving null slots.
     */
    public static final Parcelable.Creator<CallJob> CREATOR = new Parcelable.Creator<CallJob>() {
        @Override
        public CallJob createFromParcel(Parcel parcel) {
            return new CallJob(parcel);
        }

        @Override
        public CallJob[] newArray(int size) {
            return new CallJob[size];
        }
    };
    public String destination;
    public Long   maxTalk;
    public Long   wait;
    public String finalMessage;
    public STATUS status;

    /**
     * Renames on copy: waitSeconds becomes wait and comment becomes finalMessage; the DTO must not
     * be null.
     */
    public CallJob(@NonNull JobsDTO dto) {
        this.destination = dto.getDestination();
        this.maxTalk = dto.getMaxTalk();
        this.wait = dto.getWaitSeconds();
        this.finalMessage = dto.getComment();
        this.status = STATUS.INITIAL;
    }

    /**
     * Reads back in writeToParcel order: destination, maxTalk, wait, finalMessage, then the status
     * name.
     */
    private CallJob(Parcel parcel) {
        this.destination = parcel.readString();
        this.maxTalk = (Long) parcel.readValue(Long.class.getClassLoader());
        this.wait = (Long) parcel.readValue(Long.class.getClassLoader());
        this.finalMessage = parcel.readString();
        // valueOf throws IllegalArgumentException if the parcel holds a name that is not a STATUS
        // constant.
        this.status = STATUS.valueOf(parcel.readString());
    }

    @Override
    public boolean equals(Object o) {
        // Fields are compared one by one, with two nulls counting as equal; the first mismatch
        // returns false, and status is compared by identity, which is enough for enum constants.
        if (this == o) {
            return true;
        } else if (o != null && CallJob.class == o.getClass()) {
            CallJob job = (CallJob) o;
            if (destination != null) {
                if (!destination.equals(job.destination)) {
                    return false;
                }
            } else if (job.destination != null) {
                return false;
            }

            if (maxTalk != null) {
                if (!maxTalk.equals(job.maxTalk)) {
                    return false;
                }
            } else if (job.maxTalk != null) {
                return false;
            }

            if (wait != null) {
                if (!wait.equals(job.wait)) {
                    return false;
                }
            } else if (job.wait != null) {
                return false;
            }

            if (finalMessage != null) {
                if (!finalMessage.equals(job.finalMessage)) {
                    return false;
                }
            } else if (job.finalMessage != null) {
                return false;
            }

            return this.status == job.status;
        } else {
            return false;
        }
    }

    public String getDestination() {
        return this.destination;
    }

    public String getFinalMessage() {
        return this.finalMessage;
    }

    public Long getMaxTalk() {
        return this.maxTalk;
    }

    public STATUS getStatus() {
        return this.status;
    }

    public Long getWait() {
        return this.wait;
    }

    /**
     * Uses the same fields as equals, counting null as 0, so equal jobs get equal hashes; for
     * example, a job whose five fields are all null hashes to 0.
     */
    @Override
    public int hashCode() {
        int destinationHash;
        if (destination != null) {
            destinationHash = destination.hashCode();
        } else {
            destinationHash = 0;
        }

        int maxTalkHash;
        if (maxTalk != null) {
            maxTalkHash = maxTalk.hashCode();
        } else {
            maxTalkHash = 0;
        }

        int waitHash = 0;
        if (wait != null) {
            waitHash = wait.hashCode();
        }

        int finalMessageHash;
        if (finalMessage != null) {
            finalMessageHash = finalMessage.hashCode();
        } else {
            finalMessageHash = 0;
        }

        return (((destinationHash * 31 + maxTalkHash) * 31 + waitHash) * 31 + finalMessageHash) * 31 + (status != null ? status.hashCode() : 0);
    }

    /**
     * Since status is part of equals and hashCode, changing it changes the job's hash, so a job
     * should not be changed while it is a key in a hash-based collection.
     */
    public void setStatus(STATUS status) {
        this.status = status;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CallJob{destination='");
        builder.append(this.destination);
        builder.append('\'');
        builder.append(", maxTalk=");
        builder.append(this.maxTalk);
        builder.append(", wait=");
        builder.append(this.wait);
        builder.append(", finalMessage='");
        builder.append(this.finalMessage);
        builder.append('\'');
        builder.append(", status=");
        builder.append(this.status);
        builder.append('}');
        return builder.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.destination);
        // Written as values, so a null one reads back as null.
        parcel.writeValue(this.maxTalk);
        parcel.writeValue(this.wait);
        parcel.writeString(this.finalMessage);
        parcel.writeString(this.status.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public enum STATUS {
        INITIAL,
        ERROR,
        RINGING,
        CONNECTED,
        HANGUP;
    }

}
