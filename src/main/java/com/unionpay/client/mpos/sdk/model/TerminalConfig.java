/*
 * Plain holder for a terminal's serial number, firmware version, device address, timeout and retry
 * count. None of the values are checked.
 */
package com.unionpay.client.mpos.sdk.model;

public final class TerminalConfig {
   private String serialNumber;
   private String firmwareVersion;
   private String deviceAddress;
   private int timeoutSeconds;
   private int retryCount;

   public TerminalConfig() {
   }

   /**
    * Only this constructor sets defaults: 5 seconds and 5 retries. The no-argument constructor
    * leaves both at 0 and every string null.
    */
   public TerminalConfig(String deviceAddress) {
      this.deviceAddress = deviceAddress;
      this.timeoutSeconds = 5;
      this.retryCount = 5;
   }

   public final String getDeviceAddress() {
      return this.deviceAddress;
   }

   public final void setTimeoutSeconds(int timeoutSeconds) {
      this.timeoutSeconds = timeoutSeconds;
   }

   public final void setDeviceAddress(String deviceAddress) {
      this.deviceAddress = deviceAddress;
   }

   public final int getTimeoutSeconds() {
      return this.timeoutSeconds;
   }

   public final void setRetryCount(int retryCount) {
      this.retryCount = retryCount;
   }

   public final void setSerialNumber(String serialNumber) {
      this.serialNumber = serialNumber;
   }

   public final String getSerialNumber() {
      return this.serialNumber;
   }

   public final void setFirmwareVersion(String firmwareVersion) {
      this.firmwareVersion = firmwareVersion;
   }

   public final String getFirmwareVersion() {
      return this.firmwareVersion;
   }

   public final int getRetryCount() {
      return this.retryCount;
   }
}
