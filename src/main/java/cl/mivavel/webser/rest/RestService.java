/*
 * Exposes read-only REST endpoints that pass each HTTP query on to a backend request target
 * through the shared WebContext. Each handler copies its query parameters into a Message, sends it
 * with a 5_000 timeout and lets ClientException.throwOnError raise on an error reply. It then
 * wraps the decoded reply in a 200 response. Exceptions thrown here reach RestApp.toResponse,
 * which turns them into error statuses.
 */
package cl.mivavel.webser.rest;

import cl.mivavel.lib.client.ClientException;
import cl.mivavel.lib.client.WebContext;
import cl.mivavel.lib.dto.ChannelList;
import cl.mivavel.lib.dto.ExecStatsList;
import cl.mivavel.lib.dto.ObjectList;
import cl.mivavel.lib.dto.ParamInfo;
import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.message.Message.Label;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/")
@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
public final class RestService {

    private final WebContext webContext;

    // This constructor is package-private, and RestApp creates the single instance that it
    // registers.
    RestService( WebContext context ){
        this.webContext = context;
    }

    @Path("/main/channel_info")
    @GET
    public final Response mainChannelInfo( @QueryParam("channelName") String channel, @QueryParam("channelOwner") String owner) throws Exception {
        var request = new Message();
        request.putText("channelName", channel);
        request.putText("channelOwner", owner);
        // Asks for the object reply format, which getObject below decodes into the DTO type.
        request.putLabel(Label.AcceptType, "switch/object");

        var reply = this.webContext.sendRequest("GATEWA.CHANNEL_INFO", request, 5_000);
        // This check must come before getObject so that an error reply becomes an exception rather
        // than a decoded body.
        ClientException.throwOnError(reply);
        return Response.ok( reply.getObject( ChannelList.class ) ).build();
    }

    @Path("/main/object_info")
    @GET
    public final Response mainObjectInfo( @QueryParam("objectName") String name, @QueryParam("objectType") String type) throws Exception {
        var request = new Message();
        request.putText("objectName", name);
        request.putText("objectType", type);
        request.putLabel(Label.AcceptType, "switch/object");

        var reply = this.webContext.sendRequest("GATEWA.OBJECT_INFO", request, 5_000);
        ClientException.throwOnError(reply);
        return Response.ok( reply.getObject( ObjectList.class ) ).build();
    }
    @Path("/main/param_info")
    @GET
    public final Response mainParamInfo( @QueryParam("paramName") String name ) throws Exception {
        var request = new Message();
        request.putText("paramName", name);
        request.putLabel(Label.AcceptType, "switch/object");

        var reply = this.webContext.sendRequest("GATEWA.PARAM_INFO", request, 5_000);
        ClientException.throwOnError(reply);
        return Response.ok( reply.getObject( ParamInfo.class ) ).build();
    }

    @Path("/meta/stats")
    @GET
    public final Response metaStats( @QueryParam("metaName") String metaName, @QueryParam("statsType") String type, @QueryParam("serverName") String server, @QueryParam("execName") String exec ) throws Exception {
        // A missing or blank metaName falls back to METASER. The name is upper-cased to form the
        // target, so metaName=meta1 sends to META1.STATS_GET.
        var target = (metaName!=null && !metaName.isBlank()) ? metaName : "METASER";

        var request = new Message();
        request.putText("statsType", type);
        request.putText("serverName", server);
        request.putText("execName", exec);
        request.putLabel(Label.AcceptType, "switch/object");

        // Unlike the fixed GATEWA targets, this target name comes from the caller, and only the
        // STATS_GET suffix is fixed.
        var reply = this.webContext.sendRequest(target.toUpperCase() + ".STATS_GET", request, 5_000);
        ClientException.throwOnError(reply);
        return Response.ok( reply.getObject( ExecStatsList.class ) ).build();
    }
    @Path("/web/stats")
    @Produces(MediaType.TEXT_PLAIN)
    @GET
    public final Response webStats( @QueryParam("serverName") String serverName) throws Exception {
        // The same fallback rule applies with WEBSER as the default, so serverName=web2 sends to
        // WEB2.STATS_GET.
        var target = (serverName!=null && !serverName.isBlank()) ? serverName : "WEBSER";

        // No request message is sent, and the reply is read as text to match the TEXT_PLAIN
        // override of the class-level media types.
        var reply = this.webContext.sendRequest(target.toUpperCase() + ".STATS_GET", null, 5_000);
        ClientException.throwOnError(reply);
        return Response.ok( reply.getText() ).build();
    }
}
