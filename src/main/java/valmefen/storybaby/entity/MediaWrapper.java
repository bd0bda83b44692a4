/*
 * Serializable holder that pairs one MediaEntity with a cover, name, description and count.
 */
package valmefen.storybaby.entity;

import java.io.Serializable;

public class MediaWrapper implements Serializable {
	public MediaEntity media;

	public String cover;

	public String name;

	public String description;

	public int count;
}
