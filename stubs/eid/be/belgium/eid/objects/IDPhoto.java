/*
 * Stand-in for the Belgian eID library's photo: the raw JPEG bytes of the card's photo file.
 */
package be.belgium.eid.objects;

public class IDPhoto {

	private final byte[] photo;

	public IDPhoto(byte[] photo) {
		this.photo = photo;
	}

	public byte[] getPhoto() {
		return photo;
	}
}
