/*
 * Stand-in for the Belgian eID library's identity data: the fields of the card's identity file.
 */
package be.belgium.eid.objects;

import java.util.Date;

public class IDData {

	private final String nationalNumber;
	private final String name;
	private final String firstnames;
	private final String nationality;
	private final String birthPlace;
	private final Date birthDate;
	private final String sex;

	public IDData(String nationalNumber, String name, String firstnames, String nationality,
			String birthPlace, Date birthDate, String sex) {
		this.nationalNumber = nationalNumber;
		this.name = name;
		this.firstnames = firstnames;
		this.nationality = nationality;
		this.birthPlace = birthPlace;
		this.birthDate = birthDate;
		this.sex = sex;
	}

	/** The first of the space-separated first names. */
	public String get1stFirstname() {
		return firstnames == null ? null : firstnames.split(" ")[0];
	}

	public String getName() {
		return name;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public String getNationalNumber() {
		return nationalNumber;
	}

	public String getBirthPlace() {
		return birthPlace;
	}

	public String getNationality() {
		return nationality;
	}

	public String getSex() {
		return sex;
	}
}
