/*
 * Stand-in for the Belgian eID library's address data: the fields of the card's address file.
 */
package be.belgium.eid.objects;

public class IDAddress {

	private final String street;
	private final String zipCode;
	private final String municipality;

	public IDAddress(String street, String zipCode, String municipality) {
		this.street = street;
		this.zipCode = zipCode;
		this.municipality = municipality;
	}

	public String getStreet() {
		return street;
	}

	public String getZipCode() {
		return zipCode;
	}

	public String getMunicipality() {
		return municipality;
	}
}
