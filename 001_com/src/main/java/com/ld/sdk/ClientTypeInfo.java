/*
 * Holds the client type number that Gson reads from the JSON key client_type.
 */
package com.ld.sdk;

import com.google.gson.annotations.SerializedName;

public class ClientTypeInfo {
    @SerializedName("client_type")
    public int clientType;
}
