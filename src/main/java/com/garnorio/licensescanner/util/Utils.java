/*
 * Static helpers with no shared state. They parse size strings such as "10MB", classify ASCII
 * characters, convert char or byte arrays to int arrays, and filter characters from a string. They
 * also turn a stack trace into a string, report a fatal exception chain through both the log and a
 * single email, and read the process id from the runtime MXBean name.
 */
package com.garnorio.licensescanner.util;

import com.garnorio.licensescanner.conf.Settings;
import com.garnorio.licensescanner.email.EmailWorker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.sql.SQLException;

import org.slf4j.Logger;

public class Utils {
	
	/**
	 * An optional K, M or G suffix, optionally followed by B and matched in any case, multiplies
	 * the number by a power of 1024: "10KB" gives 10240 and "4m" gives 4194304. Plain digits use a
	 * multiplier of 1. Any other form, such as "1.5M" or " 3K", reaches parseInt unchanged and
	 * throws NumberFormatException.
	 */
	public static int humanReadableSizeToInt(String sz) {
		int multiplier = 1;
		if(sz.matches("^\\d+(?i)K[B]?$")) {
			multiplier = 1024;
			sz = sz.replaceAll("(?i)K[B]?", "");
		}
		if(sz.matches("^\\d+(?i)M[B]?$")) {
			multiplier = 1024*1024;
			sz = sz.replaceAll("(?i)M[B]?", "");
		}
		if(sz.matches("^\\d+(?i)G[B]?$")) {
			multiplier = 1024*1024*1024;
			sz = sz.replaceAll("(?i)G[B]?", "");
		}
		return Integer.parseInt(sz) * multiplier;
	}

	/**
	 * Accepts ASCII digits and lowercase letters only; uppercase letters are rejected.
	 */
	public static boolean isAcceptableAhoStateHashChar(int c) {
		return (
				c >= 48 && c <= 57 ||
				c >= 97 && c <= 122
				);
	}

	/**
	 * Like isAcceptableAhoStateHashChar, but also accepts uppercase ASCII letters.
	 */
	public static boolean isAcceptableFilterChar(int c) {
		return (
				c >= 48 && c <= 57 ||
				c >= 65 && c <= 90 ||
				c >= 97 && c <= 122
				);
	}

	public static int[] toIntArray(char[] chrs) {
		if(chrs == null) {
			return null;
		}
		int[] ints = new int[chrs.length];
		for(int i=0; i<chrs.length; i++) {
			ints[i] = chrs[i];
		}
		return ints;
	}
	/**
	 * Java bytes are signed, so values above 127 become negative ints; byte 0xFF gives -1.
	 */
	public static int[] toIntArray(byte[] bytes) {
		if(bytes == null) {
			return null;
		}
		int[] ints = new int[bytes.length];
		for(int i=0; i<bytes.length; i++) {
			ints[i] = bytes[i];
		}
		return ints;
	}

	/**
	 * Keeps characters with codes 32 through 252 plus tab, newline and carriage return. It drops
	 * other control characters and every character from 253 up, including all characters outside
	 * that Latin range.
	 */
	public static String removeNonUTF8Characters(String string){
		if(string == null){
			return null;
		}
		StringBuilder newString = new StringBuilder();
		char[] inString = string.toCharArray();
		for (char ch: inString) {
			if ((ch <253 && ch > 31) || ch == '\t' || ch == '\n' || ch == '\r') {
				newString.append(ch);
			}
		}
		return newString.toString();
	}
	
	public static String getStackTraceAsString(Throwable throwable) {
		StringWriter stackTraceStringWriter = new StringWriter();
		throwable.printStackTrace(new PrintWriter(stackTraceStringWriter));
		return stackTraceStringWriter.toString();
	}
	
    /**
     * Logs one header line, then walks the exception chain. It follows getNextException for an
     * SQLException and getCause for anything else, logging each link and appending its message and
     * stack trace to the text. Only after the whole chain is walked does it send a single email.
     */
    public static void handleExceptionBeforeDying(Settings settings, Exception e, Logger log) {
    	String errMsg = "";
    	log.error(settings.getProgramName() + "/" + settings.getProcessName() + " on " + settings.getLocalHostName() + " is about to die because of this show-stopper: ");
    	while(e != null) {
    		errMsg += settings.getProgramName() + "/" + settings.getProcessName() + " on " + settings.getLocalHostName() + " is about to die because of this show-stopper: " + e + "\n\n" + getStackTraceAsString(e);
			log.error(" ", e);
			if(e instanceof SQLException) {
				e = ((SQLException)e).getNextException();
			} else {
				e = (Exception) e.getCause();
			}
    	}
		EmailWorker.sendEmail(settings, settings.getProgramName() + "/" + settings.getProcessName() + " on " + settings.getLocalHostName() + " died", errMsg);
    }
	    

    /**
     * Takes the text before the first "@" in the runtime name. On common JVMs that name has the
     * form pid@host, but its format is not guaranteed.
     */
    public static String getPIDString() {
        String runTimeMXBeanName = ManagementFactory.getRuntimeMXBean().getName();
        String[] runTimeMXBeanNameParts = runTimeMXBeanName.split("@");
        String pidStr = runTimeMXBeanNameParts[0];
        return pidStr;
    }
}
