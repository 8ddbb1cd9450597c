package core.crypto;

import codec.x501.Name;

import java.security.Principal;

public class SimplePrincipal implements Principal {
	
	private String commonName = null;
	private String country = null;
	private String locationCity = null;
	private String organization = null;
	private String organizationUnit = null;

	private String myName=null;
	
	public SimplePrincipal() {		
	}

	/**
	 * Generates a SimplePrincipal from a standard Principal class
	 */
	public SimplePrincipal(Principal p) {
		this(p.toString());
	}
	
	/**
	 * Generates a SimplePrincipal from a standard Name class
	 */
	public SimplePrincipal(Name n) {
		this(n.getName());
	}
	
	/**
	 * Generates a SimplePrincipal from its string representation. The parts may come in any
	 * order.
	 * @param in string represention <i>CN=CommonName, O=Organization, OU=OrganizationUnit, L=LocationCity, C=Country</i>
	 */
	public SimplePrincipal(String in) {
		//Split the entry by commata
		String input[] = in.split(", ");
		//Consume the parts in the expected order, starting again from CN while parts are left
		int left = input.length;
		while (left>0) {
			int before = left;
			if (input[input.length-left].contains("CN=")) {
				commonName=input[input.length-left].substring(3);
				left--;
			}
			if (left>0&&input[input.length-left].contains("O=")) {
				organization=input[input.length-left].substring(2);
				left--;
			}
			if (left>0&&input[input.length-left].contains("OU=")) {
				organizationUnit=input[input.length-left].substring(3);
				left--;
			}
			if (left>0&&input[input.length-left].contains("L=")) {
				locationCity=input[input.length-left].substring(2);
				left--;
			}
			if (left>0&&input[input.length-left].contains("C=")) {
				country=input[input.length-left].substring(2);
				left--;
			}
			//a part that fits none of them is skipped
			if (left==before) left--;
		}
	}
	
	public String getCommonName() {
		return commonName;
	}
	public void setCommonName(String commonName) {
		myName=null;
		this.commonName = commonName;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		myName=null;
		this.country = country;
	}
	public String getLocationCity() {
		return locationCity;
	}
	public void setLocationCity(String locationCity) {
		myName=null;
		this.locationCity = locationCity;
	}
	public String getOrganization() {
		return organization;
	}
	public void setOrganization(String organization) {
		myName=null;
		this.organization = organization;
	}
	public String getOrganizationUnit() {
		return organizationUnit;
	}
	public void setOrganizationUnit(String organizationUnit) {
		myName=null;
		this.organizationUnit = organizationUnit;
	}
	@Override
	public String getName() {
		if (myName!=null) return myName;
		String nameString = "";
		if (commonName!=null) nameString+="CN=" + commonName + ", ";
		if (organization!=null) nameString+="O=" + organization + ", ";
		if (organizationUnit!=null) nameString += "OU=" + organizationUnit + ", ";
		if (locationCity!=null) nameString +="L=" +  locationCity + ", ";
		if (country!=null) nameString += "C=" + country + ", ";
		nameString=nameString.substring(0,Math.max(0,nameString.length()-2));
		myName = nameString;
		return myName;
	}	
}
