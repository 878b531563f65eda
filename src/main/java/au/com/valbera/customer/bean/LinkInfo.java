/*
 * Base for beans that carry link items and look up a link's URL by its rel name through
 * NetManager.
 */
package au.com.valbera.customer.bean;

import au.com.valbera.customer.manager.NetManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LinkInfo implements Serializable {

	private List<LinkItem> links;

	/**
	 * Creates an empty list on first access, so putLink never meets a null list.
	 */
	public List<LinkItem> getLinks() {
		if(this.links == null){
			this.links = new ArrayList<LinkItem>();
		}
		return links;
	}
	
	public void putLink(LinkItem linkItem){
		getLinks().add(linkItem);
	}

	public void setLinks(List<LinkItem> links) {
		this.links = links;
	}

	/**
	 * Passes the raw field, which is still null if neither getLinks nor setLinks has run.
	 */
	public String getLink(String rel) {
		return NetManager.getLinkUrl(rel,links);
	}
}
