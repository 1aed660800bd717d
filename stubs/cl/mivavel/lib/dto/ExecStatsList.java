package cl.mivavel.lib.dto;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * Stand-in for the framework library's execution statistics of the METASER server, filled by the stand-in servers in package network.
 */
@XmlRootElement
public class ExecStatsList implements Serializable {
	private static final long serialVersionUID = 1L;

	public String statsType;
	public String serverName;
	public String execName;
}
