/*
 * Static helpers for file feeders. Three methods read a whole file from disk into a String or a
 * byte array. Three more build fixed sets of MIME types, exact file names and file extensions that
 * callers check against to decide what to scan. Each read method sizes its buffer from
 * File.length(), closes the stream in a finally block, and turns any failure into a
 * RuntimeException after logging it. Each set method builds and returns a new HashSet on every
 * call, so one caller's changes to its set do not reach another caller.
 */
package com.garnorio.licensescanner.filefeeder;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * utilities used by various FileFeeder classes
 */
public class FileFeederUtils {
	
	/**
	 * Static because every method here is static.
	 */
	private static Logger log = LoggerFactory.getLogger(FileFeederUtils.class);

	
	/**
	 * reads the whole file into a string
	 * 
	 * @param file
	 */
	public static String scanFileIntoString(File file) {
		byte[] buf = null;
		try {
			// The buffer size comes from File.length() at this moment, cast to int; a 2,048-byte
			// file gets a 2,048-byte buffer, which one read call then fills.
			int len = (int) file.length();
			FileInputStream fis = new FileInputStream(file);
			buf = new byte[len];
			try {
				fis.read(buf);
			} finally {
				// Runs even if read throws, so the stream is closed either way.
				fis.close();
			}
		} catch (Exception e) {
			log.error("This is not good", e);
			// Any failure, such as a missing file or an I/O error, is logged and rethrown
			// unchecked with the original kept as cause, so callers need not declare IOException.
			throw new RuntimeException("Show Stopper: ", e);
		}
		// new String(byte[]) uses the platform default charset to decode.
		return new String(buf);
	}

	
	/**
	 * reads the whole file into a string
	 * 
	 * @param fileName
	 */
	public static String scanFileIntoString(String fileName) {
		// Same as the File overload, but builds the File from a path; a relative path resolves
		// against the process's working directory.
		File file = new File(fileName);
		byte[] buf = null;
		try {
			int len = (int) file.length();
			FileInputStream fis = new FileInputStream(file);
			buf = new byte[len];
			try {
				fis.read(buf);
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			log.error("This is not good", e);
			throw new RuntimeException("Show Stopper: ", e);
		}
		return new String(buf);
	}


	/**
	 * reads the whole file into a byte array
	 * 
	 * @param fileName
	 */
	public static byte[] scanFileIntoBytes(String fileName) {
		// Returns the raw bytes with no charset decoding, for callers that keep content as bytes.
		File file = new File(fileName);
		byte[] buf = null;
		try {
			int len = (int) file.length();
			FileInputStream fis = new FileInputStream(file);
			buf = new byte[len];
			try {
				fis.read(buf);
			} finally {
				fis.close();
			}
			// The return is inside the try and the catch always throws, so this method never
			// returns null.
			return buf;
		} catch (Exception e) {
			log.error("This is not good", e);
			throw new RuntimeException("Show Stopper: ", e);
		}
	}
	
	
	/**
	 * load up the other things we will walk/scan
	 */
	public static Set<String> loadOtherScannableMimeTypes() {

		// HashSet lookup is exact and case-sensitive. "application/xml" matches, but
		// "application/xml; charset=utf-8" or "Application/XML" would not unless the caller trims
		// or lowercases first.
		Set<String> otherScannableMimeTypes = new HashSet<String>();
		otherScannableMimeTypes.add("application/ecmascript");
		otherScannableMimeTypes.add("application/rtf");
		otherScannableMimeTypes.add("application/sgml");
		otherScannableMimeTypes.add("application/smil");
		otherScannableMimeTypes.add("application/xml");
		otherScannableMimeTypes.add("application/xml-dtd");
		otherScannableMimeTypes.add("application/x-csh");
		otherScannableMimeTypes.add("application/x-httpd-eruby");
		otherScannableMimeTypes.add("application/x-httpd-php");
		otherScannableMimeTypes.add("application/x-httpd-php-source");
		otherScannableMimeTypes.add("application/x-httpd-php3");
		otherScannableMimeTypes.add("application/x-httpd-php3-preprocessed");
		otherScannableMimeTypes.add("application/x-httpd-php4");
		otherScannableMimeTypes.add("application/x-info");
		otherScannableMimeTypes.add("application/x-latex");
		otherScannableMimeTypes.add("application/x-ruby");
		otherScannableMimeTypes.add("application/x-sh");
		otherScannableMimeTypes.add("application/x-shellscript");
		otherScannableMimeTypes.add("application/x-tcl");
		otherScannableMimeTypes.add("application/x-texinfo");
		otherScannableMimeTypes.add("application/x-troff");
		otherScannableMimeTypes.add("application/x-troff-man");
		otherScannableMimeTypes.add("x-world/x-vrml");
		
		return otherScannableMimeTypes;
	}


	/**
	 * Exact file names that are to be scanned whatever their type or extension.
	 */
	public static Set<String> loadFileNamesWeScanNoMatterWhat() {

		Set<String> fileNamesWeScanNoMatterWhat = new HashSet<String>();
		// Upper- and lower-case forms are both listed because matching is exact. "COPYING" and
		// "copying" match, but "Copying" or "License" would not.
		fileNamesWeScanNoMatterWhat.add("COPYING");
		fileNamesWeScanNoMatterWhat.add("copying");
		fileNamesWeScanNoMatterWhat.add("LICENSE");
		fileNamesWeScanNoMatterWhat.add("license");
		fileNamesWeScanNoMatterWhat.add("rantfile");
		fileNamesWeScanNoMatterWhat.add("Rantfile");
		fileNamesWeScanNoMatterWhat.add("rakefile");
		fileNamesWeScanNoMatterWhat.add("Rakefile");
		fileNamesWeScanNoMatterWhat.add("Makefile");
		fileNamesWeScanNoMatterWhat.add("makefile");
		// Only these spellings of the automake inputs are present; "Makefile.AM" would not match.
		fileNamesWeScanNoMatterWhat.add("Makefile.am");
		fileNamesWeScanNoMatterWhat.add("makefile.am");
		fileNamesWeScanNoMatterWhat.add("GNUmakefile");
		fileNamesWeScanNoMatterWhat.add("GNUmakefile.am");
		fileNamesWeScanNoMatterWhat.add("configure.in");
		fileNamesWeScanNoMatterWhat.add("configure.ac");
		fileNamesWeScanNoMatterWhat.add("NOTICE");
		fileNamesWeScanNoMatterWhat.add("notice");

		return fileNamesWeScanNoMatterWhat;
	}


	/**
	 * Extensions are stored without the leading dot, so a caller must strip it before the lookup.
	 * For "Foo.java", the part after the last dot is what must equal "java".
	 */
	public static Set<String> loadFileExtensionsWeScanNoMatterWhat() {

		Set<String> fileExtensionsWeScanNoMatterWhat = new HashSet<String>();
		// Upper-case "R" is the only R entry. A file ending ".r" would not match, because the
		// comparison is case-sensitive and nothing here lowercases input.
		fileExtensionsWeScanNoMatterWhat.add("R");
		fileExtensionsWeScanNoMatterWhat.add("actionscript");
		fileExtensionsWeScanNoMatterWhat.add("ada");
		fileExtensionsWeScanNoMatterWhat.add("aidl");
		fileExtensionsWeScanNoMatterWhat.add("as");
		fileExtensionsWeScanNoMatterWhat.add("asm");
		fileExtensionsWeScanNoMatterWhat.add("asp");
		fileExtensionsWeScanNoMatterWhat.add("aspx");
		fileExtensionsWeScanNoMatterWhat.add("awk");
		fileExtensionsWeScanNoMatterWhat.add("bas");
		fileExtensionsWeScanNoMatterWhat.add("bat");
		// The list also holds image, archive and binary extensions such as bmp, bz2 and zip, so
		// the set is not limited to text or source files.
		fileExtensionsWeScanNoMatterWhat.add("bmp");
		// The list also carries archive, compiled and image extensions such as jar, class, exe,
		// dll, gif and png alongside source extensions.
		fileExtensionsWeScanNoMatterWhat.add("bms");
		fileExtensionsWeScanNoMatterWhat.add("bz2");
		fileExtensionsWeScanNoMatterWhat.add("c");
		fileExtensionsWeScanNoMatterWhat.add("c++");
		fileExtensionsWeScanNoMatterWhat.add("cbl");
		fileExtensionsWeScanNoMatterWhat.add("cc");
		fileExtensionsWeScanNoMatterWhat.add("cfc");
		fileExtensionsWeScanNoMatterWhat.add("cfm");
		fileExtensionsWeScanNoMatterWhat.add("cgi");
		fileExtensionsWeScanNoMatterWhat.add("class");
		fileExtensionsWeScanNoMatterWhat.add("cls");
		fileExtensionsWeScanNoMatterWhat.add("cpp");
		fileExtensionsWeScanNoMatterWhat.add("cpy");
		fileExtensionsWeScanNoMatterWhat.add("cs");
		fileExtensionsWeScanNoMatterWhat.add("cxx");
		fileExtensionsWeScanNoMatterWhat.add("dll");
		fileExtensionsWeScanNoMatterWhat.add("ear");
		fileExtensionsWeScanNoMatterWhat.add("el");
		fileExtensionsWeScanNoMatterWhat.add("elp");
		fileExtensionsWeScanNoMatterWhat.add("erl");
		fileExtensionsWeScanNoMatterWhat.add("exe");

		// Each Fortran spelling (f, f77, f90, for, fpp, g77, g90) is listed separately, since no
		// pattern matching is done.
		fileExtensionsWeScanNoMatterWhat.add("f");
		fileExtensionsWeScanNoMatterWhat.add("f77");
		fileExtensionsWeScanNoMatterWhat.add("f90");
		fileExtensionsWeScanNoMatterWhat.add("for");
		fileExtensionsWeScanNoMatterWhat.add("fpp");
		fileExtensionsWeScanNoMatterWhat.add("frm");
		fileExtensionsWeScanNoMatterWhat.add("fs");
		fileExtensionsWeScanNoMatterWhat.add("g77");
		fileExtensionsWeScanNoMatterWhat.add("g90");
		fileExtensionsWeScanNoMatterWhat.add("gif");
		fileExtensionsWeScanNoMatterWhat.add("gz");
		fileExtensionsWeScanNoMatterWhat.add("h");
		fileExtensionsWeScanNoMatterWhat.add("hh");
		fileExtensionsWeScanNoMatterWhat.add("hpp");
		fileExtensionsWeScanNoMatterWhat.add("hrl");
		fileExtensionsWeScanNoMatterWhat.add("htm");
		fileExtensionsWeScanNoMatterWhat.add("html");

		fileExtensionsWeScanNoMatterWhat.add("hxx");
		fileExtensionsWeScanNoMatterWhat.add("idl");
		fileExtensionsWeScanNoMatterWhat.add("inc");
		fileExtensionsWeScanNoMatterWhat.add("jar");
		fileExtensionsWeScanNoMatterWhat.add("java");
		fileExtensionsWeScanNoMatterWhat.add("jpg");
		fileExtensionsWeScanNoMatterWhat.add("js");
		fileExtensionsWeScanNoMatterWhat.add("jsp");
		fileExtensionsWeScanNoMatterWhat.add("jws");
		fileExtensionsWeScanNoMatterWhat.add("l");
		fileExtensionsWeScanNoMatterWhat.add("lib");
		fileExtensionsWeScanNoMatterWhat.add("lisp");
		fileExtensionsWeScanNoMatterWhat.add("lsp");

		fileExtensionsWeScanNoMatterWhat.add("lua");
		fileExtensionsWeScanNoMatterWhat.add("m");
		fileExtensionsWeScanNoMatterWhat.add("m4");
		fileExtensionsWeScanNoMatterWhat.add("mak");
		fileExtensionsWeScanNoMatterWhat.add("mm");
		fileExtensionsWeScanNoMatterWhat.add("o");
		fileExtensionsWeScanNoMatterWhat.add("obj");
		fileExtensionsWeScanNoMatterWhat.add("pas");
		fileExtensionsWeScanNoMatterWhat.add("php");
		fileExtensionsWeScanNoMatterWhat.add("php3");
		fileExtensionsWeScanNoMatterWhat.add("php4");
		fileExtensionsWeScanNoMatterWhat.add("pl");
		fileExtensionsWeScanNoMatterWhat.add("pm");
		fileExtensionsWeScanNoMatterWhat.add("png");
		fileExtensionsWeScanNoMatterWhat.add("py");
		// Compressed and packed formats such as rar, tar, tgz, tbz and tbz2 are here too, listed
		// one by one because no wildcard is used.
		fileExtensionsWeScanNoMatterWhat.add("rar");
		fileExtensionsWeScanNoMatterWhat.add("rb");
		fileExtensionsWeScanNoMatterWhat.add("rc");
		fileExtensionsWeScanNoMatterWhat.add("rexx");
		fileExtensionsWeScanNoMatterWhat.add("s");
		fileExtensionsWeScanNoMatterWhat.add("sar");
		fileExtensionsWeScanNoMatterWhat.add("scm");
		fileExtensionsWeScanNoMatterWhat.add("sh");
		fileExtensionsWeScanNoMatterWhat.add("so");
		fileExtensionsWeScanNoMatterWhat.add("sqb");
		fileExtensionsWeScanNoMatterWhat.add("sql");
		fileExtensionsWeScanNoMatterWhat.add("svg");
		fileExtensionsWeScanNoMatterWhat.add("tar");
		fileExtensionsWeScanNoMatterWhat.add("tb2");
		fileExtensionsWeScanNoMatterWhat.add("tbz");
		fileExtensionsWeScanNoMatterWhat.add("tbz2");
		fileExtensionsWeScanNoMatterWhat.add("tcl");
		fileExtensionsWeScanNoMatterWhat.add("tgz");
		fileExtensionsWeScanNoMatterWhat.add("tiff");
		fileExtensionsWeScanNoMatterWhat.add("tk");
		fileExtensionsWeScanNoMatterWhat.add("txt");
		fileExtensionsWeScanNoMatterWhat.add("v");

		fileExtensionsWeScanNoMatterWhat.add("vb");
		fileExtensionsWeScanNoMatterWhat.add("vbs");
		fileExtensionsWeScanNoMatterWhat.add("vhdl");
		fileExtensionsWeScanNoMatterWhat.add("war");
		fileExtensionsWeScanNoMatterWhat.add("xml");
		fileExtensionsWeScanNoMatterWhat.add("y");
		fileExtensionsWeScanNoMatterWhat.add("zip");
		
		// These two come after the alphabetical run; order has no effect in a HashSet, so new
		// entries can be added anywhere.
		fileExtensionsWeScanNoMatterWhat.add("cvs");
		fileExtensionsWeScanNoMatterWhat.add("md");

		return fileExtensionsWeScanNoMatterWhat;
	}

}
