package com.torlabex.dgnotifyservice;

public class DGPollServiceResource {
	private final int id;		// index into the resource array
	private final int value;	// resource id

	public DGPollServiceResource(int id, int value) {
		this.id = id;
		this.value = value;
	}

	public int getId() {
		return id;
	}

	public int getValue() {
		return value;
	}
}
