package com.garnorio.licensescanner.fingerprinter;

import com.garnorio.licensescanner.scanner.CharacterListener;
import com.garnorio.licensescanner.util.Utils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a Reader and returns only accepted characters, lower-cased, while counting lines and bytes
 * read and keeping the raw text seen since the last reset.
 */
public class LicenseFilter {

	protected LookAheadReader freader = null;
	private int lineNumber = 0;
	private int byteNumber = 0;
	private StringBuilder origText = new StringBuilder();
	private List<CharacterListener> characterListeners = new ArrayList<>();

	public LicenseFilter(Reader r) {
		this.freader = new LookAheadReader(r);
	}

	protected LicenseFilter() {} // For mocks and other peculiar scenarios

	/**
	 * A character listener is something that needs a callback when a new, valid
	 * character is read from the file
	 * @param characterListener - the listener in question
	 */
	public void registerCharacterListener(CharacterListener characterListener){
		this.characterListeners.add(characterListener);
	}
	
	private void appendWithCheck(StringBuilder origText, int c) {
		//Line breaks are stored as '|'
		if(c==13 || c==10) 
			c=124;
		origText.append((char) c);
	}

	/**
	 * Reads the next valid character on the supplied reader
	 * @return The next valid character on the supplied Reader or -1 on EOF
	 * @throws IOException
	 */
	public int read() throws IOException {
		int c = readNextByte();
		if(c!= -1){
			for(CharacterListener cl : characterListeners){
				// Listeners receive the lower-cased character and the byte count after all skipped
				// characters, not the position of the character itself.
				cl.handleNextChar(c,byteNumber);
			}
		}
		return c;
	}

	private int readNextByte() throws IOException {
		int c;
		while (true) { 
			//do while true here and return only if you're sure it is a valid and acceptable char or EOF
			// skip/reject the whitespace + symbols except spaces...
			// we will simply check the type of the next char in the stream,
			// if it is a whitespace char, or it falls inside "unacceptable"
			// char collection, we will simply eat it up and read again
			c = freader.read();
			// Counts every char read, including the -1 at end of input, so the count after EOF is
			// one more than the characters in the stream.
			byteNumber++;
			// EOF (-1) is also appended, cast to char as U+FFFF.
			appendWithCheck(origText, c);
			switch (c) {
				case -1: return -1;
				case '\n':
					//check if you have \n\r combination(which ruins 
					//the count of lines)
					if (freader.lookAhead(1) == '\r') {
						c = freader.read();
						byteNumber++;
						appendWithCheck(origText, c);
					}
					lineNumber++;
					continue;
				case '\r':
					//check if you have \r\n combination 
					if (freader.lookAhead(1) == '\n') {
						c = freader.read();
						byteNumber++; 
						appendWithCheck(origText, c);
					}
					lineNumber++;
					continue;
			}
			// If you have a normal character that is not in the 'unacceptable' list
			if (c > 0 && Utils.isAcceptableFilterChar(c)) {
				return Character.toLowerCase(c);
			}	
			//If you have another type of character, keep reading. 
		}
	}
	
	/**
	 * Filter unwanted chars from the string (mostly used in filtered text
	 * dumps in the db)
	 * 
	 * @param s
	 * @return the accepted characters, lower-cased
	 */
	public static byte[] filterString(byte[] s) {
		// Sized for the worst case where every byte is kept, then trimmed to the kept count.
		byte[] newString = new byte[s.length];
		int i = 0, newIdx = 0;
		for (byte c : s) {
			if (Utils.isAcceptableFilterChar(c)) {
				// Bytes are signed, so values 128 to 255 arrive as negative ints before the check
				// and the lower-casing.
				newString[newIdx] = (byte)Character.toLowerCase(c);
				newIdx++;
			}
		}
		byte[] retString = new byte[newIdx];
		for (i = 0; i < newIdx; i++) {
			retString[i] = newString[i];
		}
		newString = null;
		return retString;
	}
	
	public void close() throws IOException {
		freader.close();
	}

	public boolean ready() throws IOException {
		return this.freader.ready();
	}

	public void setReader(Reader rdr) {
		this.freader = new LookAheadReader(rdr);
	}

	public String getOrigText() {
		return origText.toString();
	}

	public int getLineNumber() {
		return lineNumber;
	}
	public int getByteNumber() {
		return byteNumber;
	}

	public void resetOrigText() {
		origText.setLength(0);
	}
	
	/**
	 * Returns the current contents of the origText {@link StringBuilder} then resets it ready for the next chunk of text
	 * @return The current contents of the string builder
	 */
	public String getOrigTextDestructive(){
		// Called once per accepted character by the fingerprinter, so each chunk holds that
		// character plus the skipped text before it.
		String s = origText.toString();
		origText.setLength(0);
		return s;
	}

}
