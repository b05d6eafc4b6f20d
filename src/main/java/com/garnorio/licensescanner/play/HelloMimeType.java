/*
 * Walks a directory tree depth-first, prints each file path, and classifies each file as text or
 * not from the MIME type that jmimemagic detects. A type counts as text if its media type is text,
 * its subtype ends in +xml, or it is in the textMimeTypes set that main fills before the walk
 * starts.
 */
package com.garnorio.licensescanner.play;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import net.sf.jmimemagic.Magic;
import net.sf.jmimemagic.MagicException;
import net.sf.jmimemagic.MagicMatch;
import net.sf.jmimemagic.MagicMatchNotFoundException;
import net.sf.jmimemagic.MagicParseException;

public class HelloMimeType {
	
    static Set<String> textMimeTypes = new HashSet<String>();

	public static void main(String[] args) throws MagicParseException, MagicException {
		
		File dir = new File ( "/home/user/src/httpd-2.2.14" );
		
		// extra mime types that count as 'text' files
		textMimeTypes.add("application/ecmascript");
		textMimeTypes.add("application/x-sh");

		procDir (dir);
		
	}

	private static void procDir(File dir) throws MagicParseException, MagicException {

		// listFiles returns null for an unreadable directory, which is skipped.
		File[] files = dir.listFiles();
		if ( files == null ) {
			return;
		}
		
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			
			if ( f.isDirectory() ) {
				procDir(f);
			} else {
				System.out.println(f);

				MagicMatch match = null;
				try {
					// A file with no match leaves match null and is reported as unknown below.
					match = Magic.getMagicMatch(f, false, true);
				} catch ( MagicMatchNotFoundException e ) {
					// ignore
				}

				if ( match != null ) {
					String [] parts = match.getMimeType().split("/");
					// A MIME type without exactly one slash cannot be split into media type and
					// subtype, so it is reported as not text.
					if ( parts.length != 2 ) {
						System.out.println("unknown is not text");
						continue;
					} 
					
					String mediaType = parts[0];
					String subType = parts[1];
					
					if ( "text".equals(mediaType) ) {
						System.out.println (""+match.getMimeType()+" is text");
					} else if ( subType.endsWith("+xml") ) {
						System.out.println (""+match.getMimeType()+" is text");
					} else if ( textMimeTypes.contains(match.getMimeType()) ) {
						System.out.println (""+match.getMimeType()+" is text");
					} else {
						System.out.println (""+match.getMimeType()+" is ************* not text");
					}
				} else {
					System.out.println("unknown is not text");
				}
			}
			
		}
		
	}
	


}
