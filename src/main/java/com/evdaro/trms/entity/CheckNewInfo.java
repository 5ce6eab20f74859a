/*
 * Carries an address string and an integer code as two public fields.
 */
package com.evdaro.trms.entity;

public class CheckNewInfo {
	public String address;
	public int code;
}
