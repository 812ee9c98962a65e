/*
 * Holds a named range of integer codes between lowerBound and upperBound, plus disable and
 * captureURL flags. It has plain accessors and a toString that joins the field values with text
 * fragments from a static table.
 */
package com.fenvetra.ee.controller.api.dto;

@ProtoFile(fileName="ErrorMonitor.proto")
public class HttpErrorReturnCode extends APersistentObject implements
		SingularitySerializable {

	@ProtoExclude
	private static final long serialVersionUID = 1L;
	
	@ProtoField(2)
	private String name;
	
	@ProtoField(3)
	private int lowerBound;
	
	@ProtoField(4)
	private int upperBound;
	
	@ProtoField(5)
	private boolean disable;

	@ProtoExclude
	private boolean captureURL;
	
    public HttpErrorReturnCode() { }
	
	/**
	 * Stores the bounds exactly as given, without checking their order, and leaves disable at its
	 * default false.
	 */
	public HttpErrorReturnCode(String myName, int myLowerBound,
			int myUpperBound) {
		name = myName;
		lowerBound = myLowerBound;
		upperBound = myUpperBound;
	}

	public String getName() {
		return name;
	}

	public void setName(String myName) {
		name = myName;
	}

	public int getLowerBound() {
		return lowerBound;
	}

	public void setLowerBound(int myLowerBound) {
		lowerBound = myLowerBound;
	}

	public int getUpperBound() {
		return upperBound;
	}

	public void setUpperBound(int myUpperBound) {
		upperBound = myUpperBound;
	}

	public boolean isCaptureURL() {
		return captureURL;
	}

	public void setCaptureURL(boolean myCaptureURL) {
		captureURL = myCaptureURL;
	}

	@Override
	public String toString() {
		// Each field is preceded by a fragment from decodedStrings, in index order 4, 0, 3, 1, 2,
		// so reordering that array changes which text sits before which value; captureURL is not
		// printed.
		final StringBuilder lsb = new StringBuilder("");
        lsb.append(decodedStrings[4]).append(decodedStrings[0]).append(name).append('\'');
        lsb.append(decodedStrings[3]).append(disable);
        lsb.append(decodedStrings[1]).append(lowerBound);
        lsb.append(decodedStrings[2]).append(upperBound);
        lsb.append('}');
        return lsb.toString();
	}
	public boolean isDisable() {
		return disable;
	}

	public void setDisable(boolean disable) {
		this.disable = disable;
	}

    /**
     * Filled once at class initialization, before any toString call can run.
     */
    private static final String[] decodedStrings = new String[]{decode(""), decode(""), decode(""), decode(""), decode("")};

    // XOR-decodes an obfuscated string literal with a 5-byte repeating key
    private static String decode(String s){
        char[] c = s.toCharArray(); for(int i=0; i<c.length; i++){
            switch (i % 5){ case 0: c[i]=(char)(c[i] ^ 116); break; case 1: c[i]=(char)(c[i] ^ 101); break; case 2: c[i]=(char)(c[i] ^ 22); break; case 3: c[i]=(char)(c[i] ^ 18); break; default: c[i]=(char)(c[i] ^ 49); break;
            }
        } return new String(c).intern();
    }
}
