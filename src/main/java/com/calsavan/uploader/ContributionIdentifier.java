package com.calsavan.uploader;

/**
 * Holds the identifier in normalized form. checkDuplicateIdentifier may replace it with a suffixed
 * one.
 */
public class ContributionIdentifier {

	static final int MIN_LENGTH_IDENTIFIER = 5;
	static final int MAX_LENGTH_IDENTIFIER = 100;
	
	private String identifier;
	
		
	/**
	 * The constructor for the ContributionIdentifier object.  The identifier must be unique in the
	 * archive in which will be contributed to.
	 * 
	 * @param tIdentifier The unique identifier of the contribution
	 */
	public ContributionIdentifier(String tIdentifier) 
		throws InvalidContributionIdentifierException {
		// The range check applies after whitespace is removed, so "a b c" (3 characters) fails.
		identifier = transformIdentifier(tIdentifier);	
	}
	
	public String toString() {
		return identifier;
	}
	
	public String checkDuplicateIdentifier(UploadProvider provider, boolean autoIncrement) 
		throws UploaderConnectionException, DuplicateContributionIdentifierException, 
		UnsupportedProviderMethodException {
		
	    if (HttpUpload.isDuplicateIdentifier(provider, this)) {
	    	if (autoIncrement) {
		    	// Each suffix is appended to the base value, not the previous try: "id_0", "id_1".
		    	int increment = 0;
		    	String currentIdentifier = identifier;
		    	identifier = currentIdentifier.concat("_" + increment++);
		    	// One provider query per candidate until a free one is found.
		    	while (HttpUpload.isDuplicateIdentifier(provider, this)) 
		    		identifier = currentIdentifier.concat("_" + increment++);		    		
		    	
		    	return identifier;
	    	}
	    	else {
	    		throw new DuplicateContributionIdentifierException("Duplicate Identifier: " + identifier);
	    	}
	    }
	    return identifier;
	}
	
	
	
	/**
	 * Whitespace is removed, then anything not a word character, "-" or "." becomes "_": "Jane's
	 * clip!" gives "Jane_sclip_".
	 */
	private static String transformIdentifier(String tIdentifier) 
		throws InvalidContributionIdentifierException {
		
		// make sure the identifier starts with an alpha-numeric character
		if (!tIdentifier.matches("^[a-zA-Z0-9].*"))
			throw new InvalidContributionIdentifierException("Identifier must start with an alpha-numeric character.");

		// first remove all white spaces
		tIdentifier = tIdentifier.replaceAll("\\s","");

		// make sure the length of the identifier is within a valid range
		if (tIdentifier.length() < MIN_LENGTH_IDENTIFIER || 
			tIdentifier.length() > MAX_LENGTH_IDENTIFIER)
			throw new InvalidContributionIdentifierException("Identifier must have between " +
					MIN_LENGTH_IDENTIFIER + " and " + MAX_LENGTH_IDENTIFIER + " characters.");

		// transform the rest
		return tIdentifier.replaceAll("[^\\w-\\.]", "_");
	}

}
