package com.galrilia.dialer.api.DTO;

import com.google.gson.annotations.SerializedName;

/**
 * JSON error body of the API: {"message": "..."}.
 */
public class MessageDTO {

    @SerializedName("message")
    public String message;

    public String getMessage() {
        return message;
    }
}
