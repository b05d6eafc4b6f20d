/*
 * Holds one row's data: two int IDs, a raw byte array and its filtered counterpart, an md5sum
 * string with a long ID, and int run, start/end byte, region and special-note fields, plus a
 * result schema string. The object is serializable and exposes its fields through plain getters
 * and setters. The row handlers fill the filtered array right after the object is loaded. The copy
 * constructor clones both arrays so a copy never shares bytes with its source, and toString
 * decodes both arrays to text for logs.
 */
package com.garnorio.licensescanner.beans.pojo;

import java.io.Serializable;

public class VSLFamilyBean implements Regionable, Serializable {

    /**
     * Fixed serialization version; changing it makes instances serialized under the old value fail
     * to deserialize.
     */
    private static final long serialVersionUID = 506904552126731628L;
    
    /**
     * Returned by getTypeStr and used as the prefix of toString output.
     */
    private static final String TYPE_STR = "VSLFamilyBean";

    private int licenseFamilyVSLsID;
    private int licenseFamilyID;
    /**
     * Raw bytes as loaded; the filtered form lives separately in filteredVSL and stays null until
     * a caller sets it or passes it to a constructor.
     */
    private byte[] vsl;
    private byte[] filteredVSL;
    /**
     * The first three constructors set this to an empty string rather than null, unlike
     * resultSchema.
     */
    private String md5sum;
    private int versionRunID;
    private int startByte;
    private int endByte;
    private int region;
    private int specialNoteID;
    private String resultSchema;
    private long md5sumID;

    /**
     * Every field gets a zero, empty or null value; md5sum is the only field given a non-null
     * object.
     */
    public VSLFamilyBean() {
        licenseFamilyVSLsID = 0;
        licenseFamilyID = 0;
        vsl = null;
        filteredVSL = null;
        md5sum = "";
        versionRunID = 0;
        startByte = 0;
        endByte = 0;
        region = 0;
        specialNoteID = 0;
        resultSchema = null;
        md5sumID = 0;
    }

    /**
     * md5sumID is not assigned here, so it keeps the Java default of 0. The array is stored by
     * reference, so later changes the caller makes to it show through this bean.
     */
    public VSLFamilyBean(int licenseFamilyID, byte[] vsl) {
        this.licenseFamilyVSLsID = 0;  
        this.licenseFamilyID = licenseFamilyID;
        this.vsl = vsl;
        this.filteredVSL = null;  
        this.md5sum = "";  
        this.versionRunID = 0;  
        this.startByte = 0;
        this.endByte = 0;
        this.region = 0;
        this.specialNoteID = 0;
        this.resultSchema = null;
    }

    /**
     * Same as the two-argument form, but a precomputed filtered array is stored too, also by
     * reference rather than copied.
     */
    public VSLFamilyBean(int licenseFamilyID, byte[] vsl, byte[] filteredVSL) {
        this.licenseFamilyVSLsID = 0;  
        this.licenseFamilyID = licenseFamilyID;
        this.vsl = vsl;
        this.filteredVSL = filteredVSL;
        this.md5sum = "";  
        this.versionRunID = 0;  
        this.startByte = 0;
        this.endByte = 0;
        this.region = 0;
        this.specialNoteID = 0;
        this.resultSchema = null;
    }

    /**
     * Deep copy: both arrays are cloned, so writing bytes into the copy leaves b untouched. Null
     * arrays and a null resultSchema stay null in the copy, because those assignments are skipped.
     * All int and long fields are copied by value.
     */
    public VSLFamilyBean(VSLFamilyBean b) {
        this.licenseFamilyVSLsID = b.getLicenseFamilyVSLsID();
        this.licenseFamilyID = b.getLicenseFamilyID();
        if (b.getVsl() != null) {
            this.vsl = (byte[]) b.getVsl().clone();
        }
        if (b.getFilteredVSL() != null) {
            this.filteredVSL = (byte[]) b.getFilteredVSL().clone();
        }
        if (b.getResultSchema() != null) {
            this.resultSchema = new String(b.getResultSchema());
        }
        this.md5sum = new String(b.getMd5sum());
        this.versionRunID = b.getVersionRunID();
        this.md5sumID = b.getMd5sumID();
        this.startByte = b.getStartByte();
        this.endByte = b.getEndByte();
        this.region = b.getRegion();
        this.specialNoteID = b.getSpecialNoteID();
    }

    public String getTypeStr() {
        return TYPE_STR;
    }

    public int getLicenseFamilyID() {
        return licenseFamilyID;
    }

    public void setLicenseFamilyID(int licenseFamilyID) {
        this.licenseFamilyID = licenseFamilyID;
    }

    public byte[] getVsl() {
        return vsl;
    }

    public void setVsl(byte[] vsl) {
        this.vsl = vsl;
    }

    public byte[] getFilteredVSL() {
        return filteredVSL;
    }

    public void setFilteredVSL(byte[] filteredVSL) {
        this.filteredVSL = filteredVSL;
    }

    public int getLicenseFamilyVSLsID() {
        return licenseFamilyVSLsID;
    }

    public void setLicenseFamilyVSLsID(int licenseFamilyVSLsID) {
        this.licenseFamilyVSLsID = licenseFamilyVSLsID;
    }

    public String getMd5sum() {
        return md5sum;
    }

    public void setMd5sum(String md5sum) {
        this.md5sum = md5sum;
    }

    public int getVersionRunID() {
        return versionRunID;
    }

    public void setVersionRunID(int versionRunID) {
        this.versionRunID = versionRunID;
    }

    public int getEndByte() {
        return endByte;
    }

    public void setEndByte(int endByte) {
        this.endByte = endByte;
    }

    public int getStartByte() {
        return startByte;
    }

    public void setStartByte(int startByte) {
        this.startByte = startByte;
    }

    public int getRegion() {
        return region;
    }

    public void setRegion(int region) {
        this.region = region;
    }

    public int getSpecialNoteID() {
        return specialNoteID;
    }

    public void setSpecialNoteID(int specialNoteID) {
        this.specialNoteID = specialNoteID;
    }

    public String getResultSchema() {
        return resultSchema;
    }

    public void setResultSchema(String resultSchema) {
        this.resultSchema = resultSchema;
    }
    
    
    
    public long getMd5sumID() {
        return md5sumID;
    }

    public void setMd5sumID(long md5sumID) {
        this.md5sumID = md5sumID;
    }

    /**
     * The two arrays are decoded with the platform default charset, and null fields print as
     * "null". For example, vsl bytes {72, 105} appear as "VSL: Hi".
     */
    @Override
    public String toString() {
        final StringBuilder strBldr = new StringBuilder(TYPE_STR + "> ");
        strBldr.append("License Family VSLs ID: ");
        strBldr.append(licenseFamilyVSLsID);
        strBldr.append(", License Family ID: ");
        strBldr.append(licenseFamilyID);
        strBldr.append(", VSL: ");
        strBldr.append(vsl == null ? null : new String(vsl));
        strBldr.append(", Filtered VSL:");
        strBldr.append(filteredVSL == null ? null : new String(filteredVSL));
        strBldr.append(", md5sum:");
        strBldr.append(md5sum);
        strBldr.append(", md5sumID:");
        strBldr.append(md5sumID);
        strBldr.append(", version run ID:");
        strBldr.append(versionRunID);
        strBldr.append(", start byte:");
        strBldr.append(startByte);
        strBldr.append(", end byte:");
        strBldr.append(endByte);
        strBldr.append(", region:");
        strBldr.append(region);
        strBldr.append(", special note ID:");
        strBldr.append(specialNoteID);
        strBldr.append(", result schema:");
        strBldr.append(resultSchema);
        return strBldr.toString();
    }

}
