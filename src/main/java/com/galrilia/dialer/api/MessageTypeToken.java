package com.galrilia.dialer.api;

import com.galrilia.dialer.api.DTO.MessageDTO;
import com.google.gson.reflect.TypeToken;

// Gson type token used to parse server error messages
public class MessageTypeToken extends TypeToken<MessageDTO>
    {
    }
