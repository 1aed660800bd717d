package network;

import cl.mivavel.lib.dto.ChannelList;
import cl.mivavel.lib.dto.ExecStatsList;
import cl.mivavel.lib.dto.ObjectList;
import cl.mivavel.lib.dto.ParamInfo;
import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.message.Message.Label;

import java.io.Serializable;
import java.util.Objects;

/**
 * Stand-ins for the other servers of the message network that WEBSER calls: GATEWA
 * (CHANNEL_INFO, OBJECT_INFO, PARAM_INFO), METASER (STATS_GET) and ECHO, which answers any name with
 * what it was sent. Each builds its reply from the request.
 */
public final class NetworkServers {
	private NetworkServers() {
	}

	/**
	 * Returns the reply of the stand-in server for the destination, or null when none serves it.
	 */
	public static Message answer(String destination, Message req) {
		Message reply;
		Serializable dto;
		String required;

		if (destination.startsWith("ECHO.")) {
			return echo(req);
		}
		required = null;
		switch (destination) {
		case "GATEWA.CHANNEL_INFO" -> {
			ChannelList cl = new ChannelList();
			cl.channelName = req.getText(required = "channelName");
			cl.channelOwner = req.getText("channelOwner");
			dto = cl;
		}
		case "GATEWA.OBJECT_INFO" -> {
			ObjectList ol = new ObjectList();
			ol.objectName = req.getText(required = "objectName");
			ol.objectType = req.getText("objectType");
			dto = ol;
		}
		case "GATEWA.PARAM_INFO" -> {
			ParamInfo pi = new ParamInfo();
			pi.paramName = req.getText(required = "paramName");
			dto = pi;
		}
		case "METASER.STATS_GET" -> {
			ExecStatsList esl = new ExecStatsList();
			esl.statsType = req.getText("statsType");
			esl.serverName = req.getText("serverName");
			esl.execName = req.getText("execName");
			dto = esl;
		}
		default -> {
			return null;
		}
		}
		reply = new Message();
		reply.setType(Message.Type.Reply);
		if (required != null && req.getText(required) == null) {
			reply.setStatus(-400);
			reply.setText("Missing parameter: " + required);
		} else if ("switch/object".equals(req.getLabel(Label.AcceptType))) {
			reply.setObject(dto);
		}
		return reply;
	}

	/*
	 * Answers status 200 with the request's text, or its bytes, its AcceptType as ContentType, and
	 * its properties and MethodName, PathInfo and Authorization labels as properties.
	 */
	private static Message echo(Message req) {
		Message reply;
		byte[] bytes;

		reply = new Message();
		reply.setType(Message.Type.Reply);
		reply.setStatus(200);
		if (req.getText() != null) {
			reply.setText(req.getText());
		} else if ((bytes = req.getBytes()) != null && bytes.length > 0) {
			reply.setBytes(bytes);
		}
		if (req.getLabel(Label.AcceptType) != null) {
			reply.putLabel(Label.ContentType, req.getLabel(Label.AcceptType));
		}
		req.getPropertyEntries().forEach(entry -> reply.putText(entry.getKey(), Objects.toString(entry.getValue(), null)));
		for (Label label : new Label[] { Label.MethodName, Label.PathInfo, Label.Authorization }) {
			if (req.getLabel(label) != null) {
				reply.putText(label.name(), req.getLabel(label));
			}
		}
		return reply;
	}
}
