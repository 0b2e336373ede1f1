package oracle.adf.model.connection.rest;

import java.io.InputStream;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import oracle.adf.model.connection.rest.resource.RestConnectionBundle;

/**
 * A RestResponse encapsulates a response from a Rest Connection,
 *
 *
 */
public final class RestResponse
{
    private final Response response;

    /**
     * Constructs a RestResponse from a internal Response.
     *
     * @param jerseyResponse a Jersey specific object.
     */
    RestResponse(Object jerseyResponse)
    {
        super();
        // Taking Object keeps the JAX-RS type out of callers' signatures. Anything other than a
        // Response is rejected with the localized REST_RESPONSE_ERROR message.
        if (jerseyResponse instanceof Response) {
            response = (Response)jerseyResponse;
        } else {
            throw new IllegalArgumentException(
                RestConnectionBundle.getString(
                    RestConnectionBundle.REST_RESPONSE_ERROR));
        }
    }

    /**
     * Get input stream of the response.
     * @return an input stream of the response.
     */
    public InputStream getResponseStream()
    {
        // Under JAX-RS an unbuffered entity can be read only once. Use either this or
        // getResponseString on a response, not both.
        return response.readEntity(InputStream.class);
    }

   /**
     * Get response string.
     * @return the response string.
     */
    public String getResponseString()
    {
        return response.readEntity(String.class);
    }

    /**
     * Gets the status code of the response.
     * @return the status code of the response.
     */
    public int getStatusCode()
    {
        return response.getStatus();
    }

    /**
     * Gets the reason phrase of the response.
     * @return the reason phrase of the response.
     */
    public String getResponsePhrase()
    {
        return response.getStatusInfo().getReasonPhrase();
    }

    /**
     * Close the reponse stream
     */
    public void close()
    {
        // Releases the entity stream and connection, so call it after reading.
        response.close();
    }

    /**
     * Get the response headers.
     * @return a map of response headers.
     */
    public MultivaluedMap<String, Object> getHeaders()
    {
        return response.getHeaders();
    }
}
