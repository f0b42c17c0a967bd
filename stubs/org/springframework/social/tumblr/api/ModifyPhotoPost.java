// Stands in for spring-social-tumblr's ModifyPhotoPost (not served by any registry): a photo post
// to create; it gets its id once BlogPostOperations.create has posted it.
package org.springframework.social.tumblr.api;

import java.util.Date;
import java.util.List;

import org.springframework.core.io.Resource;

public class ModifyPhotoPost {

	private Long id;
	private List<Resource> data;
	private Date date;
	private List<String> tags;
	private String caption;
	private String link;

	public Long getId() {
		return id;
	}

	void setId(Long id) {
		this.id = id;
	}

	public void setData(List<Resource> data) {
		this.data = data;
	}

	List<Resource> getData() {
		return data;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	Date getDate() {
		return date;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	List<String> getTags() {
		return tags;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	String getCaption() {
		return caption;
	}

	public void setLink(String link) {
		this.link = link;
	}

	String getLink() {
		return link;
	}
}
