/*
 * Parameter holder with a threshold priority and a version run ID, both ints that stay 0 until
 * their setters are called, since the empty constructor sets nothing.
 */
package com.garnorio.licensescanner.beans.pojo;

public class NextDownloadBean {
   private int thresholdPriority;

   private int versionRunID;

   public NextDownloadBean() {
   }

   public int getThresholdPriority() {
       return thresholdPriority;
   }

   public void setThresholdPriority(int thresholdPriority) {
       this.thresholdPriority = thresholdPriority;
   }

   public int getVersionRunID() {
       return versionRunID;
   }

   public void setVersionRunID(int versionRunID) {
       this.versionRunID = versionRunID;
   }
}
