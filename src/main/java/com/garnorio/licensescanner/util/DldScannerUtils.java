/*
 * Decides whether a file is worth scanning. isValidSha1 accepts a string only if it is exactly 40
 * hex digits in either case. shouldDldScanExtn accepts a file when its lowercased extension equals
 * one entry in a fixed list, or when its lowercased base name contains one of several
 * license-related words. Both methods are static and keep no state.
 */
package com.garnorio.licensescanner.util;

public class DldScannerUtils {
	
	/**
	 * String.matches must match the whole string, so 39 or 41 hex characters fail, as does any
	 * surrounding whitespace; a null argument throws NullPointerException.
	 */
	public static boolean isValidSha1(String s) {
		return s.matches("[a-fA-F0-9]{40}");
	}

	/**
	 * A null argument is treated as an empty string, and an empty string matches neither the
	 * extension list nor any base-name word, so a null part can never cause a true result.
	 */
	public static boolean shouldDldScanExtn(String fileBasename, String fileExtn) {
		String fileExtnLower = "";
		String fileBasenameLower = "";
		
		// With nothing to test, the method returns false before any lowercasing.
		if(fileBasename == null && fileExtn == null) {
			return false;
		}
		
		if(fileBasename != null) {
			fileBasenameLower = fileBasename.toLowerCase();
		}
		if(fileExtn != null) {
			fileExtnLower = fileExtn.toLowerCase();
		}
			
		// The extension must equal an entry exactly, without a leading dot: "JAVA" matches after
		// lowercasing, but ".java" does not. Base names match by substring instead, so "MyReadme"
		// with extension "dat" returns true because "myreadme" contains "readme", and "uninstall"
		// matches "install".
		if(
			fileExtnLower.equals("cpp") ||
			fileExtnLower.equals("erb") ||
			fileExtnLower.equals("json") ||
			fileExtnLower.equals("actionscript") ||
			fileExtnLower.equals("ada") ||
			fileExtnLower.equals("adb") ||
			fileExtnLower.equals("ads") ||
			fileExtnLower.equals("aidl") ||
			fileExtnLower.equals("apk") ||
			fileExtnLower.equals("as") ||
			fileExtnLower.equals("asm") ||
			fileExtnLower.equals("asp") ||
			fileExtnLower.equals("aspx") ||
			fileExtnLower.equals("awk") ||
			fileExtnLower.equals("bas") ||
			fileExtnLower.equals("bat") ||
			fileExtnLower.equals("bmp") ||
			fileExtnLower.equals("bms") ||
			fileExtnLower.equals("bz2") ||
			fileExtnLower.equals("c") ||
			fileExtnLower.equals("c++") ||
			fileExtnLower.equals("cbl") ||
			fileExtnLower.equals("cc") ||
			fileExtnLower.equals("cfc") ||
			fileExtnLower.equals("cfm") ||
			fileExtnLower.equals("cgi") ||
			fileExtnLower.equals("cls") ||
			fileExtnLower.equals("cpp") ||
			fileExtnLower.equals("cpy") ||
			fileExtnLower.equals("cs") ||
			fileExtnLower.equals("cxx") ||
			fileExtnLower.equals("ear") ||
			fileExtnLower.equals("el") ||
			fileExtnLower.equals("erl") ||
			fileExtnLower.equals("f") ||
			fileExtnLower.equals("f77") ||
			fileExtnLower.equals("f90") ||
			fileExtnLower.equals("for") ||
			fileExtnLower.equals("fpp") ||
			fileExtnLower.equals("frm") ||
			fileExtnLower.equals("fs") ||
			fileExtnLower.equals("g77") ||
			fileExtnLower.equals("g90") ||
			fileExtnLower.equals("go") ||
			fileExtnLower.equals("groovy") ||
			fileExtnLower.equals("h") ||
			fileExtnLower.equals("hh") ||
			fileExtnLower.equals("hpp") ||
			fileExtnLower.equals("hrl") ||
			fileExtnLower.equals("htm") ||
			fileExtnLower.equals("html") ||
			fileExtnLower.equals("hxx") ||
			fileExtnLower.equals("idl") ||
			fileExtnLower.equals("java") ||
			fileExtnLower.equals("js") ||
			fileExtnLower.equals("jsp") ||
			fileExtnLower.equals("jws") ||
			fileExtnLower.equals("l") ||
			fileExtnLower.equals("lisp") ||
			fileExtnLower.equals("lsp") ||
			fileExtnLower.equals("lua") ||
			fileExtnLower.equals("m") ||
			fileExtnLower.equals("m4") ||
			fileExtnLower.equals("mak") ||
			fileExtnLower.equals("markdown") ||
			fileExtnLower.equals("md") ||
			fileExtnLower.equals("mm") ||
			fileExtnLower.equals("o") ||
			fileExtnLower.equals("pas") ||
			fileExtnLower.equals("php") ||
			fileExtnLower.equals("php3") ||
			fileExtnLower.equals("php4") ||
			fileExtnLower.equals("pl") ||
			fileExtnLower.equals("pm") ||
			fileExtnLower.equals("png") ||
			fileExtnLower.equals("py") ||
			fileExtnLower.equals("rb") ||
			fileExtnLower.equals("rc") ||
			fileExtnLower.equals("rexx") ||
			fileExtnLower.equals("s") ||
			fileExtnLower.equals("sar") ||
			fileExtnLower.equals("scala") ||
			fileExtnLower.equals("scm") ||
			fileExtnLower.equals("sh") ||
			fileExtnLower.equals("sqb") ||
			fileExtnLower.equals("sql") ||
			fileExtnLower.equals("swift") ||
			fileExtnLower.equals("tcl") ||
			fileExtnLower.equals("tgz") ||
			fileExtnLower.equals("tk") ||
			fileExtnLower.equals("txt") ||
			fileExtnLower.equals("v") ||
			fileExtnLower.equals("vb") ||
			fileExtnLower.equals("vbs") ||
			fileExtnLower.equals("vhd") ||
			fileExtnLower.equals("vhdl") ||
			fileExtnLower.equals("xml") ||
			fileExtnLower.equals("xsd") ||
			fileExtnLower.equals("y") ||
			fileBasenameLower.contains("copying") ||
			fileBasenameLower.contains("copyright") ||
			fileBasenameLower.contains("gpl") ||
			fileBasenameLower.contains("install") ||
			fileBasenameLower.contains("legal") ||
			fileBasenameLower.contains("lgpl") ||
			fileBasenameLower.contains("license") ||
			fileBasenameLower.contains("notice") ||
			fileBasenameLower.contains("readme")
		) {
			return true;
		} else {
			return false;
		}
	}
}
