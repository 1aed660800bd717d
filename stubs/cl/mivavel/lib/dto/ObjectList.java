package cl.mivavel.lib.dto;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * Stand-in for the framework library's object list of the GATEWA server, filled by the stand-in servers in package network.
 */
@XmlRootElement
public class ObjectList implements Serializable {
	private static final long serialVersionUID = 1L;

	public String objectName;
	public String objectType;
}
