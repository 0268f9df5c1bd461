/*
 * Mutable, serializable holder of eight int fields: an address, a type, a value and five numbered
 * parameters, each starting at 0 and set through final setters that accept any int.
 */
package com.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the computed one depends on these eight fields; changing any
 * of them can stop previously serialized events from being read back.
 */
public class switchEvent implements Serializable {
	private int address;
	private int type;
	private int value;
	private int param1;
	private int param2;
	private int param3;
	private int param4;
	private int param5;

	public final int getAddress() {
		return address;
	}

	public final void setAddress(final int address) {
		this.address = address;
	}

	public final int getType() {
		return type;
	}

	public final void setType(final int type) {
		this.type = type;
	}

	public final int getValue() {
		return value;
	}

	public final void setValue(final int value) {
		this.value = value;
	}

	public final int getParam1() {
		return param1;
	}

	public final void setParam1(final int param1) {
		this.param1 = param1;
	}

	public final int getParam2() {
		return param2;
	}

	public final void setParam2(final int param2) {
		this.param2 = param2;
	}

	public final int getParam3() {
		return param3;
	}

	public final void setParam3(final int param3) {
		this.param3 = param3;
	}

	public final int getParam4() {
		return param4;
	}

	public final void setParam4(final int param4) {
		this.param4 = param4;
	}

	public final int getParam5() {
		return param5;
	}

	public final void setParam5(final int param5) {
		this.param5 = param5;
	}
}
