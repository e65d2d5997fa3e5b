package com.galrilia.dialer.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Parcel;

import com.galrilia.dialer.TestSupport;
import com.galrilia.dialer.api.DTO.JobsDTO;
import com.galrilia.dialer.api.models.CallJob;

import org.junit.Test;

public class CallJobTest extends TestSupport {

    static CallJob throughParcel(CallJob job) {
        Parcel parcel = Parcel.obtain();
        job.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        CallJob copy = CallJob.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void builtFromDtoAndCarriedThroughParcel() {
        CallJob job = new CallJob(new JobsDTO("15555550101", 2L, 30L, "Done"));
        assertEquals("15555550101", job.getDestination());
        assertEquals(Long.valueOf(2), job.getWait());
        assertEquals(Long.valueOf(30), job.getMaxTalk());
        assertEquals("Done", job.getFinalMessage());
        assertEquals(CallJob.STATUS.INITIAL, job.getStatus());

        job.setStatus(CallJob.STATUS.CONNECTED);
        CallJob copy = throughParcel(job);
        assertEquals(job, copy);
        assertEquals(job.hashCode(), copy.hashCode());
        assertEquals(job.toString(), copy.toString());

        copy.setStatus(CallJob.STATUS.HANGUP);
        assertNotEquals(job, copy);

        // a server answer without wait and talk
        job = new CallJob(new JobsDTO(null, null, null, "No more jobs"));
        assertEquals(job, throughParcel(job));
    }
}
