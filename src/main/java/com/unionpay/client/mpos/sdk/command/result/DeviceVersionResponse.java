/*
 * Decodes the device version reply in one of two layouts chosen by the caller. The long layout is
 * at least 100 bytes, with 20-byte hardware and firmware versions and a security flag byte. The
 * short layout is exactly 79 bytes, with 10-byte versions and no flag. Fields are read at a
 * running offset through the ResponseBase helpers and each is logged at debug level. In the long
 * layout, four length-prefixed extension strings may follow the fixed part. Retry count and mode
 * are not read from the reply; they come only through their setters.
 */
package com.unionpay.client.mpos.sdk.command.result;

import com.unionpay.client.mpos.sdk.exception.MposException;
import com.unionpay.client.mpos.util.Logger;

import java.util.Arrays;

public final class DeviceVersionResponse extends ResponseBase {

    /**
     * Records which layout the constructor was given.
     */
    private Boolean longFormat = true;
    /**
     * Stays 0 unless setRetryCount is called, because the reply bytes never set it.
     */
    private int retryCount = 0;

    private String safetyCertificationNo;
    private String netCertificationNo;
    private String deviceModelNo;
    private String hardwareVersionNo;
    private String firmwareVersionNo;
    private String applicationVersionSourceNo;
    private String applicationVersionNo;
    private String posSn;
    /**
     * Left at 0 in the short layout, which has no flag byte.
     */
    private byte securityFlag;
    /**
     * Filled only through setMode; nothing in the reply sets it.
     */
    private String mode;
    private String hardwareModuleState;
    private String ext1;
    private String ext2;
    private String ext3;
    private String ext4;

    public DeviceVersionResponse(byte[] data, boolean isLongFormat) throws MposException {
        // Fixed parts add up to 100 bytes in the long layout (19 + 20 + 20 + 2 + 6 + 24 + 1 + 8)
        // and 79 in the short one (19 + 10 + 10 + 2 + 6 + 24 + 8). That is why the long layout
        // allows extra bytes while the short one must match exactly.
        if ((data == null) || ((isLongFormat) && (data.length < 100))
                || ((!isLongFormat) && (data.length != 79))) {
            throw new MposException((byte) 4, "应答报文长度错误");
        }
        longFormat = isLongFormat;
        safetyCertificationNo = readString(data, 0, 6);
        Logger.debug("MPOSVersion", "safetyCertificationNo:" + safetyCertificationNo);
        netCertificationNo = readString(data, 6, 5);
        Logger.debug("MPOSVersion", "netCertificationNo:" + netCertificationNo);
        deviceModelNo = readString(data, 11, 8);
        // readString stops at the first NUL, so a short-layout model such as "ABC" followed by
        // zero bytes comes back shorter than 8. This restores the 8-character width as "ABC     ".
        if (!isLongFormat) {
            // Pad the model number with spaces to 8 characters
            String model = deviceModelNo;
            char[] padded = new char[8];
            Arrays.fill(padded, model.length(), 8, ' ');
            System.arraycopy(model.toCharArray(), 0, padded, 0, model.length());
            deviceModelNo = new String(padded);
        }
        Logger.debug("MPOSVersion", "deviceModelNo:" + deviceModelNo);
        // i is the running offset and j the width of the current field. Offset 19 follows the 6-,
        // 5- and 8-byte leading fields.
        int i = 19;
        int j;
        if (!isLongFormat) {
            j = 10;
        } else {
            j = 20;
        }
        hardwareVersionNo = readString(data, i, j);
        // Widens to 20 characters with trailing spaces, so a 10-byte short-layout value still
        // comes out 20 wide. Values already 20 or longer are left unchanged.
        if (hardwareVersionNo.length() < 20) {
            hardwareVersionNo = String.format("%-20s", hardwareVersionNo);
        }
        Logger.debug("MPOSVersion", "hardwareVersionNo:" + hardwareVersionNo);
        i += j;
        if (!isLongFormat) {
            j = 10;
        } else {
            j = 20;
        }
        firmwareVersionNo = readString(data, i, j);
        if (firmwareVersionNo.length() < 20) {
            firmwareVersionNo = String.format("%-20s", firmwareVersionNo);
        }
        Logger.debug("MPOSVersion", "firmwareVersionNo:" + firmwareVersionNo);

        i += j;
        applicationVersionSourceNo = readString(data, i, 2);
        Logger.debug("MPOSVersion", "applicationVersionSourceNo:" + applicationVersionSourceNo);
        i += 2;
        applicationVersionNo = readString(data, i, 6);
        Logger.debug("MPOSVersion", "applicationVersionNo:" + applicationVersionNo);
        i += 6;
        posSn = readString(data, i, 24);
        Logger.debug("MPOSVersion", "posSN:" + posSn);
        i += 24;
        // The flag byte exists only in the long layout. It puts the hardware module state at
        // offset 92 there, versus 71 in the short layout.
        if (isLongFormat) {
            securityFlag = data[i];
            i++;
        }
        hardwareModuleState = readBcd(data, i, 8);
        Logger.debug("MPOSVersion", "hardwareModuleState:" + hardwareModuleState);
        i += 8;
        // Optional length-prefixed extension fields
        if (i + 1 <= data.length) {
            long l = readNumber(data, i, 1);
            i += 1;
            if (i + l > data.length) {
                throw new MposException((byte) 4, "应答报文长度错误");
            }
            if (l > 0L) {
                ext1 = readString(data, i, (int) l);
            }
            i = (int) (i + l);
            if (i + 1 > data.length) {
                throw new MposException((byte) 4, "应答报文长度错误");
            }
            l = readNumber(data, i, 1);
            i += 1;
            if (i + l > data.length) {
                throw new MposException((byte) 4, "应答报文长度错误");
            }
            if (l > 0L) {
                ext2 = readString(data, i, (int) l);
            }
            i = (int) (i + l);
            if (i + 1 > data.length) {
                throw new MposException((byte) 4, "应答报文长度错误");
            }
            l = readNumber(data, i, 1);
            i += 1;
            if (i + l > data.length) {
                throw new MposException((byte) 4, "应答报文长度错误");
            }
            if (l > 0L) {
                ext3 = readString(data, i, (int) l);
            }
            i = (int) (i + l);
            if (i + 1 > data.length) {
                throw new MposException((byte) 4, "应答报文长度错误");
            }
            l = readNumber(data, i, 1);
            if (i + l > data.length)
                throw new MposException((byte) 4, "应答报文长度错误");
            i += 1;
            if (l > 0L)
                ext4 = readString(data, i, (int) l);
        }
    }

    public final int getRetryCount() {
        return retryCount;
    }

    public final void setRetryCount(int count) {
        retryCount = count;
    }

    public final void setMode(String value) {
        mode = value;
    }

    public final String getNetCertificationNo() {
        return netCertificationNo;
    }

    public final String getDeviceModelNo() {
        return deviceModelNo;
    }

    public final String getHardwareVersionNo() {
        return hardwareVersionNo;
    }

    public final String getFirmwareVersionNo() {
        return firmwareVersionNo;
    }

    public final String getApplicationVersionSourceNo() {
        return applicationVersionSourceNo;
    }

    public final String getApplicationVersionNo() {
        return applicationVersionNo;
    }

    public final String getPosSn() {
        return posSn;
    }

    public final byte getSecurityFlag() {
        return securityFlag;
    }

    public final String getMode() {
        return mode;
    }

    public final String getExt1() {
        return ext1;
    }

    public final String getExt2() {
        return ext2;
    }

    public final String getExt3() {
        return ext3;
    }

    public final String getExt4() {
        return ext4;
    }
}
