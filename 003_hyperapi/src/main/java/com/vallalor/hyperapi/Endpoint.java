package com.vallalor.hyperapi;

/** Configures the endpoint address and user-agent when establishing a connection */
public final class Endpoint {
    private String connectionDescriptor;
    /**
     * Null and "" both mean no custom user agent. Connection then sends no user_agent parameter.
     */
    private String userAgent; // can be null

    /**
     * Initializes an Endpoint for the given connection descriptor and user agent
     * @param connectionDescriptor Connection endpoint used by the client to connect to Hyper.
     * @param userAgent User agent to use when connecting to a Hyper instance. Set to null
     *                  or the empty string "" to specify no custom user agent.
     */
    public Endpoint(String connectionDescriptor, String userAgent) {
        // Not validated here. The value is sent unchanged as the "endpoint" connection parameter.
        this.connectionDescriptor = connectionDescriptor;
        this.userAgent = userAgent;
    }

    /** Connection endpoint used by the client to connect to Hyper. */
    public String getConnectionDescriptor() { return connectionDescriptor; }

    /** Optional user agent to use when connecting to a Hyper instance. */
    public String getUserAgent() { return userAgent; }
}
