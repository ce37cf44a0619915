/*
 * Carries the name and address of one Bluetooth device, as reported to a SearchCallback.
 */
package com.unionpay.client.mpos.sdk.bluetooth;

public final class BluetoothDeviceInfo {
	private String name;
	private String address;

	public BluetoothDeviceInfo() {
	}

	public BluetoothDeviceInfo(String name) {
		this.name = name;
	}

	public final String getAddress() {
		return address;
	}

	public final void setAddress(String val) {
		this.address = val;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String val) {
		this.name = val;
	}

	/**
	 * Two infos are equal when both name and address match, where a null field matches only null.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BluetoothDeviceInfo other = (BluetoothDeviceInfo) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		return true;
	}

	/**
	 * Combines the same two fields as equals, counting a null field as 0, so equal infos give
	 * equal hashes.
	 */
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((address == null) ? 0 : address.hashCode());
		return result;
	}
}
