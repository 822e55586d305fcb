/*
 * REST resource under /sqlquery that hands SQL parsing and query building to an injected
 * VisualQueryBuilderManager. POST /parse/{connectionName} turns SQL text into a VQBConfig, and
 * POST /build turns a JSON VQBConfig into a Query. Manager failures are rethrown as
 * WebApplicationException carrying a plain-text response. The manager must be set through the
 * setter before any request is served.
 */
package com.pb.spectrum.query.vqb.ws;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.query.vqb.VisualQueryBuilderConfigurationException;
import com.pb.spectrum.query.vqb.VisualQueryBuilderManager;
import com.pb.spectrum.query.vqb.entities.Query;
import com.pb.spectrum.query.vqb.entities.VQBConfig;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * JAX-RS implementation of Visual Query Builder Manager
 */
@Manager
@Path("/sqlquery")
@Produces(value = MediaType.APPLICATION_JSON)
public class VisualQueryBuilderJAXRSService
{

    /**
     * No constructor assigns this field, so it is null until setVisualQueryBuilderManager is
     * called.
     */
    private VisualQueryBuilderManager visualQueryBuilderManager;

    /** 
     * Parses given SQLQuery query.
     * 
     * @param sqlQuery
     * @param connectionName - name of the spectrum connection
     * @return VQBConfig
     */
    @POST
    @Path("/parse/{connectionName}")
    @Produces(MediaType.APPLICATION_JSON)
    public VQBConfig parseQuery(String sqlQuery, @PathParam("connectionName") String connectionName)
    {
        try
        {
            // sqlQuery has no annotation, so JAX-RS binds the raw request body to it.
            return visualQueryBuilderManager.parse(sqlQuery, connectionName);
        } catch (VisualQueryBuilderConfigurationException e)
        {
            // The status code comes from the exception's error code mapping. Other exceptions from
            // parse are not caught here and reach the JAX-RS runtime unchanged.
            throw new WebApplicationException(createResponse(e.getErrorCode().getHttpErrorCode(), e.getMessage()));
        }
    }

    /** 
     * Builds a query from the given configuration.
     * 
     * @param vqbConfig
     * @return Query
     */
    @POST
    @Path("/build")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Query buildQuery(VQBConfig vqbConfig)
    {
    	
       try
        {
            return visualQueryBuilderManager.build(vqbConfig);
        } catch (VisualQueryBuilderConfigurationException e)
        {
        	// Configuration errors keep their own mapped status rather than falling into the
        	// generic 500 branch below.
        	throw new WebApplicationException(createResponse(e.getErrorCode().getHttpErrorCode(), e.getMessage()));
        }
        catch (Exception e) {
        	// Any other exception, including runtime ones, becomes HTTP 500 with that exception's
        	// message.
        	throw new WebApplicationException(createResponse(Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getMessage()));
	    }
     
    }

    private Response createResponse(int errorCode, String errorMessage)
    {

        // The error body is sent as text/plain, so clients receive a bare string instead of JSON
        // on failure.
        return Response.status(errorCode).entity(errorMessage).type(MediaType.TEXT_PLAIN).build();

    }

    public void setVisualQueryBuilderManager(VisualQueryBuilderManager visualQueryBuilderManager)
    {
        this.visualQueryBuilderManager = visualQueryBuilderManager;
    }
}
