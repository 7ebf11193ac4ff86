/*
 * Holds a mutable pair of integers, a parameter and its value, with the value defaulting to zero.
 */
package com.obtevia.enigma.entity;

public class CollectionData {
	public int param;
	public int value;
	
	public CollectionData(int param, int value) {
		this.param = param;
		this.value = value;
	}
	
	public CollectionData(int param) {
		this(param, 0);
	}
}
