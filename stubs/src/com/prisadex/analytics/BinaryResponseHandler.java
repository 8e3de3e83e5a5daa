/*
 * Stand-in for the ad SDK's binary response handler (ad service, not rebuilt): the body as bytes.
 */
package com.prisadex.analytics;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

public class BinaryResponseHandler implements ResponseHandler<byte[]> {
    public byte[] handleResponse(HttpResponse response) throws IOException {
        return response.getEntity() == null ? null : EntityUtils.toByteArray(response.getEntity());
    }
}
